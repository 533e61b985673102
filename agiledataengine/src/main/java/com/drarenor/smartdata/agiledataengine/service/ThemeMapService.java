package com.drarenor.smartdata.agiledataengine.service;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.smartdata.agiledataengine.metric.model.KMMetricData;
import com.drarenor.smartdata.agiledataengine.model.ActionParams;
import com.drarenor.smartdata.agiledataengine.model.ReportScene;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ThemeMapService {

    /**
     * Unlike the other methods, this takes no tenantId, and it places userId after
     * debugMetricCode.
     */
    JSONObject getExecutionRule(String debugMetricCode, String userId, Set<String> codeSet, Set<String> metricCodes, String token, String appId);

    ReportScene querySceneMaps(String tenantId, String userId, String authorization, String sceneId);

    /**
     * List form of getActionMetaDataByActionId: it takes many ids and returns ActionParams.
     */
    List<ActionParams> getActionParamsByActionIds(String tenantId, String userId, String authorization, List<String> actions);

    Map<String, Object> getActionMetaDataByActionId(String tenantId, String userId, String authorization, String action);

    Map<String, List<String>> queryAssistDimension(String tenantId, String userId, String authorization, String appId, List<String> lasDim);

    /**
     * topic comes last here, as in metricBusinessByCode, after the list argument.
     */
    List<Map<String, Object>> queryPermissionSceneByCode(String tenantId, String userId, String authorization, List<String> lasScene, String topic);
    /**
     * 查询业务指标/数据集
     *
     * @param metricIds 指标/集的ID [""]
     */
    List<KMMetricData> queryMetricOrDataSetData(String tenantId, String userId, String authorization, List<String> metricIds);

    Map<String,Object> metricBusinessByCode(String tenantId, String userId, String authorization, List<String> metricCodes,String topic);

    Map<String, Object> queryDataCollectGroupConfig(String tenantId, String userId, String authorization, Map<String, Object> requestParam);
}
