/*
 * Fetches a metric's data as a dataset by building a request from the step's metric settings and
 * its context, then posting it to the execution engine's queryMetric endpoint. The groupBy,
 * filter, having, computeList and sort settings go into a dynamic schema. That schema, together
 * with the row permissions and the product-line info, is wrapped in a DataDescription flagged as a
 * dataset. The builder then turns it into an ExecutionInputParamModule, which is serialized as the
 * POST body. An empty reply, or one whose "response" is missing or empty, yields a MetricResultVo
 * with an empty JSON object and a new DebugDto, so callers never get null.
 */
package com.drarenor.smartdata.agiledataengine.service.data.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.smartdata.agiledataengine.constant.StaticConstant;
import com.drarenor.smartdata.agiledataengine.core.container.SolutionStepContext;
import com.drarenor.smartdata.agiledataengine.dto.DebugDto;
import com.drarenor.smartdata.agiledataengine.model.input.ExecutionInputParamModule;
import com.drarenor.smartdata.agiledataengine.model.input.ExecutionInputParamModuleBuilder;
import com.drarenor.smartdata.agiledataengine.pojo.trans.DataDescription;
import com.drarenor.smartdata.agiledataengine.pojo.trans.SolutionStepMetric;
import com.drarenor.smartdata.agiledataengine.pojo.vo.MetricResultVo;
import com.drarenor.smartdata.agiledataengine.property.ModuleProperty;
import com.drarenor.smartdata.agiledataengine.service.HttpService;
import com.drarenor.smartdata.agiledataengine.service.data.IScraper;
import com.drarenor.smartdata.agiledataengine.service.execution.IExecutionFacade;
import com.drarenor.smartdata.agiledataengine.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * @Description 取指标数据
 **/
@Service("metricDataset")
public class MetricDatasetScraper implements IScraper {
    @Autowired
    private IExecutionFacade executionFacade;
    /**
     * Sends the request; the reply comes back as a raw string that may be empty.
     */
    @Autowired
    private HttpService httpService;

    private static final Logger LOGGER = LoggerFactory.getLogger(MetricDatasetScraper.class);

    @Override
    public MetricResultVo fetchData(SolutionStepMetric solutionStepMetric, SolutionStepContext solutionStepContext) {
        //封装dataDescription
        DataDescription dataDescription = new DataDescription();
        JSONObject dynamicSchema = new JSONObject();
        // Serializing and then reparsing turns the typed group-by list into a plain JSONArray; a
        // null or empty list becomes an empty array.
        dynamicSchema.put("groupBy", CollectionUtils.isEmpty(solutionStepMetric.getGroupBy()) ? new JSONArray() : JSONArray.parseArray(JSONArray.toJSONString(solutionStepMetric.getGroupBy())));
        // A filter that is null or has no children becomes an empty object, so an empty condition
        // tree is never sent.
        dynamicSchema.put("filter", solutionStepMetric.getFilter() == null || CollectionUtils.isEmpty(solutionStepMetric.getFilter().getChildren()) ? new JSONObject() : JSONObject.parseObject(JSONObject.toJSONString(solutionStepMetric.getFilter())));
        dynamicSchema.put("having", solutionStepMetric.getHaving() == null || CollectionUtils.isEmpty(solutionStepMetric.getHaving().getChildren()) ? new JSONObject() : JSONObject.parseObject(JSONObject.toJSONString(solutionStepMetric.getHaving())));
        // Stored as is, without the JSON round trip the other entries get; null or empty becomes
        // an empty object.
        dynamicSchema.put("computeList", solutionStepMetric.getComputeList() == null || solutionStepMetric.getComputeList().isEmpty() ? new JSONObject() : solutionStepMetric.getComputeList());
        dynamicSchema.put("sort", CollectionUtils.isEmpty(solutionStepMetric.getSort()) ? new JSONArray() : JSONArray.parseArray(JSONObject.toJSONString(solutionStepMetric.getSort())));

        dataDescription.setDynamicSchema(dynamicSchema);
        //产品线行权限
        dataDescription.setProductLineRows(solutionStepContext.getPermissions()== null || solutionStepContext.getPermissions().isEmpty() ? new JSONArray() :  JSONArray.parseArray(JSONObject.toJSONString(solutionStepContext.getPermissions().get("rows"))));
        //产品线字段鉴权
        dataDescription.setProductLineInfo(solutionStepContext.getProductLineInfo());
        // This flag is what separates this request from the one MetricScraper builds.
        dataDescription.setDataset(true);

        // The metric id becomes the action id and the context's param becomes the system param,
        // while the business param is always an empty map.
        ExecutionInputParamModuleBuilder inputParamModuleBuilder = new ExecutionInputParamModuleBuilder()
                .setActionId(solutionStepMetric.getMetric())
                .setEocMaps(solutionStepContext.getEocMaps())
                .setSysParam(solutionStepContext.getParam())
                .setParam(new HashMap<>())
                .setTenantId(solutionStepContext.getTenantId())
                .setDataDescription(dataDescription)
                .setRoles(solutionStepContext.getRoles());

        ExecutionInputParamModule inputParam= new ExecutionInputParamModule(inputParamModuleBuilder);
        LOGGER.info(String.format("trans_%s_取指标数据入参:%s","SolutionStepMetricAnalyzer.getMetricData",inputParam));

        //调用Athena接口
        Map<String,String> header = new HashMap<>();
        // The token comes from the step context and routerKey carries the tenant id, so the call
        // runs under the caller's tenant.
        header.put("Content-Type","application/json;charset=UTF-8");
        header.put("token",solutionStepContext.getToken());
        header.put("routerKey",solutionStepContext.getTenantId());
        header.put("digi-middleware-auth-app",ModuleProperty.APP_TOKEN_VALUE);
        // The endpoint is ATHENA_ADN_URL plus a fixed path, and the body is the JSON form of
        // inputParam.
        String resultData = httpService.doPost(StaticConstant.ATHENA_ADN_URL + "/restful/service/ExecutionEngine/execute/queryMetric", header, JSON.toJSONString(inputParam));
        // An empty reply is logged with the request body for tracing, and an empty result is
        // returned instead of failing.
        if(StringUtil.isEmpty(resultData)){
            LOGGER.error("调用EE获取指标数据:{}返回的结果为：null",JSON.toJSONString(inputParam));
            return new MetricResultVo(new JSONObject(),new DebugDto());
        }
        JSONObject jsonObject =JSONObject.parseObject(resultData);
        if(!jsonObject.containsKey("response")){
            return  new MetricResultVo(new JSONObject(),new DebugDto());
        }
        JSONObject response= jsonObject.getJSONObject("response");
        // Covers both a null value under "response" and an empty object.
        if(CollectionUtils.isEmpty(response)){
            return  new MetricResultVo(new JSONObject(),new DebugDto());
        }
        // Reserializing the response lets fastjson bind its fields onto MetricResultVo.
        return JSONObject.parseObject(JSONObject.toJSONString(response),MetricResultVo.class);
    }
}
