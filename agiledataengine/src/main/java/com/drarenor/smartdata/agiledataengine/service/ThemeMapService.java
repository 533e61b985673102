/*
 * Query contract for scenes, actions, metrics and permissions, each scoped by tenant, token and
 * locale. Results come back as a fastjson JSONObject, as typed models such as ReportScene,
 * ActionParams and KMMetricData, or as generic maps and lists.
 */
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
     * Unlike the other methods, tenantId comes second, after actionId, and token and locale
     * come last.
     */
    JSONObject getExecutionRule(String actionId, String tenantId, Set<String> paramKeys, Set<String> sysParamKeys, String token, String locale);

    /**
     * Returns a single ReportScene for one scene code. queryPermissionSceneByCode instead takes a
     * list of codes and returns plain maps.
     */
    ReportScene querySceneMaps(String tenantId, String token, String locale, String sceneCode);

    /**
     * Batch form that takes a list of action ids. getActionMetaDataByActionId below takes a single
     * id.
     */
    List<ActionParams> getActionParamsByActionIds(String tenantId, String token, String locale, List<String> actionIds);

    Map<String, Object> getActionMetaDataByActionId(String tenantId, String token, String locale, String actionId);

    /**
     * Takes a list of dimensions and returns a map from String keys to lists of strings. Here
     * appCode comes before the list.
     */
    Map<String, List<String>> queryAssistDimension(String tenantId, String token, String locale, String appCode, List<String> dimensions);

    /**
     * userId comes last here, after the list argument, as appCode does in metricBusinessByCode.
     */
    List<Map<String, Object>> queryPermissionSceneByCode(String tenantId, String token, String locale, List<String> sceneCode, String userId);
    /**
     * 查询业务指标/数据集
     *
     * @param indicatorIds 指标/集的ID [""]
     */
    List<KMMetricData> queryMetricOrDataSetData(String tenantId, String token, String locale, List<String> indicatorIds);

    /**
     * Takes the codes list before appCode, the reverse of queryAssistDimension, so swapping
     * arguments will still compile.
     */
    Map<String,Object> metricBusinessByCode(String tenantId, String token, String locale, List<String> codes,String appCode);

    /**
     * Takes the whole request as a free-form map and returns a map.
     */
    Map<String, Object> queryDataCollectGroupConfig(String tenantId, String token, String locale, Map<String, Object> reqMap);
}
