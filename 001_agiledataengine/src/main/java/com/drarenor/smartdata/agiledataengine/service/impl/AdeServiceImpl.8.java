package com.drarenor.smartdata.agiledataengine.service.impl;

import com.alibaba.fastjson.JSON;
import com.drarenor.smartdata.agiledataengine.dto.AttributeInquirerDto;
import com.drarenor.smartdata.agiledataengine.metric.model.DataSetItem;
import com.drarenor.smartdata.agiledataengine.metric.model.DatasetListItem;
import com.drarenor.smartdata.agiledataengine.metric.model.SolutionStepItem;
import com.drarenor.smartdata.agiledataengine.model.Context;
import com.drarenor.smartdata.agiledataengine.model.DimensionSolutionStep;
import com.drarenor.smartdata.agiledataengine.pojo.BizParams;
import com.drarenor.smartdata.agiledataengine.pojo.bo.AttributionDataBo;
import com.drarenor.smartdata.agiledataengine.provider.ISolutionStepExecuteProvider;
import com.drarenor.smartdata.agiledataengine.repository.dao.IDynamicDao;
import com.drarenor.smartdata.agiledataengine.service.AdeService;
import com.drarenor.smartdata.agiledataengine.service.attribution.IAttributeInquirer;
import com.drarenor.smartdata.agiledataengine.util.JsonUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service("adeService")
public class AdeServiceImpl implements AdeService {

    private static final Logger log = LoggerFactory.getLogger(AdeServiceImpl.class);

    private static final Logger LOGGER = LoggerFactory.getLogger(AdeServiceImpl.class);

    @Autowired
    private ISolutionStepExecuteProvider solutionStepExecuteProvider;

    @Autowired
    private IAttributeInquirer iAttributeInquirer;

    @Autowired
    private IDynamicDao dynamicMapper;

    public Object queryTransDataByMetric(Context context, List<SolutionStepItem> solutionStepItems, String actionId , String type) {
        try {
            Map<Object, Object> permissionMap = new HashMap<>(4);
            Map<Object, Object> extensionMap = new HashMap<>(4);
            BizParams bizParams = context.getBizParams();
            permissionMap.put("roles", bizParams.getRoles());
            List<Object> dataSetList = new ArrayList<>();
            Map<String, Object> sysParam = (Map) Optional.ofNullable(context.getSysParam()).map(e -> e.get(actionId)).orElse(new HashMap<>(1));
            sysParam.put("userId", bizParams.getUserId());
            if (bizParams.isDataSetV2()) {
                List<DatasetListItem> modelAction = JSON.parseArray(JSON.toJSONString(bizParams.getDatasetList()), DatasetListItem.class);
                for (DatasetListItem formatDto : modelAction) {
                    Map<Object, Object> item = new HashMap<>(8);
                    item.put("datasetId", formatDto.getDatasetId());
                    item.put("mappingFields", formatDto.getMappingFields());
                    item.put("modelCode", formatDto.getModelCode());
                    item.put("modelId", formatDto.getModelId());
                    item.put("cubeId",formatDto.getCubeId());
                    if (formatDto.getQueryMode() != null) {
                        item.put("queryMode",formatDto.getQueryMode());
                    }
                    if (formatDto.getFieldSchema() == null) {
                        item.put("dictionary", Collections.emptyList());
                    } else {
                        item.put("dictionary", formatDto.getFieldSchema());
                    }
                    dataSetList.add(item);
                }
                extensionMap.put("datasets", dataSetList);
                sysParam.put("metricType", "datasetV2");
            } else if (bizParams.isDataSetV1()) {
                sysParam.put("metricType", "dataset");
            } else {
                sysParam.put("metricType", "metric");
            }
            permissionMap.put("rows", buildPermissionsParam(bizParams.getTenantId(), bizParams.getUserToken(), bizParams.getLocale(),
                    context.isDataSet() ? "dataset" : "appData", actionId, bizParams.getAppCode(), bizParams));
            extensionMap.put("permissions", permissionMap);
            extensionMap.put("productLineInfo",context.getBizParams().getProductLineInfo());
            if (context.getSysParam() != null && context.getSysParam().get("download") != null) {//下载
                sysParam.put("download",context.getSysParam().get("download"));
            }
            if ("download".equals(type)) {
                return solutionStepExecuteProvider.postExport(bizParams.getTenantId(),
                        JsonUtil.coverListMapObjectToListMapString(bizParams.getEocMaps()), sysParam, JsonUtil.getList(JsonUtil.getJsonString(solutionStepItems)), JsonUtil.getObject(JsonUtil.getJsonString(extensionMap)));
            }
            return solutionStepExecuteProvider.post(bizParams.getTenantId(),
                    JsonUtil.coverListMapObjectToListMapString(bizParams.getEocMaps()), sysParam, JsonUtil.getList(JsonUtil.getJsonString(solutionStepItems)), JsonUtil.getObject(JsonUtil.getJsonString(extensionMap)));
        } catch (Exception e) {
            log.error("调用Trans取数异常:{},{}", e.getMessage(), e);
            return null;
        }
    }

    /**
     * 调用引擎维度归因取数接口
     *
     * @param groupedSolutionSteps 数据分组，每个数据分组用于维度归因同一维度的取数
     * @return 归因数据
     */
    @Override
    public List<AttributionDataBo> queryTransDataByAnalysis(BizParams bizParams, List<DimensionSolutionStep> groupedSolutionSteps) {
        Map<Object, Object> permissionMap = new HashMap<>(4);
        Map<Object, Object> extensionMap = new HashMap<>(4);
        permissionMap.put("roles", bizParams.getRoles());
        List<Object> dataSetList = new ArrayList<>();
        if (bizParams.isDataSetV2()) {
            List<DatasetListItem> modelAction = JSON.parseArray(JSON.toJSONString(bizParams.getDatasetList()), DatasetListItem.class);
            for (DatasetListItem formatDto : modelAction) {
                Map<Object, Object> item = new HashMap<>(8);
                item.put("datasetId", formatDto.getDatasetId());
                item.put("mappingFields", formatDto.getMappingFields());
                item.put("modelCode", formatDto.getModelCode());
                item.put("modelId", formatDto.getModelId());
                if (formatDto.getQueryMode() != null) {
                    item.put("queryMode",formatDto.getQueryMode());
                }
                if (formatDto.getFieldSchema() == null) {
                    item.put("dictionary", Collections.emptyList());
                } else {
                    item.put("dictionary", formatDto.getFieldSchema());
                }
                dataSetList.add(item);
            }
            extensionMap.put("datasets", dataSetList);
        }
        for (String datasetId : bizParams.getDatasetIds()){
            permissionMap.put("rows", buildPermissionsParam(bizParams.getTenantId(), bizParams.getUserToken(), bizParams.getLocale(), bizParams.isDataSetV2() ? "dataset" : "appData", datasetId, bizParams.getAppCode(),bizParams));
        }
        extensionMap.put("permissions", permissionMap);
        extensionMap.put("productLineInfo", bizParams.getProductLineInfo());
        Map<String, Object> sysParam = new HashMap<>(0);
        sysParam.put("userId", bizParams.getUserId());
        // 处理日期型变量语法封装
        for (DimensionSolutionStep dimensionSolutionStep : groupedSolutionSteps) {
            // 遍历内部的SolutionStepItems
            dealGroupStep(dimensionSolutionStep.getForward());
            dealGroupStep(dimensionSolutionStep.getReverse());
        }
        AttributeInquirerDto attributeInquirerDto = new AttributeInquirerDto();
        attributeInquirerDto.setEocMaps(JsonUtil.coverListMapObjectToListMapString(bizParams.getEocMaps()));
        attributeInquirerDto.setExtension(JsonUtil.getObject(JsonUtil.getJsonString(extensionMap)));
        attributeInquirerDto.setSysParam(sysParam);
        attributeInquirerDto.setTenantId(bizParams.getTenantId());
        attributeInquirerDto.setGroupedSolutionSteps(JsonUtil.getList(JsonUtil.getJsonString(groupedSolutionSteps)));
        List<AttributionDataBo> response = null;
        try {
            response = iAttributeInquirer.fetchAttributionData(attributeInquirerDto);
        } catch (Exception exception) {
            LOGGER.error("执行引擎维度归因获取数据有误，入参：{}，错误信息：{}", JsonUtil.getJsonString(attributeInquirerDto), exception.getMessage());
        }
        return response;
    }

    /**
     * 处理数据集项中的动态日期，将其转换为实际的日期值
     *
     * @param dataSetItem 数据集项
     */
    private void dealGroupStep(DataSetItem dataSetItem) {
        List<SolutionStepItem> solutionStep = dataSetItem.getSolutionStep();
        List<String> sqlDataTimes = new ArrayList<>(4);
        if (!CollectionUtils.isEmpty(solutionStep)) {
            for (SolutionStepItem step : solutionStep) {
                if (step.getFilter() != null) {
                    // 处理日期型变量语法封装
                    Context.buildSolustionStepDataTime(solutionStep, sqlDataTimes, null);
                    break;
                }
            }
        }
        converDynamicTime(sqlDataTimes, solutionStep);
    }

    /**
     * 转义动态时间：执行日期SQL片段并把结果写回解决方案步骤
     * @param sqlDataTimes 日期SQL片段
     * @param solutionStep 解决方案步骤
     */
    private void converDynamicTime(List<String> sqlDataTimes, List<SolutionStepItem> solutionStep) {
        if (sqlDataTimes.isEmpty()) {
            return;
        }
        StringBuilder sb = new StringBuilder("SELECT ");
        for (String sql : sqlDataTimes) {
            sb.append(sql);
        }
        String ddl = sb.substring(0, sb.lastIndexOf(","));
        Map<String, String> dateTimes = dynamicMapper.selectDDL(ddl);
        Context.buildSolustionStepDataTime(solutionStep, sqlDataTimes, dateTimes);
    }

}
