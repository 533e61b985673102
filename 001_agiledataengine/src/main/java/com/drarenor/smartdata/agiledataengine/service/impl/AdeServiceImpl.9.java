package com.drarenor.smartdata.agiledataengine.service.impl;

import com.alibaba.fastjson.JSON;
import com.drarenor.smartdata.agiledataengine.constant.CommonConstant;
import com.drarenor.smartdata.agiledataengine.exception.BusinessException;
import com.drarenor.smartdata.agiledataengine.metric.model.AliasGrain;
import com.drarenor.smartdata.agiledataengine.metric.model.ColDataPermissionField;
import com.drarenor.smartdata.agiledataengine.metric.model.DataObject;
import com.drarenor.smartdata.agiledataengine.metric.model.KMMetricData;
import com.drarenor.smartdata.agiledataengine.metric.model.MetadataItem;
import com.drarenor.smartdata.agiledataengine.metric.model.SelectItem;
import com.drarenor.smartdata.agiledataengine.metric.model.SolutionStepItem;
import com.drarenor.smartdata.agiledataengine.metric.model.SortItem;
import com.drarenor.smartdata.agiledataengine.metric.model.TimeGrain;
import com.drarenor.smartdata.agiledataengine.model.BusinessTypeEnum;
import com.drarenor.smartdata.agiledataengine.model.Context;
import com.drarenor.smartdata.agiledataengine.model.MetaDataResponseData;
import com.drarenor.smartdata.agiledataengine.model.Snapshot;
import com.drarenor.smartdata.agiledataengine.pojo.BizParams;
import com.drarenor.smartdata.agiledataengine.service.AdeService;
import com.drarenor.smartdata.agiledataengine.service.EdgeDataService;
import com.drarenor.smartdata.agiledataengine.service.ThemeMapService;
import com.drarenor.smartdata.agiledataengine.util.CollectionUtil;
import com.drarenor.smartdata.agiledataengine.util.LogUtils;
import com.drarenor.smartdata.agiledataengine.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import org.apache.commons.collections.MapUtils;
import org.apache.logging.log4j.util.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StopWatch;
import org.springframework.util.StringUtils;

@Service("adeService")
public class AdeServiceImpl implements AdeService {
    private static final Logger LOGGER = LoggerFactory.getLogger(AdeServiceImpl.class);

    @Autowired
    private ThemeMapService themeMapService;

    @Autowired
    private EdgeDataService edgeDataService;


    private static final Map<String, String> TRANS_MAP = new HashMap<>(2);


    private Object buildMetaData(SolutionStepItem solutionStepItem, List<KMMetricData> kmMetricDataList, Context context, String actionId) {

        List<MetaDataResponseData> nullStyleFieldList = new ArrayList<>(8);
        if (!CollectionUtils.isEmpty(kmMetricDataList) && solutionStepItem.getDatasetObject() != null) {
            for (KMMetricData kmMetricData : kmMetricDataList) {
                if (kmMetricData.getIndicatorId().equals(solutionStepItem.getDatasetObject().getMetric())) {
                    if (!CollectionUtils.isEmpty(kmMetricData.getDimensions())) {
                        for (MetaDataResponseData responseData : kmMetricData.getDimensions()) {
                            if (StringUtils.hasText(responseData.getNullStyle())) {
                                nullStyleFieldList.add(responseData);
                            }
                        }
                    }
                    if (!CollectionUtils.isEmpty(kmMetricData.getMeasures())) {
                        for (MetaDataResponseData responseData : kmMetricData.getMeasures()) {
                            if (StringUtils.hasText(responseData.getNullStyle())) {
                                nullStyleFieldList.add(responseData);
                            }
                        }
                    }
                }
            }
        }

        BizParams bizParams = context.getBizParams();
        // Falls back to zh_CN when the request gives no locale.
        String locale = Optional.ofNullable(context.getBizParams().getLocale()).orElse("zh_CN");

        // A step with no select yields null, not an empty metadata item.
        if (CollectionUtil.isEmpty(solutionStepItem.getSelect())) return null;
        MetadataItem metadataItem = new MetadataItem();
        metadataItem.setActionId(actionId);

        // alias -> businessType
        Map<String, String> alias2BizTypeMap = new HashMap<>(8);

        // The peek fills alias2BizTypeMap as a side effect of collecting, so the map is only
        // complete after this statement runs. Tags without businessType are skipped, and a
        // repeated alias keeps the last type.
        List<String> bizTypes = Optional.ofNullable(context.getBizParams().getDataTagParam()).filter(e -> CollectionUtil.isNotEmpty((List) e))
                .map(ls -> ((List<Map<String, String>>) ls).stream().filter(map -> map.get("businessType") != null).peek(child -> {
                    alias2BizTypeMap.put(child.get("alias"), child.get("businessType"));
                }).map(mp -> mp.get("businessType")).distinct().collect(Collectors.toList())).orElse(Collections.emptyList());

        Map<String, Object> code2BizTypeMap;
        if (context.isDataSetV1()) {
            // V1 looks up format definitions per business type through the theme map service. V2
            // uses the request's own tags.
            code2BizTypeMap = themeMapService.metricBusinessByCode(bizParams.getTenantId(), bizParams.getUserToken(), bizParams.getLocale(), bizTypes, bizParams.getAppCode());
        } else {
            if (context.getBizParams() != null && context.getBizParams().getDataTagParam() != null) {
                code2BizTypeMap = buildBizTypeToV2((List<Map<String, Object>>) context.getBizParams().getDataTagParam());
            } else {
                code2BizTypeMap = Collections.emptyMap();
            }

        }
        LOGGER.info("AdeServiceImpl#buildMetaData achieve TM bizCode :{}, bizTypes :{}, appCode :{}", code2BizTypeMap, bizTypes, bizParams.getAppCode());
        LogUtils.buildAgileDataEngineLog("buildMetaData", LogUtils.SUCCESS, JSON.toJSONString(code2BizTypeMap), JSON.toJSONString(bizTypes), "");

        List<SortItem> sortList = solutionStepItem.getSort();

        Map<String, String> resultMap;

        if (CollectionUtil.isNotEmpty(sortList)) {
            // Keyed by content, not alias. When two sort items share a content, the first order is
            // kept.
            resultMap = sortList.stream()
                    .collect(Collectors.toMap(item -> item.getDataObject().getContent(), SortItem::getOrder, (existing, replacement) -> existing));

        } else {
            resultMap = new HashMap<>();
        }

        List<Map<String, Object>> dataTagList = new ArrayList<>();
        if (!ObjectUtils.isEmpty(context.getBizParams().getDataTagParam())) {
            dataTagList = (List<Map<String, Object>>) context.getBizParams().getDataTagParam();
        }
        List<Map<String, Object>> finalDataTagList = dataTagList;

        solutionStepItem.getSelect().stream().forEach(item -> {
            DataObject dataObject = item.getDataObject();
            MetadataItem.MetadataRespData metadataRespData = new MetadataItem.MetadataRespData();
            metadataRespData.setData_name(dataObject.getAlias());

            List<Map<String, Object>> dataTags = finalDataTagList.stream().filter(tag -> org.apache.commons.lang3.StringUtils.equals((String) tag.get("alias"), dataObject.getAlias())).collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(dataTags)) {
                Map<String, Object> dataTag = dataTags.get(0);
                // Only the first tag with this alias counts. Absent flags stay null rather than
                // false.
                Boolean isTime = dataTag.get("isTime") == null ? null : (Boolean) dataTag.get("isTime");
                Boolean isMainDimension = dataTag.get("isMainDimension") == null ? null : (Boolean) dataTag.get("isMainDimension");
                metadataRespData.setIsTime(isTime);
                metadataRespData.setIsMainDimension(isMainDimension);
            }
            List<ColDataPermissionField> maskedSelectFields = bizParams.getMaskedSelectFields();
            if (!CollectionUtil.isEmpty(maskedSelectFields)) {
                maskedSelectFields.forEach (maskedSelectField ->{
                    // Any masked entry naming this field marks it, even if others do not.
                    if (maskedSelectField.getField().equals(metadataRespData.getData_name())) {
                        metadataRespData.setIsDetailedPermissions(true);
                    }
                });
            }

            if (!CollectionUtils.isEmpty(nullStyleFieldList)) {

                // Matching is by substring, so content "sum(amount)" picks up a null style
                // declared for "amount". The first hit wins, and dimensions were collected before
                // measures.
                Optional<MetaDataResponseData> data = nullStyleFieldList.stream().filter(metaDataResponseData -> dataObject.getContent().contains(metaDataResponseData.getData_name())).findFirst();
                if (data.isPresent()) {
                    metadataRespData.setNullStyle(data.get().getNullStyle());
                }
            }

            //若字段是计算列，data_type需要路线图定义的原始类型
            if ("calculate".equals(dataObject.getContentType())) {
                // Calculated columns carry no usable type of their own, so the type comes from the
                // step's compute list.
                metadataRespData.setData_type(getFieldOriginalType(solutionStepItem, dataObject));
            } else {
                // 其它类型转换
                metadataRespData.setData_type(TRANS_MAP.getOrDefault(dataObject.getDataType(), dataObject.getDataType()));
            }

            //isTime true: treat string as date
            if (Boolean.TRUE.equals(metadataRespData.getIsTime()) && org.apache.commons.lang3.StringUtils.equals("string", metadataRespData.getData_type())) {
                metadataRespData.setData_type("date");
            }
            //decimal
            if ("decimal".equals(metadataRespData.getData_type())) {
                metadataRespData.setData_type("numeric");
            }
            if (dataObject.getLanguage() != null) {
                // The locale-specific title is used when present; otherwise the plain title is
                // used.
                metadataRespData.setDescription(Optional.ofNullable((Map<String, String>) dataObject.getLanguage().get("title")).map(e -> e.get(locale)).orElse(dataObject.getTitle()));
            } else {
                metadataRespData.setDescription(dataObject.getTitle());
            }

            if (!resultMap.isEmpty()) {
                if (StringUtil.isNotBlank(resultMap.get(dataObject.getContent()))) {
                    metadataRespData.setSort(resultMap.get(dataObject.getContent()));
                }
            }

            // V1 maps are keyed by business type code and V2 maps by alias, so either key
            // qualifies. In V2 the alias may be absent even though the type is present, which
            // leads to the default branch at 239.
            if (alias2BizTypeMap.containsKey(dataObject.getAlias()) && StringUtils.hasText(alias2BizTypeMap.get(dataObject.getAlias())) &&
                    (code2BizTypeMap.containsKey(alias2BizTypeMap.get(dataObject.getAlias())) || code2BizTypeMap.containsKey(dataObject.getAlias()))) {
                String percent;
                String biz = "";
                Integer decimal;
                String decimalRule;
                String unit;
                if (context.isDataSetV1()) {
                    // Missing keys leave percent and biz as "" and the others as null.
                    percent = Optional.ofNullable((Map<String, Object>) code2BizTypeMap.get(alias2BizTypeMap.get(dataObject.getAlias()))).map(mp -> (String) mp.get("showType")).orElse("");
                    decimal = Optional.ofNullable((Map<String, Object>) code2BizTypeMap.get(alias2BizTypeMap.get(dataObject.getAlias()))).map(mp -> (Integer) mp.get("decimal")).orElse(null);
                    decimalRule = Optional.ofNullable((Map<String, Object>) code2BizTypeMap.get(alias2BizTypeMap.get(dataObject.getAlias()))).map(mp -> (String) mp.get("decimalRule")).orElse(null);
                    unit = Optional.ofNullable((Map<String, Object>) code2BizTypeMap.get(alias2BizTypeMap.get(dataObject.getAlias()))).map(mp -> (String) mp.get("dataUnit")).orElse(null);
                    biz = Optional.ofNullable((Map<String, Object>) code2BizTypeMap.get(alias2BizTypeMap.get(dataObject.getAlias()))).map(mp -> (String) mp.get("businessType")).orElse("");
                } else {
                    // V2 defaults: amount gives thousand, 2 places, round, unit "0". Rate gives
                    // percent with no unit, and quantity gives decimal -1 with blank rule and
                    // unit. Any other or missing tag gets the amount defaults.
                    Map<String, Object> dataTag = (Map<String, Object>) code2BizTypeMap.get(dataObject.getAlias());
                    if (!CollectionUtils.isEmpty(dataTag)) {
                        biz = (String) dataTag.get("businessType");
                        // Group-by fields get no number formatting at all.
                        if (dataTag.get("isGroupBy") != null && (Boolean) dataTag.get("isGroupBy")) {
                            //分组
                            percent = null;
                            decimal = null;
                            decimalRule = null;
                            unit = null;
                        } else {
                            if (BusinessTypeEnum.AMOUNT.getMethod().equalsIgnoreCase(biz)) {
                                percent = "thousand";
                                decimal = CommonConstant.INT_TWO;
                                decimalRule = "round";
                                unit = "0";
                            } else if (BusinessTypeEnum.RATE.getMethod().equalsIgnoreCase(biz)) {
                                percent = "percent";
                                decimal = CommonConstant.INT_TWO;
                                decimalRule = "round";
                                unit = null;
                            } else if (BusinessTypeEnum.QUANTITY.getMethod().equalsIgnoreCase(biz)) {
                                percent = "thousand";
                                decimal = CommonConstant.INT_MINUS_ONE;
                                decimalRule = "";
                                unit = "";
                            } else {
                                percent = "thousand";
                                decimal = CommonConstant.INT_TWO;
                                decimalRule = "round";
                                unit = "0";
                            }
                        }
                    } else {
                        percent = "thousand";
                        decimal = CommonConstant.INT_TWO;
                        decimalRule = "round";
                        unit = "0";
                    }
                }
                metadataRespData.setBusinessType(biz);
                final String d = decimalRule;
                final String u = unit;
                // Writes the resolved rule and unit back into the caller's tag maps for every tag
                // with this alias. buildDatatagParam later reads these same maps, and a null from
                // the group-by branch is then dropped there.
                Optional.ofNullable(context.getBizParams().getDataTagParam()).map(dtp -> (List<Map<String, Object>>) dtp).ifPresent(op -> op.forEach(opitem -> {
                    if (org.apache.commons.lang3.StringUtils.equals((String) opitem.get("alias"), dataObject.getAlias())) {
                        opitem.put("decimalRule", d);
                        opitem.put("dataUnit", u);
                    }
                }));


                // A percent value missing from TRANS_MAP is passed through as is.
                metadataRespData.setPercent(TRANS_MAP.getOrDefault(percent, percent));
                metadataRespData.setDecimal(decimal);
            }
            // Leaf fields always carry an empty nested list.
            metadataRespData.setField(Collections.emptyList());
            // The first field creates the "data"/"object" wrapper. If the response has no data
            // object, fields are not attached.
            Optional.ofNullable(metadataItem.getResponse().getData()).ifPresent(ls -> {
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
     * Returns tags keyed by alias. Empty tags are skipped, and a later tag with the same alias
     * replaces an earlier one.
     */
    private Map<String, Object> buildBizTypeToV2(List<Map<String, Object>> dataTagParam) {
        if (ObjectUtils.isEmpty(dataTagParam)) {
            return Collections.emptyMap();
        }

        Map<String, Object> newDataTags = new HashMap<>(dataTagParam.size());
        for (Map<String, Object> dataTag : dataTagParam) {
            if (MapUtils.isNotEmpty(dataTag)) {
                newDataTags.put((String) dataTag.get("alias"), dataTag);
            }
        }
        return newDataTags;
    }

    private Map<String, Object> buildDatatagParam(Context context) {
        Map<String, Object> dataTagParam = new HashMap<>();
        dataTagParam.put("name", "dataDisplay");
        dataTagParam.put("fields", Optional.ofNullable(context.getBizParams().getDataTagParam())
                .map(m -> ((List<Map<String, Object>>) m).stream()
                        .map(mp -> mp.keySet().stream().filter(key -> Objects.nonNull(mp.get(key)))
                                .collect(Collectors.toMap(key -> TRANS_MAP.getOrDefault(key, key), mp::get)))
                        .collect(Collectors.toList())).orElse(new ArrayList<>(1)));
        dataTagParam.put("type", "show");
        LogUtils.buildAgileDataEngineLog("buildDatatagParam", LogUtils.SUCCESS, JSON.toJSONString(Optional.ofNullable(context.getBizParams().getDataTagParam()).orElse(new HashMap<>(1))), JSON.toJSONString(dataTagParam), "");
        return dataTagParam;
    }


    private static String getFieldOriginalType(SolutionStepItem step, DataObject dataObject) {
        Iterator iterator = ((List) Optional.ofNullable(step.getComputeList())
                .map(map -> map.get(dataObject.getContent())).orElseGet(Collections::emptyList)).iterator();
        if (iterator.hasNext()) {
            // Only the first compute entry for this content decides the type.
            Map<String, Object> computeMap = (Map<String, Object>) iterator.next();
            if ("DateFormat".equals(computeMap.get("calFunction"))) {
                return "datetime";
            } else {
                return TRANS_MAP.getOrDefault(dataObject.getDataType(), dataObject.getDataType());
            }
        }
        // A calculated column with no compute entry is reported as string.
        return "string";
    }

    private static List<Map<String, Object>> getParamsFromCompute(Map<String, Object> computeMap) {
        // Absent params give an empty list, never null.
        return Optional.ofNullable((List<Map<String, Object>>) computeMap.get("params")).orElseGet(Collections::emptyList);
    }

    private Object buildProductInfoParam(String tenantId, String userToken, String locale) {
        return edgeDataService.getEdgeDBTypeInfo(tenantId, locale, userToken, locale);
    }

    private void completeTimeUnit(List<Map<String, Object>> data, BizParams bizParams) {
        List<Map<String, Object>> aliasGrains = (List<Map<String, Object>>) ((Map<String, Object>) bizParams.getShowDefine()).get("aliasGrain");
        // The JSON round trip turns the raw maps into AliasGrain objects. The Optional covers a
        // null parse result.
        List<AliasGrain> agList = JSON.parseArray(JSON.toJSONString(aliasGrains), AliasGrain.class);
        Optional.ofNullable(agList).ifPresent(ags -> {
            // A null grain becomes "" because toMap rejects null values. A repeated alias in
            // aliasGrain makes toMap throw.
            Map<String, String> alias2GrainMap = ags.stream().collect(Collectors.toMap(AliasGrain::getAlias, m -> Optional.ofNullable(m.getGrain()).orElse("")));
            for (Map<String, Object> item : data) {
                alias2GrainMap.entrySet().stream().forEach(ag -> {
                    if (item.containsKey(ag.getKey())) {
                        Object targetValue = item.get(ag.getKey());
                        // Values are changed in place, so calling this twice appends the grain
                        // text twice. A null value becomes "null" followed by the grain text.
                        item.put(ag.getKey(), Strings.concat(targetValue instanceof String ? (String) targetValue : String.valueOf(targetValue), TimeGrain.getDespByGrain(ag.getValue())));
                    }
                });

            }
        });
    }

    private Snapshot snapshotParamsPreprocessing(Context context, String snapshotId) {
        StopWatch stopWatch = new StopWatch();
        stopWatch.start("permissionCheck");
        // The permission check runs before any snapshot work and is timed for the log.
        permissionCheck(context.getBizParams());
        stopWatch.stop();
        LOGGER.info("AdeServiceImpl#permissionCheck elapse time: {}", stopWatch.getTotalTimeMillis());
        BizParams bizParams = context.getBizParams();
        // Stays null when showDefine or its dimensionInterval is absent.
        bizParams.setDimensionInterval((Map) Optional.ofNullable(bizParams.getShowDefine()).map(sdf -> (Map<String, String>) ((Map<String, Object>) sdf).get("dimensionInterval")).orElse(null));
        Snapshot snapshot = new Snapshot();
        // An id is generated only when none is supplied. It uses the tenant, the rule id ("" when
        // null) and the first eoc map, or null when there are none.
        if (!StringUtils.hasLength(snapshotId)) {
            snapshotId = snapshot.setSnapshotId(bizParams.getTenantId(), bizParams.getRuleId() == null ? "" : bizParams.getRuleId(), CollectionUtils.isEmpty(context.getBizParams().getEocMaps()) ? null : (Map) context.getBizParams().getEocMaps().get(0));
        }
        snapshot.setSnapshotId(snapshotId);
        return snapshot;
    }



    /**
     * Replaces the step's select with every permitted dimension and then every permitted measure,
     * in metadata order.
     */
    private void buildNewSelectForV2(SolutionStepItem stepItem, List<KMMetricData> kmMetricData, List<ColDataPermissionField> allowField) {
        String datasetId = stepItem.getDatasetObject().getMetric();
        KMMetricData matchedMetricData = kmMetricData.stream()
                .filter(data -> datasetId.equals(data.getIndicatorId()))
                .findFirst().orElse(null);

        // Throws when the dataset has no metadata, when no permission list is given, or when none
        // of its fields is permitted.
        if (matchedMetricData == null) {
            throw new BusinessException("数据集元数据缺失，无法构造查询字段");
        }
        if(CollectionUtils.isEmpty(allowField)) {
            throw new BusinessException("无数据访问权限，无法进行数据导出");
        }
        Set<String> allowedFieldNames = allowField.stream()
                .map(ColDataPermissionField::getField)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());

        List<SelectItem> newSelectList = new ArrayList<>();

        if (!CollectionUtils.isEmpty(matchedMetricData.getDimensions())) {
            for (MetaDataResponseData dimension : matchedMetricData.getDimensions()) {
                if (allowedFieldNames.contains(dimension.getData_name())) {
                    newSelectList.add(buildSelectItem(dimension, stepItem));
                }
            }
        }

        if (!CollectionUtils.isEmpty(matchedMetricData.getMeasures())) {
            for (MetaDataResponseData measure : matchedMetricData.getMeasures()) {
                if (allowedFieldNames.contains(measure.getData_name())) {
                    newSelectList.add(buildSelectItem(measure, stepItem));
                }
            }
        }

        if (CollectionUtils.isEmpty(newSelectList)) {
            throw new BusinessException("无可导出的数据字段");
        }
        // 更新select
        stepItem.setSelect(newSelectList);

    }

    /**
     * Alias and content are both the field name, and the source is the dataset alias. The type
     * "field" keeps buildMetaData from treating the item as calculated.
     */
    private SelectItem buildSelectItem(MetaDataResponseData fieldData, SolutionStepItem stepItem) {
        SelectItem selectItem = new SelectItem();
        DataObject dataObject = new DataObject();
        dataObject.setDataType(fieldData.getData_type());
        dataObject.setAlias(fieldData.getData_name());
        dataObject.setSource(stepItem.getDatasetObject().getAlias());
        dataObject.setContentType("field");
        dataObject.setTitle(fieldData.getName());
        dataObject.setContent(fieldData.getData_name());

        selectItem.setDataObject(dataObject);
        return selectItem;
    }

}
