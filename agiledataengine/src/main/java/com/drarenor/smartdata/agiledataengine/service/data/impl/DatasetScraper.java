/*
 * Finds the dataset for the step's metric in the context mapping and serializes the step's query
 * parts into a dynamic schema. The schema builder combines that schema with the row permissions
 * into a data-center query, and one request is sent for page 1 of at most 10000 rows. The returned
 * rows go under "data" in the result. They are paired with a debug entry that carries a new random
 * id and an empty list.
 */
package com.drarenor.smartdata.agiledataengine.service.data.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.PropertyFilter;
import com.drarenor.smartdata.agiledataengine.core.container.SolutionStepContext;
import com.drarenor.smartdata.agiledataengine.dto.DataCenterDto;
import com.drarenor.smartdata.agiledataengine.dto.DebugDto;
import com.drarenor.smartdata.agiledataengine.dto.MetricExecutionDto;
import com.drarenor.smartdata.agiledataengine.pojo.Dataset;
import com.drarenor.smartdata.agiledataengine.pojo.bo.DataCenterDataBo;
import com.drarenor.smartdata.agiledataengine.pojo.bo.DataCenterParamBo;
import com.drarenor.smartdata.agiledataengine.pojo.trans.DataDescription;
import com.drarenor.smartdata.agiledataengine.pojo.trans.SolutionStepMetric;
import com.drarenor.smartdata.agiledataengine.pojo.vo.MetricResultVo;
import com.drarenor.smartdata.agiledataengine.service.client.IDataCenterClient;
import com.drarenor.smartdata.agiledataengine.service.data.IScraper;
import com.drarenor.smartdata.agiledataengine.service.schema.ISchemaBuilder;

import java.util.ArrayList;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * @Description 取数据集数据: queries the data center for a dataset source of the export-path chain,
 * with the data-center query schema built from the metric's select, filter, having, compute list
 * and sort through the dataset's field mapping, under the dataset row permissions.
 **/
@Service("dataset")
public class DatasetScraper implements IScraper {

    private static final Logger LOGGER = LoggerFactory.getLogger(DatasetScraper.class);

    @Autowired
    private ISchemaBuilder schemaBuilder;

    @Autowired
    private IDataCenterClient dataCenterClient;

    @Override
    public MetricResultVo fetchData(SolutionStepMetric solutionStepMetric, SolutionStepContext solutionStepContext) {
        Dataset dataset = solutionStepContext.getDATASET_MAPPING().get(solutionStepMetric.getMetric());
        // An unmapped metric still proceeds. The field mapping becomes {} and the cubeId set below
        // becomes null.
        JSONObject mappingFields = dataset == null || dataset.getMappingFields() == null ? new JSONObject() : dataset.getMappingFields();

        JSONObject dynamicSchema = new JSONObject();
        // Each part goes through a JSON string round trip so that pojo lists become fastjson
        // containers. Absent parts are sent as empty [] or {} rather than being left out.
        dynamicSchema.put("select", CollectionUtils.isEmpty(solutionStepMetric.getSelect()) ? new JSONArray() : JSONArray.parseArray(JSON.toJSONString(solutionStepMetric.getSelect())));
        // Filter and having fall back to {} whenever their children list is empty, even if other
        // properties are set.
        dynamicSchema.put("filter", solutionStepMetric.getFilter() == null || CollectionUtils.isEmpty(solutionStepMetric.getFilter().getChildren()) ? new JSONObject() : JSONObject.parseObject(JSON.toJSONString(solutionStepMetric.getFilter())));
        dynamicSchema.put("having", solutionStepMetric.getHaving() == null || CollectionUtils.isEmpty(solutionStepMetric.getHaving().getChildren()) ? new JSONObject() : JSONObject.parseObject(JSON.toJSONString(solutionStepMetric.getHaving())));
        // Only null becomes {}. A non-null but empty computeList is passed through unchanged,
        // without a round trip.
        dynamicSchema.put("computeList", solutionStepMetric.getComputeList() == null ? new JSONObject() : solutionStepMetric.getComputeList());
        dynamicSchema.put("sort", CollectionUtils.isEmpty(solutionStepMetric.getSort()) ? new JSONArray() : JSONArray.parseArray(JSON.toJSONString(solutionStepMetric.getSort())));
        dynamicSchema.put("fieldMapping", mappingFields);
        // distinct is sent as the string "true" or "false", not as a boolean.
        dynamicSchema.put("distinct", String.valueOf(solutionStepMetric.isDistinct()));

        DataDescription dataDescription = new DataDescription();
        dataDescription.setDynamicSchema(dynamicSchema);
        // Only the "rows" entry of the context permissions is used. Null permissions or a missing
        // rows entry give an empty array.
        Object rows = solutionStepContext.getPermissions() == null ? null : solutionStepContext.getPermissions().get("rows");
        dataDescription.setDatasetPermissions(rows == null ? new JSONArray() : JSONArray.parseArray(JSON.toJSONString(rows)));
        DataCenterParamBo dataCenterParam = schemaBuilder.buildDataCenterSchema(dataDescription);

        DataCenterDto dataCenterDto = new DataCenterDto();
        dataCenterDto.setTenantId(solutionStepContext.getTenantId());
        // Only one page is requested, so rows beyond the first 10000 are never fetched.
        dataCenterDto.setPageNo(1);
        dataCenterDto.setPageSize(10000);
        dataCenterDto.setQuerySchema(dataCenterParam.getQuerySchema());
        dataCenterDto.setOrderColumn(dataCenterParam.getOrderColumn());
        dataCenterDto.setModelId(solutionStepMetric.getModelId());
        dataCenterDto.setModelCode(solutionStepMetric.getModelCode());
        dataCenterDto.setQueryMode(solutionStepMetric.getQueryMode());
        dataCenterDto.setCubeId(dataset == null ? null : dataset.getCubeId());
        dataCenterDto.setToken(solutionStepContext.getToken());
        // The router key reuses the tenant id.
        dataCenterDto.setRouterKey(solutionStepContext.getTenantId());
        //日志中不输出认证信息
        LOGGER.info(String.format("trans_%s_取数据集数据入参:%s", "DatasetScraper.fetchData",
                JSON.toJSONString(dataCenterDto, (PropertyFilter) (source, name, value) -> !"token".equals(name))));
        // A null reply is turned into an empty data array below instead of raising an error.
        DataCenterDataBo dataCenterData = dataCenterClient.getDataCenterData(dataCenterDto);

        JSONObject result = new JSONObject();
        result.put("data", dataCenterData == null ? new JSONArray() : dataCenterData.getData());
        // Metric and alias identify the step in the debug entry. The random UUID gives each fetch
        // a distinct execution id.
        MetricExecutionDto metricExecutionDto = new MetricExecutionDto(solutionStepMetric.getMetric(), solutionStepMetric.getAlias(),
                UUID.randomUUID().toString(), new ArrayList<>());
        return new MetricResultVo(result, new DebugDto(null, metricExecutionDto));
    }
}
