package com.drarenor.smartdata.agiledataengine.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.smartdata.agiledataengine.model.ActionParams;
import com.drarenor.smartdata.agiledataengine.model.CalculateRule;
import com.drarenor.smartdata.agiledataengine.model.ErrorCodeDto;
import com.drarenor.smartdata.agiledataengine.model.MetaDataResponse;
import com.drarenor.smartdata.agiledataengine.model.MetaDataResponseData;
import com.drarenor.smartdata.agiledataengine.model.ReportScene;
import com.drarenor.smartdata.agiledataengine.model.Statistic;
import com.drarenor.smartdata.agiledataengine.pojo.BizParams;
import com.drarenor.smartdata.agiledataengine.pojo.PullData;
import com.drarenor.smartdata.agiledataengine.service.AdeService;
import com.drarenor.smartdata.agiledataengine.service.AgileDataEchoService;
import com.drarenor.smartdata.agiledataengine.service.ExecuteEngineService;
import com.drarenor.smartdata.agiledataengine.service.ThemeMapService;
import com.drarenor.smartdata.agiledataengine.util.AgileDataEchoUtil;
import com.drarenor.smartdata.agiledataengine.util.CollectionUtil;
import com.drarenor.smartdata.agiledataengine.util.DateTimeUtil;
import com.drarenor.smartdata.agiledataengine.util.JsonUtil;
import com.drarenor.smartdata.agiledataengine.util.LogUtils;

import io.vavr.Tuple2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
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
    private ExecuteEngineService executeEngineService;

    @Autowired
    private ThemeMapService themeMapService;

    @Autowired
    private AgileDataEchoService agileDataEchoService;

    /**
     * 构造返回包裹数据
     *
     * @param actionID             拉取数据actionID
     * @param reportScene          报表场景
     * @param actionParams         数据流参数列表
     * @param bizParams            请求获取拉取数据的业务参数
     * @param finalConfigDemisions 配置的维度信息
     * @param sysActionParam       各数据流的系统参数
     * @return PullData 返回包裹数据
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private PullData buildPullData(String actionID, ReportScene reportScene, List<ActionParams> actionParams, BizParams bizParams,
            Map<String, List<String>> finalConfigDemisions, Map<String, Object> sysActionParam) {
        PullData newPullData = new PullData();
        // 设置actionID
        newPullData.setActionId(actionID);
        // 设置sceneCode
        newPullData.setSceneCode(reportScene.getCode());
        // 设置拉取数据开始时间
        String startTime = DateTimeUtil.getTodayTimeUseDefaultPattern();

        // 获取当前数据流的参数
        ActionParams findActionParam = new ActionParams();
        for (ActionParams actionParam : actionParams) {
            if (actionID.equals(actionParam.getActionId())) {
                findActionParam = actionParam;
                if (!CollectionUtils.isEmpty(bizParams.getDimension())) {
                    // Only the first ActionParams with this actionId is used. If none matches, an
                    // empty ActionParams is passed on and dimensions are not expanded.
                    bizParams.buildAllDemisons(finalConfigDemisions, actionParam);
                }
                break;
            }
        }
        // 获取当前数据流的recast结构
        Object defaultRecasts = reportScene.getRecast().get(actionID);

        List<JSONObject> defaultObjectList = null;
        // An empty or missing recast for this action leaves defaultObjectList null, so no dataTag
        // is set.
        if (!ObjectUtils.isEmpty(defaultRecasts)) {
            defaultObjectList = JsonUtil.getList(JsonUtil.getJsonString(defaultRecasts), JSONObject.class);
        }
        if (defaultObjectList != null) {
            for (JSONObject recast : defaultObjectList) {
                // 设置具体显示数据信息
                if ("show".equals(recast.get("type"))) {
                    // subField is added only when fewer dimensions are selected than exist in
                    // total.
                    if (!CollectionUtils.isEmpty(bizParams.getDimension()) &&
                            bizParams.getDimension().size() < bizParams.getAllDimension().size()) {
                        // 对dataTag中对应的field添加subField属性
                        List<Map<String, Object>> fields = (List<Map<String, Object>>) recast.get("fields");
                        for (String key : bizParams.getDimension()) {
                            for (Map<String, Object> field : fields) {
                                if (key.equals(field.get("field"))) {
                                    List<String> subField = (List<String>) bizParams.getSupportDimension().get(key);
                                    field.put("subField", subField);
                                }
                            }
                        }
                    }
                    addBusinessTypeInfo(bizParams, recast);
                    newPullData.setDataTag(recast);
                    // Removing from the list being iterated is allowed only because the loop
                    // breaks right after it. Only the first "show" recast becomes the dataTag.
                    defaultObjectList.remove(recast);
                    break;
                }
            }
        }
        // 获取数据拉取引擎数据
        Object pullingData = getPullDataByActionId(actionID, reportScene.getCode(), bizParams, findActionParam, !CollectionUtils.isEmpty((Map) sysActionParam.get(actionID))?(Map) sysActionParam.get(actionID):null, defaultRecasts);
        if (pullingData instanceof ErrorCodeDto) {
            // 特定异常码直接返回至前端
            if ("P.DCC.S001.PS001".equals(((ErrorCodeDto) pullingData).getErrorCode())
                    || "P.DCC.US002.PUS002".equals(((ErrorCodeDto) pullingData).getErrorCode())
                    || "P.DCC.AU001.PAU001".equals(((ErrorCodeDto) pullingData).getErrorCode())) {
                newPullData.setErrorCodeDto((ErrorCodeDto) pullingData);
                return newPullData;
            }
            // Every other engine error is reported, then treated as "no data". The PullData still
            // carries the times and dataTag.
            agileDataEchoService.exceptionSubmit(bizParams.getUserToken(), bizParams.getTenantId(), bizParams.getLocale(),
                    AgileDataEchoUtil.buildSubmitParams(bizParams.getMessageId(), bizParams.getPinpointId(),"ade",
                            "ade", "数据拉取组件(ADE)->执行引擎组件(EE),执行引擎报错",
                            ((ErrorCodeDto) pullingData).getMessage(), "请联系平台人员处理"));
            pullingData = null;
        }
        // 构造数据及元数据
        if (pullingData != null) {
            Object recastData = null;
            Object metadata = null;
            // 若当前数据拉取引擎数据不为空则build拉取引擎数据为recast
            recastData = buildPullingData(bizParams, reportScene.getCode(), pullingData, actionID);
            // 仅当拉取数据的data为非空列表时设置数据及元数据
            if (!ObjectUtils.isEmpty(recastData) && recastData instanceof Map
                    && ((Map) recastData).get("data") instanceof List
                    && CollectionUtil.isNotEmpty((List) ((Map) recastData).get("data"))) {
                newPullData.setData(recastData);
                // 返回中带有meta时直接取用，否则调用执行引擎获取metadata
                if (CollectionUtil.isNotEmpty((Map) ((Map) recastData).get("meta"))) {
                    metadata = ((Map) recastData).get("meta");
                    LOGGER.info("AdeServiceImpl#buildPullData achieve trans meta :{}", JSON.toJSONString(metadata));
                    ((Map) recastData).remove("meta");
                } else {
                    // This holds only the tenant, the action and the data rows.
                    Map<String, Object> params = new HashMap<>(3);
                    params.put("tenantId", bizParams.getTenantId());
                    params.put("actionId", actionID);
                    params.put("data", ((Map) recastData).get("data"));
                    metadata = executeEngineService.getPullData(bizParams.getUserToken(), bizParams.getLocale(),
                            bizParams.getTenantId(), bizParams.getMessageId(), params);
                }
                newPullData.setMetadata(buildSecondaryCalculationMetadata(metadata, bizParams, reportScene.getCode(), actionID));
            }
        }
        // 设置拉取数据结束时间
        String endTime = DateTimeUtil.getTodayTimeUseDefaultPattern();
        // Times are set only on paths that reach this point.
        newPullData.setStartTime(startTime);
        newPullData.setEndTime(endTime);
        return newPullData;
    }

    /**
     * 为具体业务添加对应的业务类型信息
     *
     * @param bizParams 业务参数信息
     * @param recast    recast信息
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void addBusinessTypeInfo(BizParams bizParams, JSONObject recast) {
        JSONArray jsonArray = recast.getJSONArray("fields");
        List<String> bizTypes = null;
        if (!jsonArray.isEmpty()) {
            // Each business type code is queried once. Fields without a businessType are ignored.
            bizTypes = jsonArray.stream().map(js -> ((JSONObject) js).getString("businessType"))
                    .filter(Objects::nonNull).distinct().collect(Collectors.toList());
        }
        if (CollectionUtil.isEmpty(bizTypes)) {
            return;
        }
        Map<String, Object> code2BizTypeMap = themeMapService.metricBusinessByCode(bizParams.getTenantId(), bizParams.getUserToken(), bizParams.getLocale(), bizTypes, bizParams.getSceneAppCode());
        if (CollectionUtil.isEmpty(code2BizTypeMap)) {
            return;
        }
        // 过滤掉值为空的查询结果
        code2BizTypeMap = code2BizTypeMap.entrySet().stream().filter(e -> e.getValue() != null)
                .collect(Collectors.toMap(Map.Entry<String, Object>::getKey, Map.Entry<String, Object>::getValue));
        Map<String, Map<String, Object>> filedName2BizType = new HashMap<>(8);
        for (Object rt : recast.getJSONArray("fields")) {
            JSONObject rtLast = (JSONObject) rt;
            if (rtLast.containsKey("businessType")) {
                String bzType = rtLast.getString("businessType");
                // If a business type is unknown, decimalRule and dataUnit are set to null and the
                // field maps to null.
                rtLast.put(
                        "decimalRule",
                        code2BizTypeMap.containsKey(bzType) ? ((Map) code2BizTypeMap.get(bzType))
                                .get("decimalRule") : null);
                rtLast.put("dataUnit",
                        code2BizTypeMap.containsKey(bzType) ? ((Map) code2BizTypeMap.get(bzType))
                                .get("dataUnit") : null);
                filedName2BizType.put(((JSONObject) rt).getString("field"), ((Map) code2BizTypeMap.get(bzType)));
            }
        }
        LOGGER.error("AdeServiceImpl#addBusinessTypeInfo recast info: {},filedName2BizType info: {} ", JSON.toJSONString(recast), JSON.toJSONString(filedName2BizType));
        bizParams.setFiledName2BizType(filedName2BizType);
    }

    /**
     * 按二次计算的recast(measure/calculate/choose/sort)更新元数据
     *
     * @param metadata  元数据信息
     * @param bizParams 业务参数信息
     * @param senceCode 场景CODE
     * @param actionId  actionId(任务的唯一的标志)
     * @return 元数据
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private Object buildSecondaryCalculationMetadata(Object metadata, BizParams bizParams, String senceCode, String actionId) {
        Map<String, Object> actionRecasts = bizParams.getRecast();
        // The recast key is sceneCode followed directly by actionId. For example, "S1" and "A9"
        // give "S1A9".
        String scAndActionId = senceCode.concat(actionId);
        if (actionRecasts.get(scAndActionId) != null && !CollectionUtils.isEmpty((Collection) actionRecasts.get(scAndActionId))) {
            List<Map<String, Object>> recasts = (List<Map<String, Object>>) actionRecasts.get(scAndActionId);
            Map<String, Object> measure = new HashMap<>(4);
            Map<String, Object> calculate = new HashMap<>(4);
            Map<String, Object> choose = new HashMap<>(4);
            Map<String, Object> sort = new HashMap<>(4);
            // 指标筛选条件中不属于所选维度的字段
            List<String> minusMeasure = new ArrayList<>(4);
            // If several recasts share a name, the last one is kept. For measure, though,
            // minusMeasure collects fields from every measure recast.
            for (Map<String, Object> recast : recasts) {
                if ("measure".equals(recast.get("name"))) {
                    measure = recast;
                    Map<String, Object> condition = (Map<String, Object>) measure.get("condition");
                    if (!CollectionUtils.isEmpty(condition)) {
                        List<String> fields = (List<String>) condition.get("fields");
                        // minusMeasure is filled only when dimensions are selected. With none
                        // selected, the choose step takes the first branch.
                        if (!CollectionUtils.isEmpty(fields) && !CollectionUtils.isEmpty(bizParams.getDimension())) {
                            for (String field : fields) {
                                if (!bizParams.getDimension().contains(field)) {
                                    minusMeasure.add(field);
                                }
                            }
                        }
                    }
                } else if ("calculate".equals(recast.get("name"))) {
                    calculate = recast;
                } else if ("choose".equals(recast.get("name"))) {
                    choose = recast;
                } else if ("sort".equals(recast.get("name"))) {
                    sort = recast;
                }
            }
            if (!CollectionUtils.isEmpty(measure) || !CollectionUtils.isEmpty(calculate) ||
                    !CollectionUtils.isEmpty(choose) || !CollectionUtils.isEmpty(sort)) {
                // Metadata is copied through JSON, and edits to response reach the result only
                // where response is put back into jsonObject. A branch that does not do this
                // leaves metadata unchanged.
                JSONObject jsonObject = JSONObject.parseObject(JsonUtil.getJsonString(metadata));
                MetaDataResponse response = (MetaDataResponse) JsonUtil.getObject(JsonUtil.getJsonString(jsonObject.get("response")), MetaDataResponse.class);
                // 做二次计算会对原来的响应的数据进行修改
                MetaDataResponseData data = response.getData();
                // 获取原始的metadata
                JSONObject orgMeta = themeMapService.getExecutionRule(actionId, bizParams.getTenantId(), Collections.emptySet(), Collections.emptySet(), bizParams.getUserToken(), bizParams.getLocale());
                if (orgMeta == null) {
                    LOGGER.error("agiledata_adt_请求的回参，问题位置：获取场景配置，数据流id:" + actionId
                            + "，问题描述：数据流不存在，发生时间：" + DateTimeUtil.getTodayTimeUseDefaultPattern()
                            + "，错误内容：数据流id:" + actionId
                            + "，可能原因及排错指引：请确认当前是否正在发版，或该场景是否被误删除");
                } else {
                    List<Map<String, Object>> actionMetadatas = (List<Map<String, Object>>) orgMeta.get("actionMetadatas");
                    MetaDataResponseData orgResponseData = new MetaDataResponseData();
                    // If no entry matches, orgResponseData stays an empty object.
                    for (Map<String, Object> actionMetadata : actionMetadatas) {
                        if (actionId.equals(actionMetadata.get("actionId"))) {
                            // The first entry matching this actionId supplies the original field
                            // list.
                            orgResponseData = ((MetaDataResponse) JsonUtil.getObject(JsonUtil.getJsonString(actionMetadata.get("response")), MetaDataResponse.class)).getData();
                            break;
                        }
                    }
                    if (!CollectionUtils.isEmpty(measure)) {
                        // 按指标筛选更新metadata
                        metadata = updateMeasureMetadata(jsonObject, response, data, orgResponseData, measure, metadata, bizParams.getFiledName2BizType());
                    }
                    if (!CollectionUtils.isEmpty(calculate)) {
                        List<CalculateRule> rules = JsonUtil.getList(JsonUtil.getJsonString(calculate.get("rule")), CalculateRule.class);
                        for (CalculateRule rule : rules) {
                            // retain is compared as the string "true".
                            if ("true".equals(rule.getRetain())) {
                                CalculateRule newRule = rule;
                                if (StringUtils.hasLength(newRule.getNewField())) {
                                    Object newFiledObject = buildFieldValue(orgResponseData.getField(), newRule.getNewField());
                                    buildField(data.getField(), newRule, newFiledObject, bizParams.getFiledName2BizType());
                                    jsonObject.put("response", response);
                                    metadata = jsonObject;
                                }
                            }
                        }
                    }
                    if (!CollectionUtils.isEmpty(sort)) {
                        Map<String, Object> condition = (Map<String, Object>) sort.get("condition");
                        List<Statistic> statistics = JsonUtil.getList(JsonUtil.getJsonString(condition.get("statistics")), Statistic.class);
                        for (Statistic statistic : statistics) {
                            if (StringUtils.hasLength(statistic.getTitle())) {
                                // sort引擎 更新metadata 层字段的描述
                                List<MetaDataResponseData> fields = data.getField();
                                for (MetaDataResponseData field : fields) {
                                    // Only the first field whose name matches the new field gets
                                    // the title as its description.
                                    if (statistic.getNewField().equals(field.getData_name())) {
                                        field.setDescription(statistic.getTitle());
                                        break;
                                    }
                                }
                            }
                        }
                        jsonObject.put("response", response);
                        metadata = jsonObject;
                    }
                    if (!CollectionUtils.isEmpty(choose)) {
                        if ("retain".equals(choose.get("type"))) {
                            List<String> sortFields = (List<String>) choose.get("fields");
                            // 若包含lineNumber字段则将其置顶
                            List<String> finalFields = new LinkedList<>();
                            // If every measure condition field is a selected dimension, the
                            // unselected dimensions go first and the chosen fields follow. For
                            // example, allDimension [d1, d2] and fields [d2, m1] give [d1, d2,
                            // m1]. Otherwise only the chosen fields remain, minus the measure
                            // fields outside the dimension.
                            if (CollectionUtils.isEmpty(minusMeasure)) {
                                // 先保留未被选择的维度 再追加选择的字段
                                for (String measureFinal : bizParams.getAllDimension()) {
                                    if (!sortFields.contains(measureFinal)) {
                                        finalFields.add(measureFinal);
                                    }
                                }
                                finalFields.addAll(sortFields);
                            } else {
                                // removeAll changes the fields list held inside the choose recast
                                // itself, not a copy.
                                sortFields.removeAll(minusMeasure);
                                finalFields.addAll(sortFields);
                            }
                            // lineNumber always ends up first when present.
                            if (finalFields.contains("lineNumber")) {
                                finalFields.remove("lineNumber");
                                finalFields.add(0, "lineNumber");
                            }
                            // 追加所选维度的支持字段
                            if (!CollectionUtils.isEmpty(bizParams.getDimension()) && !CollectionUtils.isEmpty(bizParams.getSupportDimension())) {
                                for (String key : bizParams.getDimension()) {
                                    // Support fields may repeat fields already listed. Duplicates
                                    // are removed further down.
                                    finalFields.addAll((Collection<String>) bizParams.getSupportDimension().get(key));
                                }
                            }
                            // 根据fields 筛选出成功筛选出的值对应的metaDataResponseData
                            if (!CollectionUtils.isEmpty(finalFields)) {
                                List<MetaDataResponseData> fields = data.getField();
                                List<MetaDataResponseData> newFields = new ArrayList<>(fields.size());
                                for (String sortField : finalFields) {
                                    for (MetaDataResponseData field : fields) {
                                        if (sortField.equals(field.getData_name())) {
                                            newFields.add(buildMetaDataField(field, bizParams.getFiledName2BizType()));
                                            break;
                                        }
                                    }
                                }
                                // 再从原始metadata中补充字段
                                for (String sortField : finalFields) {
                                    for (MetaDataResponseData field : orgResponseData.getField()) {
                                        if (sortField.equals(field.getData_name())) {
                                            newFields.add(buildMetaDataField(field, bizParams.getFiledName2BizType()));
                                            break;
                                        }
                                    }
                                }
                                // 去重复元数据
                                List<String> keys = new ArrayList<>(newFields.size());
                                List<MetaDataResponseData> finalData = new ArrayList<>(newFields.size());
                                for (MetaDataResponseData oldData : newFields) {
                                    if (!keys.contains(oldData.getData_name())) {
                                        keys.add(oldData.getData_name());
                                    }
                                }
                                // 第二次过滤
                                List<String> hasKeys = new ArrayList<>(newFields.size());
                                // 按finalFields的顺序排序后去掉重复的key
                                newFields = newFields.stream().map(e -> {
                                    int i = finalFields.indexOf(e.getData_name());
                                    return new Tuple2(i, e);
                                }).sorted(Comparator.comparingInt(m -> (int) m._1)).map(l -> (MetaDataResponseData) l._2).collect(Collectors.toList());
                                // Only the first entry of each data_name survives, giving
                                // lineNumber(cur), a(cur), b(org) in the example above. This is
                                // why current metadata wins over original metadata.
                                for (MetaDataResponseData oldData : newFields) {
                                    if (keys.contains(oldData.getData_name()) && !hasKeys.contains(oldData.getData_name())) {
                                        hasKeys.add(oldData.getData_name());
                                        finalData.add(oldData);
                                    }
                                }
                                data.setField(finalData);
                            }
                            jsonObject.put("response", response);
                            metadata = jsonObject;
                        }
                    }
                }
            }
        }
        JSONObject logJson = new JSONObject(4);
        logJson.put("actionId", scAndActionId);
        LogUtils.buildAgileDataEngineLog("buildMetadata", LogUtils.SUCCESS, logJson.toJSONString(),
                JSON.toJSONString(metadata), "");
        // 置空 无需逐级传递
        bizParams.setFiledName2BizType(null);
        return metadata;
    }

    /**
     * 构建metaData 对应的字段
     *
     * @param field            字段
     * @param filedName2BizType 指标名称-->业务类型信息
     * @return 完整的metadataField
     */
    private MetaDataResponseData buildMetaDataField(MetaDataResponseData field, Map<String, Map<String, Object>> filedName2BizType) {
        // "number" is reported as "numeric".
        if ("number".equals(field.getData_type())) {
            field.setData_type("numeric");
        }
        if ("percent".equals(field.getPercent())) {
            Integer decimal = 0;
            // 加一层判断 否则原来没返回的也给返回了
            if (StringUtils.hasLength(field.getDecimal())) {
                // A percent value is shown scaled by 100, so two decimals are dropped. For
                // example, "4" becomes "2". A non-numeric decimal throws NumberFormatException,
                // and an empty one yields "0".
                decimal = Integer.parseInt(field.getDecimal()) - 2;
            }
            field.setDecimal(decimal.toString());
        }
        // 维度和指标都需要增加
        if(Objects.nonNull(filedName2BizType)) {
            // 若是需要添加的对象中包含业务类型信息 则需要对metaDataField 增加decimal/showType 信息
            if (filedName2BizType.containsKey(field.getData_name())) {
                Map<String, Object> stringObjectMap = filedName2BizType.get(field.getData_name());
                if (!ObjectUtils.isEmpty(stringObjectMap)) {
                    // Business type settings override decimal and percent only for the keys they
                    // contain. Otherwise the field's own values are kept.
                    field.setDecimal(
                            stringObjectMap.containsKey("decimal") ? String.valueOf(stringObjectMap.get("decimal")) : field.getDecimal());
                    field.setPercent(
                            stringObjectMap.containsKey("showType") ? String.valueOf(stringObjectMap.get("showType")) : field.getPercent());
                }
            }
        }
        return field;
    }
}
