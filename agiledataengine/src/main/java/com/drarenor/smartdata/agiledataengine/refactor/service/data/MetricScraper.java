/*
 * Builds a metric query from the step's original schema and the execution context, posts it as
 * JSON to the execution engine's queryMetric endpoint, and stores the parsed reply in the context
 * under the step's alias. fetchData fills a dynamic schema, wraps it with permissions and product
 * line info in a DataDescription, and passes that to the input builder with eoc maps, system
 * params, tenant and roles. The bean name "metric_v2" is what FetchDataHandler looks up for
 * dataset type "metric". Later trans or post-processing steps read the result from the context by
 * the same alias.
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

/**
 * MetricScraper 指标数据抓取器 (重构版)/Metric Data Scraper (Refactored)
 * <p>
 * 该类使用新的 {@link Step} 结构来抓取指标数据。
 * <p>
 * 通过 HTTP 请求调用执行引擎 (EE) 来获取数据。
 * <p>
 * Fetches metric data using the new {@link Step} structure.
 */
@Service("metric_v2")
public class MetricScraper implements IDataScraper {

    @Autowired
    private IExecutionFacade executionFacade;
    @Autowired
    private HttpService httpService;
    private static final Logger LOGGER = LoggerFactory.getLogger(com.drarenor.smartdata.agiledataengine.service.data.impl.MetricScraper.class);

    @Override
    public void fetchData(ExecuteContext context, Step step) {

        JSONObject originalSchema = step.getOriginalSchema();

        // 构建DataDescription和dynamicSchema
        DataDescription dataDescription = new DataDescription();
        JSONObject dynamicSchema = new JSONObject();
        dynamicSchema.put("groupBy", getGroupByFields(originalSchema));
        // Missing filter, having and computeList default to empty objects and a missing sort to an
        // empty array, so the engine always receives all five keys.
        dynamicSchema.put("filter", originalSchema.getJSONObject("filter") == null ? new JSONObject() : originalSchema.getJSONObject("filter"));
        dynamicSchema.put("having", originalSchema.getJSONObject("having") == null ? new JSONObject() : originalSchema.getJSONObject("having"));
        dynamicSchema.put("computeList", originalSchema.getJSONObject("computeList") == null ? new JSONObject() : originalSchema.getJSONObject("computeList"));
        dynamicSchema.put("sort", originalSchema.getJSONArray("sort") == null ? new JSONArray() : originalSchema.getJSONArray("sort"));
        dataDescription.setDynamicSchema(dynamicSchema);

        // 设置产品线规则
        dataDescription.setProductLineRows(context.getPermissions() == null ? new JSONArray() : context.getPermissions());
        // 设置产线权限数据
        dataDescription.setProductLineInfo(context.getProductLineInfo());

        dataDescription.setDataset(true);

        // 设置EE参数
        String actionId = originalSchema.getJSONObject("datasetObject").getString("metric");
        // The action id is the "metric" field of datasetObject, so a schema without datasetObject
        // stops with a NullPointerException before any request is made. The context's param goes
        // in as the system param, while the business param is always an empty map.
        ExecutionInputParamModuleBuilder inputParamModuleBuilder = new ExecutionInputParamModuleBuilder()
            .setActionId(actionId)
            .setEocMaps(convertEocMaps(context.getEocMaps()))
            .setSysParam(context.getParam())
            .setParam(new HashMap<>())
            .setTenantId(context.getTenantId())
            .setDataDescription(dataDescription)
            .setRoles(context.getRoles());
        ExecutionInputParamModule inputParam = new ExecutionInputParamModule(inputParamModuleBuilder);

        LOGGER.info(String.format("trans_%s_取指标数据入参:%s", "SolutionStepMetricAnalyzer.getMetricData", inputParam));
        Map<String, String> header = new HashMap<>();
        header.put("Content-Type", "application/json;charset=UTF-8");
        // The token and routerKey (the tenant id) come from the context, while the app token is
        // one static value shared by every request.
        header.put("token", context.getToken());
        header.put("routerKey", context.getTenantId());
        header.put("digi-middleware-auth-app", ModuleProperty.APP_TOKEN_VALUE);
        // The request body is the whole input module serialized to JSON.
        String resultData = httpService.doPost(StaticConstant.ATHENA_ADN_URL + "/restful/service/ExecutionEngine" + "/execute/queryMetric", header ,
                JSON.toJSONString(inputParam));
        // On an empty response nothing is written to the context and the step fails, so the caller
        // does not go on to its later processing.
        if(StringUtil.isEmpty(resultData)) {
            LOGGER.error("调用EE获取指标数据:{}返回的结果为：null", JSON.toJSONString(inputParam));
            throw new IllegalStateException("Metric data query returned an empty result for action " + actionId);
        }
        JSONObject result = JSONObject.parseObject(resultData);
        // The parsed reply goes through getData, and its result is stored under the step alias,
        // replacing any earlier value kept for that alias.
        context.setData(step.getAlias(),getData(result));
    }

    /**
     * 转换 EOC 映射/Convert EOC maps
     *
     * @param eocMaps EOC 映射列表/List of EOC maps
     * @return 转换后的 EOC 映射列表/List of converted EOC maps
     */
    private List<Map<String, Object>> convertEocMaps(List<Map<String, String>> eocMaps) {
        // Copies each non-empty map into a new map with Object values and keeps the list order.
        // For example, [{a:1},{},{b:2}] becomes [{a:1},{b:2}], and an empty input list gives an
        // empty list.
        List<Map<String, Object>> eocMapList = new ArrayList<>();
        if(eocMaps.isEmpty()) {
            return eocMapList;
        }
        for(Map<String, String> eocMap : eocMaps) {
            Map<String, Object> objectMap = new HashMap<>();
            if(eocMap.isEmpty()) {
                // Empty maps are dropped so that no blank entry reaches the engine.
                continue;
            }
            for(String key : eocMap.keySet()) {
                objectMap.put(key, eocMap.get(key));
            }
            eocMapList.add(objectMap);
        }
        return eocMapList;
    }
}
