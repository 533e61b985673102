/*
 * Fetches metric data for a step, registered as "metricDataset_v2". It turns the step's original
 * schema into a dynamic schema: group-by fields, filter, having, compute list and sort. It then
 * packs that schema with permissions, product line info, eocMaps, sysParam, tenant and roles into
 * an execution input for the metric action named in the schema. The input is posted to the
 * execution engine's queryMetric endpoint. The rows unwrapped from the response are stored under
 * the step's alias, and no cube list is stored.
 */
package com.drarenor.smartdata.agiledataengine.refactor.service.data;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.smartdata.agiledataengine.constant.StaticConstant;
import com.drarenor.smartdata.agiledataengine.model.input.ExecutionInputParamModule;
import com.drarenor.smartdata.agiledataengine.model.input.ExecutionInputParamModuleBuilder;
import com.drarenor.smartdata.agiledataengine.pojo.trans.DataDescription;
import com.drarenor.smartdata.agiledataengine.property.ModuleProperty;
import com.drarenor.smartdata.agiledataengine.refactor.context.ExecuteContext;
import com.drarenor.smartdata.agiledataengine.refactor.pojo.Step;
import com.drarenor.smartdata.agiledataengine.service.HttpService;
import com.drarenor.smartdata.agiledataengine.service.execution.IExecutionFacade;
import com.drarenor.smartdata.agiledataengine.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("metricDataset_v2")
public class MetricDatasetScraper implements IDataScraper {

    @Autowired
    private IExecutionFacade executionFacade;

    @Autowired
    private HttpService httpService;

    private static final Logger LOGGER = LoggerFactory.getLogger(MetricDatasetScraper.class);

    @Override
    public void fetchData(ExecuteContext context, Step step) {
        // The original schema must contain a "datasetObject" with a "metric" key, because that key
        // supplies the action id.
        JSONObject originalSchema = step.getOriginalSchema();

        DataDescription dataDescription = new DataDescription();
        // Each missing part of the dynamic schema defaults to an empty object or array, so the
        // engine always receives all five keys.
        JSONObject dynamicSchema = new JSONObject();
        dynamicSchema.put("groupBy", this.getGroupByFields(originalSchema));
        dynamicSchema.put("filter", originalSchema.getJSONObject("filter") == null ? new JSONObject() : originalSchema.getJSONObject("filter"));
        dynamicSchema.put("having", originalSchema.getJSONObject("having") == null ? new JSONObject() : originalSchema.getJSONObject("having"));
        dynamicSchema.put("computeList", originalSchema.getJSONObject("computeList") == null ? new JSONObject() : originalSchema.getJSONObject("computeList"));
        dynamicSchema.put("sort", originalSchema.getJSONArray("sort") == null ? new JSONArray() : originalSchema.getJSONArray("sort"));
        dataDescription.setDynamicSchema(dynamicSchema);
        // The permission rows taken from the context are sent as product line rows. When
        // permissions are absent, an empty array is sent.
        dataDescription.setProductLineRows(context.getPermissions() == null ? new JSONArray() : context.getPermissions());
        dataDescription.setProductLineInfo(context.getProductLineInfo());
        dataDescription.setDataset(true);

        String actionId = originalSchema.getJSONObject("datasetObject").getString("metric");
        ExecutionInputParamModuleBuilder inputParamModuleBuilder = new ExecutionInputParamModuleBuilder()
                .setActionId(actionId).setEocMaps(convertEocMaps(context.getEocMaps()))
                .setSysParam(context.getParam()).setParam(new HashMap<>())
                .setTenantId(context.getTenantId()).setDataDescription(dataDescription)
                .setRoles(context.getRoles());
        // Action parameters are left as an empty map, so the request is shaped only by the data
        // description and sysParam.
        ExecutionInputParamModule inputParam = new ExecutionInputParamModule(inputParamModuleBuilder);
        // 调用EE取指标数据
        LOGGER.info(String.format("trans_%s_取指标数据入参:%s", "SolutionStepMetricAnalyzer.getMetricData", inputParam));
        // The request carries the caller's token, the tenant id as routing key, and the module's
        // app token.
        Map<String, String> header = new HashMap<>();
        header.put("Content-Type", "application/json;charset=UTF-8");
        header.put("token", context.getToken());
        header.put("routerKey", context.getTenantId());
        header.put("digi-middleware-auth-app", ModuleProperty.APP_TOKEN_VALUE);
        // The request body is the whole input module serialized to JSON. The raw response string
        // is checked before it is parsed.
        String resultData = httpService.doPost(StaticConstant.ATHENA_ADN_URL + "/restful/service/ExecutionEngine/execute/queryMetric", header, JSON.toJSONString(inputParam));
        // On an empty response nothing is stored for the alias and the step fails.
        if (StringUtil.isEmpty(resultData)) {
            LOGGER.error("调用EE获取指标数据:{}返回的结果为：null", JSON.toJSONString(inputParam));
            throw new IllegalStateException("Metric data query returned an empty result for action " + actionId);
        }
        JSONObject result = JSONObject.parseObject(resultData);
        // The rows are unwrapped through getData, so a response without the nested data path
        // stores an empty array.
        context.setData(step.getAlias(), this.getData(result));
    }

    /**
     * Copies each map of string values into a map of object values, as the input builder expects.
     * For example, [{a:1}, {}] becomes [{a:1}].
     */
    private List<Map<String, Object>> convertEocMaps(List<Map<String, String>> eocMaps) {
        List<Map<String, Object>> eocMapList = new ArrayList<>();
        // An empty input list gives an empty result. A null list is not handled.
        if (eocMaps.isEmpty()) {
            return eocMapList;
        }
        for (Map<String, String> eocMap : eocMaps) {
            Map<String, Object> objectMap = new HashMap<>();
            // Empty maps are skipped, so the output can be shorter than the input.
            if (eocMap.isEmpty()) {
                continue;
            }
            for (String key : eocMap.keySet()) {
                objectMap.put(key, eocMap.get(key));
            }
            eocMapList.add(objectMap);
        }
        return eocMapList;
    }
}
