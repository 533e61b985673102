package com.drarenor.smartdata.agiledataengine.service.impl;

import com.alibaba.fastjson.JSON;
import com.drarenor.app.common.DWApplicationPropertiesUtils;
import com.drarenor.smartdata.agiledataengine.constant.CommonConstant;
import com.drarenor.smartdata.agiledataengine.metric.model.DataObject;
import com.drarenor.smartdata.agiledataengine.metric.model.DatasetListItem;
import com.drarenor.smartdata.agiledataengine.metric.model.FilterItem;
import com.drarenor.smartdata.agiledataengine.metric.model.KMMetricData;
import com.drarenor.smartdata.agiledataengine.metric.model.MetadataItem;
import com.drarenor.smartdata.agiledataengine.metric.model.MetricDebugInfo;
import com.drarenor.smartdata.agiledataengine.metric.model.SolutionStepItem;
import com.drarenor.smartdata.agiledataengine.metric.model.SortItem;
import com.drarenor.smartdata.agiledataengine.model.AttributionDimensionResponse;
import com.drarenor.smartdata.agiledataengine.model.BusinessTypeEnum;
import com.drarenor.smartdata.agiledataengine.model.Context;
import com.drarenor.smartdata.agiledataengine.model.DimensionSolutionStep;
import com.drarenor.smartdata.agiledataengine.model.DimensionSolutionStepResponse;
import com.drarenor.smartdata.agiledataengine.model.MetaDataResponseData;
import com.drarenor.smartdata.agiledataengine.pojo.BizParams;
import com.drarenor.smartdata.agiledataengine.pojo.PullData;
import com.drarenor.smartdata.agiledataengine.pojo.bo.AttributionDataBo;
import com.drarenor.smartdata.agiledataengine.service.AdeService;
import com.drarenor.smartdata.agiledataengine.service.IamService;
import com.drarenor.smartdata.agiledataengine.service.ThemeMapService;
import com.drarenor.smartdata.agiledataengine.util.AdeSpecialUtils;
import com.drarenor.smartdata.agiledataengine.util.CollectionUtil;
import com.drarenor.smartdata.agiledataengine.util.ColumnPermissionValidatorUtil;
import com.drarenor.smartdata.agiledataengine.util.LogUtils;
import com.drarenor.smartdata.agiledataengine.util.StringUtil;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;

@Service("adeService")
public class AdeServiceImpl implements AdeService {

    private static final Logger LOGGER = LoggerFactory.getLogger(AdeServiceImpl.class);

    @Autowired
    private IamService iamService;
    @Autowired
    private ThemeMapService themeMapService;
    /**
     * Read once when the class loads, so a property change needs a restart. A missing property
     * parses as false.
     */
    private final static boolean SCENE_FN_SWITCH = Boolean.parseBoolean(
            DWApplicationPropertiesUtils.getProperty("application","scene.fn.switch"));
    /**
     * Lookups use getOrDefault, so values without an entry pass through unchanged.
     */
    private static final Map<String,String> TRANS_MAP = new HashMap<>(2);
    /**
     * 构建动因下钻响应值
     *
     * @param bizParams             业务参数
     * @param groupedSolutionSteps 动因下钻参数
     * @param datasetList          维度数据集
     * @param pullData             结果
     * @return 响应值
     */
    @Override
    public AttributionDimensionResponse buildAttributionDimensionResponse(BizParams bizParams, List<DimensionSolutionStep> groupedSolutionSteps,
                      List<DatasetListItem> datasetList, List<PullData> pullData, List<KMMetricData> kmDataSetDataList) {
        AttributionDimensionResponse res = new AttributionDimensionResponse();

        // 0.鉴权
        this.permissionCheck(bizParams);
        // Rejection needs all three: not super admin, not authorized, and the switch on. With the
        // switch off this check never rejects. Arguments are joined into one element, so ["a","b"]
        // becomes ["a/b"].
        if(!bizParams.isSuperAdmin() && !bizParams.isHasAuthorized() && SCENE_FN_SWITCH){
            res.setCode("user_dataset_permission_error");
            List<String> patternArguments = Lists.newArrayList();
            patternArguments.add(String.join("/", bizParams.getPatternArguments()));
            res.setPatternArguments(patternArguments);
            LogUtils.buildAgileDataEngineLog("user_dataset_permission_error", "U.ADE.501.2005",
                    JSON.toJSONString(bizParams.getMissingProductLineInfos()), "权限校验不通过，可能是未配置对应数据集",
                    "请登录鼎捷云平台，配置对应指标，如还未解决，则联系系统管理员处理");
            return res;
        }
        // 0.2 列权限鉴权
        ColumnPermissionValidatorUtil.validateColumnPermissionsByAnalysis(iamService, bizParams, res, groupedSolutionSteps, kmDataSetDataList);
        // The column validator reports failure by setting a code on res, so any non-empty code
        // means stop before querying data.
        if (!StringUtils.isEmpty(res.getCode())) {
            LogUtils.buildAgileDataEngineLog("userColPermissionsBeyond", "U.ADE.501.2007", "",
                    "列权限校验不通过，可能是没有在鼎捷云配置部门或者公司别",
                    "请登录鼎捷云平台，配置列权限，如还未解决，则联系系统管理员处理");
            return res;
        }
        List<AttributionDataBo> attributionDatas = queryTransDataByAnalysis(bizParams, groupedSolutionSteps);
        // With no data at all, the response carries only the empty_data code and no steps.
        if (CollectionUtils.isEmpty(attributionDatas)) {
            // Error空数据
            res.setCode("empty_data");
            return res;
        }
        List<DimensionSolutionStepResponse> data = res.getGroupedSolutionSteps();
        // Every requested step yields one response entry, even if no data matches its dimension.
        // In that case forward and reverse stay unset. If several results share a dimension and
        // direction, the last one wins.
        for (DimensionSolutionStep solutionStep : groupedSolutionSteps) {
            DimensionSolutionStepResponse stepResponse = new DimensionSolutionStepResponse();
            stepResponse.setDimension(solutionStep.getDimension());
            for (AttributionDataBo attributionData : attributionDatas) {
                if (!solutionStep.getDimension().equals(attributionData.getDimension())) {
                    continue;
                }
                // data
                if (ObjectUtils.isEmpty(attributionData.getData()) || CollectionUtils.isEmpty(
                        (Collection<?>) ((Map<String, Object>) attributionData.getData()).get("data"))) {
                    // 返回值为空数据
                    if ("forward".equals(attributionData.getDirection())) {
                        stepResponse.setForward(this.buildEmptyPullData());
                    } else {
                        stepResponse.setReverse(this.buildEmptyPullData());
                    }
                    continue;
                } else {
                    Map<String, Object> attributeData = ((List<Map<String, Object>>)((Map<String, Object>) attributionData.getData()).get("data")).get(0);
                }
                PullData forwardDataOrReverseData = new PullData();
                forwardDataOrReverseData.setData(attributionData.getData());
                forwardDataOrReverseData.setDataTag(AdeSpecialUtils
                        .buildDataTagParamByAnalysis(solutionStep.getDataTag()));
                // Metadata is built from the solution steps of the same direction as the data.
                if ("forward".equals(attributionData.getDirection())) {
                    // metaData
                    forwardDataOrReverseData.setMetadata(this.buildMetadataByAnalysis(solutionStep.getForward()
                            .getSolutionStep(), kmDataSetDataList, bizParams, solutionStep.getDataTag()));
                    stepResponse.setForward(forwardDataOrReverseData);
                } else {
                    // metaData
                    forwardDataOrReverseData.setMetadata(this.buildMetadataByAnalysis(solutionStep.getReverse()
                            .getSolutionStep(), kmDataSetDataList, bizParams, solutionStep.getDataTag()));
                    stepResponse.setReverse(forwardDataOrReverseData);
                }
            }
            data.add(stepResponse);
        }
        return res;
    }

    /**
     * Builds column metadata from the last step item only. The step list must not be empty. The
     * method returns null when that item has no select, and otherwise one field entry per selected
     * column, in select order.
     */
    private Object buildMetadataByAnalysis(List<SolutionStepItem> solutionStep,
                                   List<KMMetricData> kmMetricDataList, BizParams bizParams, List<Map<String, Object>> dataTagParams) {

        List<MetaDataResponseData> nullStyleFieldList = new ArrayList<>(8);
        // Null-style definitions come only from KM metrics whose indicatorId equals the metric of
        // this item's dataset object.
        SolutionStepItem solutionStepItem = solutionStep.get(solutionStep.size() - 1);
        if (!CollectionUtils.isEmpty(kmMetricDataList) && solutionStepItem.getDatasetObject() != null){
            for (KMMetricData kmMetricData : kmMetricDataList){
                if (kmMetricData.getIndicatorId().equals(solutionStepItem.getDatasetObject().getMetric())){
                    if (!CollectionUtils.isEmpty(kmMetricData.getDimensions())){
                        for (MetaDataResponseData responseData : kmMetricData.getDimensions()){
                            if (StringUtils.hasText(responseData.getNullStyle())){
                                nullStyleFieldList.add(responseData);
                            }
                        }
                    }
                    if (!CollectionUtils.isEmpty(kmMetricData.getMeasures())){
                        for (MetaDataResponseData responseData : kmMetricData.getMeasures()){
                            if (StringUtils.hasText(responseData.getNullStyle())){
                                nullStyleFieldList.add(responseData);
                            }
                        }
                    }

                }
            }
        }

        // The default locale is used only to choose the description; the remote call gets the raw
        // value.
        String locale = Optional.ofNullable(bizParams.getLocale())
                .orElse("zh_CN");
        if (CollectionUtil.isEmpty(solutionStepItem.getSelect())) {
            return null;
        }
        MetadataItem metadataItem = new MetadataItem();
        metadataItem.setActionId("");
        // 别名/汇总方式map
        Map<String, String> alias2BizTypeMap = new HashMap<>(8);
        // The peek runs for every tag because collect is terminal, filling alias2BizTypeMap as a
        // side effect; a repeated alias keeps the last businessType. Tags
        // [{alias:a,businessType:amount},{alias:b,businessType:amount}] give bizTypes [amount] and
        // the map a→amount, b→amount.
        List<String> bizTypes =  Optional.ofNullable(dataTagParams)
                .filter(e -> CollectionUtil.isNotEmpty(e))
                .map(ls -> ls.stream().peek(childMp -> alias2BizTypeMap.put((String) childMp.get("alias"), (String) childMp.get("businessType")))
                        .map(mp -> (String) mp.get("businessType")).distinct().collect(Collectors.toList()))
                .orElse(Collections.emptyList());
        Map<String, Object> code2BizTypeMap;
        if(bizParams.isDataSetV1()) {
            // 通过汇总方式code远程调用TM，获取各汇总方式配置情况
            code2BizTypeMap = themeMapService.metricBusinessByCode(bizParams.getTenantId(), bizParams.getUserToken(),
                    bizParams.getLocale(), bizTypes, bizParams.getAppCode());
        }else {
            code2BizTypeMap = buildBizTypeToV2(dataTagParams != null? dataTagParams : Collections.emptyList());
        }
        LOGGER.info("AdeServiceImpl#buildMetaData achieve TM bizCode :{}, bizTypes :{}, appCode :{}",
                code2BizTypeMap, bizTypes, bizParams.getAppCode());
        LogUtils.buildAgileDataEngineLog("buildMetaData", LogUtils.SUCCESS,
                JSON.toJSONString(code2BizTypeMap), JSON.toJSONString(bizTypes), "");

        // 获取排序字段
        List<SortItem> sortList = solutionStepItem.getSort();
        Map<String, String> resultMap;
        if (CollectionUtil.isNotEmpty(sortList)) {
            // Maps sort column content to order; a repeated content keeps the first order.
            resultMap = sortList.stream().collect(Collectors.toMap(
                    item -> item.getDataObject().getContent(),
                    SortItem::getOrder, (existing, replacement) -> existing));
        } else {
            resultMap = new HashMap<>();
        }
        solutionStepItem.getSelect().stream().forEach(item -> {
            DataObject dataObject = item.getDataObject();
            MetadataItem.MetadataRespData metadataRespData = new MetadataItem.MetadataRespData();
            metadataRespData.setData_name(dataObject.getAlias());

            if (!CollectionUtils.isEmpty(nullStyleFieldList)){
                // Null style is matched by substring: the first definition whose data_name occurs
                // inside the select content wins. For example, content "sum(qty)" picks up the
                // definition for "qty". Dimensions are searched before measures, in KM list order.
                Optional<MetaDataResponseData> data = nullStyleFieldList.stream().filter(metaDataResponseData -> dataObject.getContent().contains(metaDataResponseData.getData_name())).findFirst();
                if (data.isPresent()){
                    metadataRespData.setNullStyle(data.get().getNullStyle());
                }
            }

            if ("calculate".equals(dataObject.getContentType())) {
                // 若content_type为calculate，重新获取数据的原始类型
                metadataRespData.setData_type(getFieldOriginalType(solutionStepItem, dataObject));
            } else {
                metadataRespData.setData_type(TRANS_MAP.getOrDefault(dataObject.getDataType(),dataObject.getDataType()));
            }
            // decimal 类型转换为 numeric
            if ("decimal".equals(metadataRespData.getData_type())){
                metadataRespData.setData_type("numeric");
            }
             if (dataObject.getLanguage() != null) {
                 // The localized title for the locale is used, falling back to the plain title.
                 metadataRespData.setDescription((String) Optional.ofNullable((Map<String, String>) dataObject.getLanguage().get("title"))
                         .map(e -> e.get(locale))
                         .orElse(dataObject.getTitle()));
             } else {
                 metadataRespData.setDescription(dataObject.getTitle());
             }
            // A sort order is attached only when it is non-blank.
            if (!resultMap.isEmpty()
                    && StringUtil.isNotBlank(resultMap.get(dataObject.getContent()))) {
                metadataRespData.setSort(resultMap.get(dataObject.getContent()));
            }

            if (alias2BizTypeMap.containsKey(dataObject.getAlias())) {
                // 查询实体： groupBy / 别名
                if ((code2BizTypeMap.containsKey(alias2BizTypeMap.get(dataObject.getAlias())) || code2BizTypeMap.containsKey(dataObject.getAlias()))) {
                    // 获取showType、decimal、decimalRule、unit等配置
                    String showType = "";
                    // Each branch below assigns these exactly once. The lambda that writes
                    // condition items captures decimalRule and unit, so both must stay effectively
                    // final and be assigned on every path.
                    Integer decimal;
                    String decimalRule;
                    String unit;
                    Boolean isTime = null;
                    Boolean isMainDimension = null;
                    String businessType = "";
                    if (bizParams.isDataSetV1()) {
                        // 兼容老版本
                        showType = (String) Optional.ofNullable((Map<String, Object>) code2BizTypeMap.get(alias2BizTypeMap.get(dataObject.getAlias())))
                                .map(mp -> mp.get("showType")).orElse("");
                        // Missing V1 settings fall back to "" for showType and businessType, and
                        // to null for the rest.
                        decimal = (Integer) Optional.ofNullable((Map<String, Object>) code2BizTypeMap.get(alias2BizTypeMap.get(dataObject.getAlias())))
                                .map(mp -> mp.get("decimal")).orElse(null);
                        decimalRule = (String) Optional.ofNullable((Map<String, Object>) code2BizTypeMap.get(alias2BizTypeMap.get(dataObject.getAlias())))
                                .map(mp -> mp.get("decimalRule")).orElse(null);
                        unit = (String) Optional.ofNullable((Map<String, Object>) code2BizTypeMap.get(alias2BizTypeMap.get(dataObject.getAlias())))
                                .map(mp -> mp.get("dataUnit")).orElse(null);
                        isTime = (Boolean) Optional
                                .ofNullable((Map<String, Object>) code2BizTypeMap.get(alias2BizTypeMap.get(dataObject.getAlias())))
                                .map(mp -> mp.get("isTime")).orElse(null);
                        isMainDimension = (Boolean) Optional
                                .ofNullable((Map<String, Object>) code2BizTypeMap.get(alias2BizTypeMap.get(dataObject.getAlias())))
                                .map(mp -> mp.get("isMainDimension")).orElse(null);
                        businessType = (String) Optional.ofNullable((Map<String, Object>) code2BizTypeMap.get(alias2BizTypeMap.get(dataObject.getAlias())))
                                .map(mp -> mp.get("businessType")).orElse("");
                    }else{
                        Map<String, Object> dataTag = (Map<String, Object>) code2BizTypeMap.get(dataObject.getAlias());
                        if (!CollectionUtils.isEmpty(dataTag)){
                            businessType = (String) dataTag.get("businessType");
                            // In V2, group-by columns get no number formatting. Amount, unknown
                            // types and a column with no tag all get thousand separators, two
                            // decimals, round and unit "0". Rate gets percent, and quantity gets
                            // CommonConstant.INT_MINUS_ONE decimals with empty rule and unit.
                            if (dataTag.get("isGroupBy") != null && (Boolean) dataTag.get("isGroupBy")) {
                                showType = null;
                                decimal = null;
                                decimalRule = null;
                                unit = null;
                            } else if (BusinessTypeEnum.AMOUNT.getMethod().equalsIgnoreCase(businessType)) {
                                showType = "thousand";
                                decimal = CommonConstant.INT_TWO;
                                decimalRule = "round";
                                unit = "0";
                            } else if (BusinessTypeEnum.RATE.getMethod().equalsIgnoreCase(businessType)) {
                                showType = "percent";
                                decimal = CommonConstant.INT_TWO;
                                decimalRule = "round";
                                unit = null;
                            } else if (BusinessTypeEnum.QUANTITY.getMethod().equalsIgnoreCase(businessType)) {
                                showType = "thousand";
                                decimal = CommonConstant.INT_MINUS_ONE;
                                decimalRule = "";
                                unit = "";
                            } else {
                                showType = "thousand";
                                decimal = CommonConstant.INT_TWO;
                                decimalRule = "round";
                                unit = "0";
                            }
                            // isTime and isMainDimension stay null unless the V2 tag is present.
                            isTime = dataTag.get("isTime") == null ? null : (Boolean) dataTag.get("isTime");
                            isMainDimension =
                                    dataTag.get("isMainDimension") == null ? null : (Boolean) dataTag.get("isMainDimension");
                        } else {
                            showType = "thousand";
                            decimal = CommonConstant.INT_TWO;
                            decimalRule = "round";
                            unit = "0";
                        }
                    }
                    metadataRespData.setBusinessType(businessType);
                    metadataRespData.setIsTime(isTime);
                    metadataRespData.setIsMainDimension(isMainDimension);
                    // A time column typed as string is reported as date.
                    if (Boolean.TRUE.equals(isTime) && org.apache.commons.lang3.StringUtils.equals("string",
                            metadataRespData.getData_type())) {
                        metadataRespData.setData_type("date");
                    }
                    // 条件项添加数值小数方式、单位
                    Optional.ofNullable(dataTagParams)
                            .map(dtp -> dtp)
                            .ifPresent(op -> op.forEach(opitem -> {
                                if (org.apache.commons.lang3.StringUtils.equals((String) opitem.get("alias"), dataObject.getAlias())) {
                                    opitem.put("decimalRule", decimalRule);
                                    opitem.put("dataUnit", unit);
                                }
                            }));
                    metadataRespData.setPercent(TRANS_MAP.getOrDefault(showType,showType));// 兼容百分比和其他的值
                    metadataRespData.setDecimal(decimal);
                }
            }
            // field为空列表
            metadataRespData.setField(Collections.emptyList());
            // The first field creates the "data" object wrapper, and later fields are appended to
            // it. If the response holds no data object, fields are not recorded.
            Optional.ofNullable(metadataItem.getResponse().getData())
                    .ifPresent(ls -> {
                        if (Objects.isNull(ls.getField())) {
                            ls.setField(new ArrayList<>(2));
                            ls.setData_name("data");
                            ls.setData_type("object");
                        }
                        ls.getField().add(metadataRespData);
                    });
        });
        return metadataItem;
    }



    /**
     * The shared immutable Collections constants are used, so holders of this placeholder must not
     * modify its data or metadata.
     */
    private PullData buildEmptyPullData() {
        PullData data = new PullData();
        data.setData(Collections.EMPTY_LIST);
        data.setMetadata(Collections.EMPTY_MAP);
        return data;
    }

    @Override
    public Object getMetricData(Context context, String actionId, KMMetricData kmMetricData) throws Throwable {
        List<SolutionStepItem> solutionStepItems = context.getBizParams().getSolutionStepItems();
        for(SolutionStepItem stepItem : solutionStepItems){
            if(stepItem.getFilter()!=null && stepItem.getFilter().getChildren() != null){
                // Keeps only filter conditions whose right-hand first item has a data object of
                // content type "const", ignoring case. Each condition must have at least one
                // right-hand item. This edits the caller's step items in place.
                stepItem.getFilter().getChildren().removeIf(child -> {
                    if(((FilterItem.ConditionItemWrap) child.getRight().get(0)).getDataObject() == null){
                        return true;
                    }
                    String contentType = ((FilterItem.ConditionItemWrap) child.getRight().get(0)).getDataObject().getContentType();
                    return !("const".equalsIgnoreCase(contentType));
                });

                // An emptied filter is replaced by null.
                if (stepItem.getFilter().getChildren().isEmpty()){
                    stepItem.setFilter(null);
                }
            }
        }

        // The pruned steps are queried in "download" mode.
        return queryTransDataByMetric(context, solutionStepItems, actionId,"download");
    }

    /**
      * @Description 后处理metricName
      */
    private List<MetricDebugInfo.MetricRunningListItem> postProcessMetricName(List<Map<String, Object>> metricRunningInfo, List<Map<String, Object>> metricList) {
        // Removes "fieldSchema" from each map of the caller's list. A duplicate metricId makes
        // Collectors.toMap throw IllegalStateException.
        Map<String, String> mtrId2Tlist = metricList.stream()
                .peek(mp -> mp.remove("fieldSchema"))
                .collect(Collectors.toMap(mp -> (String)mp.get("metricId"), mp -> (String) mp.get("metricName")));
        // The JSON round trip turns the raw maps into typed items.
        List<MetricDebugInfo.MetricRunningListItem> metricRunningListItems = JSON.parseArray(JSON.toJSONString(metricRunningInfo),MetricDebugInfo.MetricRunningListItem.class);
        if(CollectionUtil.isNotEmpty(metricRunningListItems)) {
            recAssign(metricRunningListItems, mtrId2Tlist);
        }
        return metricRunningListItems;
    }

    private void recAssign(List<MetricDebugInfo.MetricRunningListItem> metricRunningListItems, Map<String, String> mtrId2Tlist) {
        if(CollectionUtil.isEmpty(metricRunningListItems)) {
            return;
        }
        metricRunningListItems.stream().forEach(item -> {
          // Only items in the given list are updated, and ids with no known name get "".
          item.setMetricName(mtrId2Tlist.getOrDefault(item.getMetricId(),
                  ""));
        });
    }
}
