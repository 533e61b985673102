package com.drarenor.smartdata.agiledataengine.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.app.service.DWServiceContext;
import com.drarenor.athena.smartdata.sdk.DatasourceProxyInitialize;
import com.drarenor.smartdata.agiledataengine.model.BaseEntity;
import com.drarenor.smartdata.agiledataengine.model.BasePage;
import com.drarenor.smartdata.agiledataengine.model.BmdMeta;
import com.drarenor.smartdata.agiledataengine.model.CalculateRule;
import com.drarenor.smartdata.agiledataengine.model.Context;
import com.drarenor.smartdata.agiledataengine.model.MetaDataResponse;
import com.drarenor.smartdata.agiledataengine.model.MetaDataResponseData;
import com.drarenor.smartdata.agiledataengine.model.ReportScene;
import com.drarenor.smartdata.agiledataengine.model.Snapshot;
import com.drarenor.smartdata.agiledataengine.model.Statistic;
import com.drarenor.smartdata.agiledataengine.pojo.BizParams;
import com.drarenor.smartdata.agiledataengine.pojo.DrarenorIamUserRole;
import com.drarenor.smartdata.agiledataengine.pojo.PullData;
import com.drarenor.smartdata.agiledataengine.pojo.Scene;
import com.drarenor.smartdata.agiledataengine.service.AdeService;
import com.drarenor.smartdata.agiledataengine.service.DataSnapshotService;
import com.drarenor.smartdata.agiledataengine.service.DmcService;
import com.drarenor.smartdata.agiledataengine.service.ExecuteEngineService;
import com.drarenor.smartdata.agiledataengine.service.IamService;
import com.drarenor.smartdata.agiledataengine.util.AdeSpecialUtils;
import com.drarenor.smartdata.agiledataengine.util.ChartConvertUtil;
import com.drarenor.smartdata.agiledataengine.util.CollectionUtil;
import com.drarenor.smartdata.agiledataengine.util.DateTimeUtil;
import com.drarenor.smartdata.agiledataengine.util.JsonUtil;
import com.drarenor.smartdata.agiledataengine.util.LogUtils;
import com.drarenor.smartdata.agiledataengine.util.StringUtil;
import com.drarenor.smartdata.agiledataengine.util.TranCovertUtils;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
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
    private ExecuteEngineService executeEngineService;

    @Autowired
    private DataSnapshotService dataSnapshotService;

    @Autowired
    private DmcService dmcService;

    /**
     * Searches the nested field tree by name. The field whose name matches the rule's new field
     * takes its type, title and formatting from the rule, and other fields are searched
     * recursively.
     */
    private void buildField(List<MetaDataResponseData> fields, CalculateRule newRule, Object newFieldObject,
            final Map<String, Map<String, Object>> filedName2BizType) {
        MetaDataResponseData newFieldDate = (MetaDataResponseData) newFieldObject;
        if (!CollectionUtils.isEmpty(fields)) {
            for (MetaDataResponseData field : fields) {
                if (newRule.getNewField().equals(field.getData_name())) {
                    // The value type "number" is stored as data type "numeric"; any other value
                    // type is copied unchanged.
                    if ("number".equals(newRule.getValueType())) {
                        newFieldDate.setData_type("numeric");
                    } else {
                        newFieldDate.setData_type(newRule.getValueType());
                    }
                    // When the rule has no value type, the copied name and description come from
                    // the rule.
                    if (!StringUtils.hasLength(newFieldDate.getData_type())) {
                        newFieldDate.setDescription(newRule.getTitle());
                        newFieldDate.setData_name(newRule.getNewField());
                    }
                    field.buildMetaDataResponseData(newFieldDate);
                    field.setDescription(newRule.getTitle());
                    // Precision is applied only together with a percent setting.
                    if (StringUtils.hasLength(newRule.getPercent())) {
                        field.setPercent(newRule.getPercent());
                        field.setDecimal(newRule.getPrecision());
                    }
                } else {
                    this.buildField(field.getField(), newRule, newFieldObject, filedName2BizType);
                }

                // Business-type overrides are applied to every visited field after the rule. Their
                // "decimal" and "showType" values win over the rule's, and a missing key keeps the
                // current value.
                if (Objects.nonNull(filedName2BizType) && filedName2BizType.containsKey(field.getData_name())) {
                    final Map<String, Object> stringObjectMap = filedName2BizType.get(field.getData_name());
                    field.setDecimal(
                            stringObjectMap.containsKey("decimal") ? String.valueOf(stringObjectMap.get("decimal")) : field.getDecimal());
                    field.setPercent(
                            stringObjectMap.containsKey("showType") ? String.valueOf(stringObjectMap.get("showType")) : field.getPercent());
                }
            }
        }
    }

    private Object updateMeasureMetadata(JSONObject jsonObject,
            MetaDataResponse response,
            MetaDataResponseData data,
            MetaDataResponseData orgResponseData,
            Map<String, Object> measure,
            Object metadata,
            final Map<String, Map<String, Object>> filedName2BizType) {
        // The measure is expected to carry a "condition" map with a "statistics" entry.
        Map<String, Object> condition = (Map<String, Object>) measure.get("condition");
        List<Statistic> statistics = JsonUtil.getList(JsonUtil.getJsonString(condition.get("statistics")),
                Statistic.class);
        // Without statistics the incoming metadata is returned untouched instead of the wrapped
        // response.
        if (CollectionUtils.isEmpty(statistics)) {
            return metadata;
        }
        Map<String, Object> fieldValues = new HashMap(statistics.size());
        // The source metadata is collected from orgResponseData in a separate pass, before any
        // field in data is rewritten. The two listed new fields get no entry.
        for (Statistic statistic : statistics) {
            if (StringUtil.isNotBlank(statistic.getNewField()) && !"nRECEIVABLEDOCAMT_abc".equals(statistic.getNewField())
                    && !"nPAYBACKAMT_abc".equals(statistic.getNewField())) {
                // Only the first statistical field is taken as the source of the copied metadata.
                String oldField = (String) statistic.getStatisticalFields().get(0);
                fieldValues.put(statistic.getNewField(), this.buildFieldValue(orgResponseData.getField(), oldField));
            }
        }
        for (Statistic statistic : statistics) {
            if (StringUtil.isNotBlank(statistic.getNewField())) {
                this.buildField(data.getField(), statistic, fieldValues, filedName2BizType);
            }
        }
        // With statistics present the result is jsonObject carrying the updated response, not the
        // metadata argument.
        jsonObject.put("response", response);
        return jsonObject;
    }

    /**
     * Never returns null. When no field in the list matches, an empty MetaDataResponseData comes
     * back.
     */
    private Object buildFieldValue(List<MetaDataResponseData> fields, String oldField) {
        if (!CollectionUtils.isEmpty(fields)) {
            for (MetaDataResponseData field : fields) {
                if (oldField.equals(field.getData_name())) {
                    return field;
                }
                this.buildFieldValue(field.getField(), oldField);
            }
        }
        return new MetaDataResponseData();
    }

    private void buildField(List<MetaDataResponseData> fields, Statistic statistic, Map<String, Object> fieldValues,
            final Map<String, Map<String, Object>> filedName2BizType) {
        if (!CollectionUtils.isEmpty(fields)) {
            for (MetaDataResponseData field : fields) {
                if (statistic.getNewField().equals(field.getData_name())) {
                    MetaDataResponseData data = (MetaDataResponseData) fieldValues.get(statistic.getNewField());
                    // A source without a data type leaves the field's existing metadata as it is.
                    if (data.getData_type() != null) {
                        field.buildMetaDataResponseData(data);
                    }
                    // Only a non-empty type replaces the data type, and "number" becomes
                    // "numeric".
                    if (StringUtils.hasLength(statistic.getType())) {
                        if ("number".equals(statistic.getType())) {
                            field.setData_type("numeric");
                        } else {
                            field.setData_type(statistic.getType());
                        }
                    }
                    if (StringUtils.hasLength(statistic.getPercent())) {
                        field.setPercent(statistic.getPercent());
                    }
                    field.setDescription(statistic.getTitle());
                } else {
                    this.buildField(field.getField(), statistic, fieldValues, filedName2BizType);
                }

                // Overrides are applied last, so "decimal" and "showType" win over the statistic's
                // settings.
                if (Objects.nonNull(filedName2BizType) && filedName2BizType.containsKey(field.getData_name())) {
                    final Map<String, Object> stringObjectMap = filedName2BizType.get(field.getData_name());
                    field.setDecimal(
                            stringObjectMap.containsKey("decimal") ? String.valueOf(stringObjectMap.get("decimal")) : field.getDecimal());
                    field.setPercent(
                            stringObjectMap.containsKey("showType") ? String.valueOf(stringObjectMap.get("showType")) : field.getPercent());
                }
            }
        }
    }

    /**
     * 按查询逻辑分页拉取数据源的全部数据
     */
    private Object buildDataByQuerySchema(BizParams bizParams, ReportScene reportScene) throws Exception {
        Boolean dataEnd = false;
        JSONArray totalJsonArray = new JSONArray();
        List<BmdMeta> bmdMetaList = new ArrayList(8);
        // convertLogicToSchema fills in defaults on the querySchema map itself, so the page
        // changes made in the loop also show up in bizParams.
        Map<String, Object> queryLogic = this.convertLogicToSchema(bizParams.getQuerySchema());
        while (Boolean.TRUE.equals(!dataEnd)) {
            BasePage basePage = (BasePage) queryLogic.get("page");
            Map<String, Object> bmdData;
            if (StringUtils.hasLength(reportScene.getDataSource())) {
                bmdData = DatasourceProxyInitialize
                        .getData(reportScene.getDataSource(), queryLogic, bizParams.getTenantId(), bizParams.getLocale(), bizParams.getUserToken(),
                                (String) DWServiceContext.getContext().getRequestHeader().get("routerKey"));
            } else {
                bmdData = Collections.EMPTY_MAP;
            }

            // Any response code other than 200 ends the whole pull with null, and the pages
            // already collected are dropped.
            if (200 != Integer.valueOf(String.valueOf(bmdData.get("code")))) {
                return null;
            }
            bmdData = (Map<String, Object>) bmdData.get("data");
            // Column metadata is read from the first successful page only and stored on bizParams;
            // later pages contribute rows only.
            if (CollectionUtils.isEmpty(bmdMetaList)) {
                bmdMetaList = JsonUtil.listMapToListT((List<Map<String, Object>>) bmdData.get("meta"), BmdMeta.class);
                bizParams.setBmdMetaList(bmdMetaList);
            }
            Integer totalSize;
            // A missing total counts as 0, so the loop stops after the first page.
            if (bmdData.get("total") == null) {
                totalSize = Integer.valueOf("0");
            } else {
                totalSize = (Integer) bmdData.get("total");
            }
            totalJsonArray.addAll((Collection<? extends Object>) bmdData.get("data"));
            // Paging stops once the collected rows reach the reported total. For example, a total
            // of 25000 with pageSize 10000 takes three requests (10000, 20000, 25000).
            if (totalJsonArray.size() >= totalSize) {
                dataEnd = true;
            } else {
                // The same BasePage instance is advanced and put back, so the next getData call
                // sends the next page number.
                basePage.setPageNo(basePage.getPageNo() + 1);
                queryLogic.put("page", basePage);
            }
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("data", totalJsonArray);
        return jsonObject;
    }

    /**
     * 通过拉取数据召回逻辑，对原始数据进行重做
     */
    private Object buildPullingData(BizParams bizParams, String senceCode, Object pullingData, String actionId) {
        Map<String, Object> executionRecast = bizParams.getRecast();
        // The lookup key is the scene code followed directly by the actionId, with no separator.
        String scAndActionId = senceCode.concat(actionId);
        if (executionRecast != null
                && executionRecast.keySet().contains(scAndActionId)
                && executionRecast.get(scAndActionId) != null) {
            pullingData = recastPullingData(pullingData, (List<Map<String, Object>>) executionRecast.get(scAndActionId), bizParams, actionId);
        }
        return pullingData;
    }

    /**
     * 通过拉取数据召回逻辑，对原始数据进行重做
     */
    private Object recastPullingData(Object pullingData, List<Map<String, Object>> inputRecasts, BizParams bizParams, String actionId) {
        if (CollectionUtils.isEmpty(inputRecasts)) {
            return pullingData;
        }
        // 判断是否有有除了filter的回参逻辑
        Boolean hasOthers = false;
        // 判断filter逻辑接口数据是否为空
        Boolean filterEmpty = true;
        // 遍历回参逻辑
        for (Map<String, Object> recast : inputRecasts) {
            // 判断是否有除了filter的回参逻辑
            if (!"filter".equals(recast.get("name"))) {
                hasOthers = true;
                // 针对filter的回参逻辑，判断返回数据是否为空
            } else if (recast.get("condition") != null) {
                Map<String, Object> condition = (Map<String, Object>) recast.get("condition");
                if (condition.get("items") != null) {
                    List<Object> items = (List<Object>) condition.get("items");
                    if (CollectionUtil.isEmpty(items)) {
                        // filter回参后api的数据为空
                        filterEmpty = true;
                    } else {
                        // filter回参后api的数据不为空
                        filterEmpty = false;
                    }
                } else {
                    // items为空
                    filterEmpty = true;
                }
            } else {
                // 回参过滤的contion为空
                filterEmpty = true;
            }
        }
        // 回参只有filter逻辑且过滤条件为空时，直接返回原始接口数据
        if (Boolean.TRUE.equals(!hasOthers && filterEmpty)) {
            return pullingData;
        }
        // A non-null pullingData is treated as a Map. Without a "data" entry it is returned as is.
        if (pullingData != null && ((Map<String, Object>) pullingData).get("data") != null) {
            Long startTime = System.currentTimeMillis();
            if (!CollectionUtils.isEmpty(inputRecasts)) {
                Object recastData = executeEngineService
                        .postRunTrans(inputRecasts, pullingData, bizParams.getTenantId(), bizParams.getLocale(),
                                bizParams.getUserToken(), bizParams.getMessageId(), actionId);
                // A null transformation result is passed on as an empty list, so buildPullingData
                // always gets a value.
                Map<String, Object> data = TranCovertUtils.buildPullingData(Optional.ofNullable(recastData).map(rd -> ((Map<String, Object>) rd).get("data"))
                        .orElse(Lists.newArrayListWithCapacity(0)));
                // Entries built from the result's data are merged into the result itself and
                // replace existing keys with the same name.
                if (Objects.nonNull(recastData) && recastData instanceof Map && Objects.nonNull(data)) {
                    ((Map<String, Object>) recastData).putAll(data);
                }
                LogUtils.buildAgileDataEngineRecastLog("postRunTrans", "U.ADE.501.0130",
                        "耗时时间：" + (System.currentTimeMillis() - startTime), JSON.toJSONString(data), "");
                return recastData;
            } else {
                Map<String, Object> data = (Map<String, Object>) pullingData;
                Long endTime = System.currentTimeMillis();
                Long time = endTime - startTime;
                if (data instanceof Map) {
                    if (((Map) data).get("data") instanceof List) {
                        if (((List) ((Map) data).get("data")).size() > 50) {
                            LOGGER.error("agiledata_ade_请求的回参耗时{}毫秒，回参为:{}", time, "total:" + ((List) ((Map) data).get("data")).size());
                        } else {
                            LOGGER.error("agiledata_ade_请求的回参耗时{}毫秒，回参为:{}", time, JsonUtil.getJsonString(data));
                        }
                    }

                }
                return data;
            }
        }
        return pullingData;
    }

    /**
     * 将组装query的查询逻辑语法
     */
    private Map<String, Object> convertLogicToSchema(Map<String, Object> queryLogic) {
        // Without a "page" entry the default page is used. A page size that is null or 0 becomes
        // 10000 rows per request.
        BasePage basePage = BasePage.createDefaultPage();
        if (queryLogic.containsKey("page")) {
            basePage = (BasePage) JsonUtil.getObject(JsonUtil.getJsonString(queryLogic.get("page")), BasePage.class);
        }
        if (basePage.getPageSize() == null || basePage.getPageSize() == 0) {
            basePage.setPageSize(10000);
        }
        queryLogic.put("page", basePage);
        // "params" is always present afterwards, as an empty array if it was missing.
        if (!queryLogic.containsKey("params")) {
            queryLogic.put("params", new JSONArray());
        }
        return queryLogic;
    }

    private List<DrarenorIamUserRole> getUser(Context context, BizParams bizParams) {
        List<DrarenorIamUserRole> userInRoleList = new ArrayList<>(4);
        Map<String, Object> params = new HashMap<>(4);
        String logRoleId = "";
        if (context.getScene() != null
                && context.getScene().getWho() != null) {
            for (BaseEntity function : context.getScene().getWho()) {
                if ("function".equals(function.getType())) {
                    String roleId = (String) function.getValue();
                    logRoleId = roleId + ",";
                    params.put("roleId", roleId);
                    // Only the first page is requested for each role, capped at 9999 users.
                    params.put("pageNum", 1);
                    params.put("pageSize", 9999);
                    try {
                        userInRoleList.addAll(iamService
                                .getUserInRoleList(bizParams.getUserToken(), bizParams.getLocale(), bizParams.getTenantId(), params));
                    } catch (Exception e) {
                        LOGGER.error("通过租户角色获取用户列表失败，错误信息：{}", e.getMessage());
                    }
                } else if ("user".equals(function.getType())) {
                    // "user" entries already hold the users themselves and need no lookup.
                    userInRoleList.addAll(JsonUtil.getList(JsonUtil.getJsonString(function.getValue()), DrarenorIamUserRole.class));
                }
            }
        }
        if (CollectionUtils.isEmpty(userInRoleList)) {
            LOGGER.error("通过租户角色获取用户列表失败，roleId=" + logRoleId + "租户ID：" + bizParams.getTenantId());
        }
        return userInRoleList;
    }

    @Override
    public Snapshot buildContextBySnapshot(Context context, ReportScene reportScene, String snapshotId) {
        BizParams bizParams = context.getBizParams();
        List<DrarenorIamUserRole> userInRoleList = this.getUser(context, bizParams);
        Scene scene = context.getScene();
        // Without users the caller gets an empty Snapshot with no id and no context.
        if (CollectionUtils.isEmpty(userInRoleList)) {
            return new Snapshot();
        }
        // The who-part of the scene is resolved against the users found before the snapshot is
        // built.
        scene.processingWho(scene, userInRoleList);
        Snapshot snapshot = new Snapshot();
        if (!StringUtils.hasLength(snapshotId)) {
            // A generated id depends on the tenant, the ruleId (empty when null) and only the
            // first eoc map, or null when there are none.
            snapshotId = snapshot.setSnapshotId(bizParams.getTenantId(),
                    bizParams.getRuleId() == null ? "" : bizParams.getRuleId(),
                    CollectionUtils.isEmpty(context.getBizParams().getEocMaps()) ? null : (Map) context.getBizParams().getEocMaps().get(0));
        }
        // The id is set on the snapshot whether it was passed in or generated.
        snapshot.setSnapshotId(snapshotId);
        List<PullData> pullDatas = context.getPullData();
        // At least one pull data entry is required, and only the first one's actionId is used.
        PullData pullData = pullDatas.get(0);
        String actionId = pullData.getActionId();
        // The period expression is applied before the blank check, so it runs even when the
        // actionId is blank.
        scene.processingWhat(scene, "periodExpress", actionId);
        // A blank actionId is reported through the context code, and the original pull data stays
        // in place.
        if (StringUtil.isBlank(actionId)) {
            context.setCode("empty_actionId");
            snapshot.setContext(context);
            return snapshot;
        }
        Map<String, Object> sysActionParam = new HashMap(4);
        // When there are no system parameters, an empty map is passed on instead of null.
        if (context.getSysParam() != null) {
            sysActionParam = context.getSysParam();
        }
        List<PullData> newPullDatas = this.buildDataByActionId(actionId, bizParams, sysActionParam, reportScene);
        context.setPullData(newPullDatas);
        snapshot.setContext(context);
        return snapshot;
    }

    @Override
    public String saveDataSnapshot(String tenantId, String locale, String userToken, Snapshot snapshot) {
        return dataSnapshotService.saveDataSnapshot(tenantId, locale, userToken, snapshot);
    }

    @Override
    public Snapshot buildContextBySpecial(Context context, ReportScene reportScene, String snapshotId) {
        BizParams bizParams = context.getBizParams();
        Snapshot snapshot = new Snapshot();
        if (!StringUtils.hasLength(snapshotId)) {
            snapshotId = snapshot.setSnapshotId(bizParams.getTenantId(),
                    bizParams.getRuleId() == null ? "" : bizParams.getRuleId(),
                    CollectionUtils.isEmpty(context.getBizParams().getEocMaps()) ? null : (Map) context.getBizParams().getEocMaps().get(0));
        }
        snapshot.setSnapshotId(snapshotId);
        List<PullData> pullDataList = context.getPullData();
        List<PullData> newPullDataList = new ArrayList(4);
        PullData pullData = pullDataList.get(0);
        String actionId = pullData.getActionId();
        // Only the recast definition stored under this actionId is used, and only its first
        // element.
        if (!CollectionUtils.isEmpty(bizParams.getRecastDefine()) && bizParams.getRecastDefine().get(actionId) != null) {
            PullData newPullData = new PullData();
            List<Map<String, Object>> recastDefine = (List<Map<String, Object>>) bizParams.getRecastDefine().get(actionId);
            if (!CollectionUtils.isEmpty(recastDefine)) {
                String startTime = DateTimeUtil.getTodayTimeUseDefaultPattern();
                Map<String, Object> dataMap = recastDefine.get(0);
                ArrayList<JSONObject> data = (ArrayList<JSONObject>) JsonUtil.getList(JsonUtil.getJsonString(dataMap.get("data")), JSONObject.class);
                AdeSpecialUtils.handleExcelShowDefine(dataMap, actionId, bizParams);
                // With no rows, no pull data entry is added for this action.
                if (!ObjectUtils.isEmpty(data)) {
                    Map<String, Object> newData = new HashMap(1);
                    newData.put("data", data);
                    Object dataTag = dataMap.get("dataTag");
                    Map<String, Object> dataTagParam = AdeSpecialUtils.buildDataTagParamByAnalysis(dataTag);
                    // The generated metadata is built from the first row only.
                    Object newMetadata = AdeSpecialUtils.buildGptMetadata(actionId, dataTagParam, (data.isEmpty() ? null : data.get(0)));
                    newPullData.setMetadata(newMetadata);
                    newPullData.setDataTag(dataTagParam);
                    newPullData.setData(newData);
                    newPullData.setActionId(actionId);
                    newPullData.setStartTime(startTime);
                    newPullData.setEndTime(DateTimeUtil.getTodayTimeUseDefaultPattern());
                    newPullDataList.add(newPullData);
                }
            }
        }
        context.setPullData(newPullDataList);
        // Marks the request type before the chart conversion below reads the context.
        context.getBizParams().setRequestType("metricInstant");
        snapshot.setContext(context);

        // The conversion expects the entry added above; with an empty list get(0) throws
        // IndexOutOfBoundsException.
        ChartConvertUtil.handleChartConvert(dmcService, context, bizParams, newPullDataList.get(0), snapshot);

        return snapshot;
    }
}
