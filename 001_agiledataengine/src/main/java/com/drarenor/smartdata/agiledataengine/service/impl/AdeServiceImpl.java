package com.drarenor.smartdata.agiledataengine.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.app.common.DWApplicationPropertiesUtils;
import com.drarenor.smartdata.agiledataengine.model.ActionParams;
import com.drarenor.smartdata.agiledataengine.model.BmdMeta;
import com.drarenor.smartdata.agiledataengine.model.Context;
import com.drarenor.smartdata.agiledataengine.model.MetaDataResponse;
import com.drarenor.smartdata.agiledataengine.model.MetaDataResponseData;
import com.drarenor.smartdata.agiledataengine.model.ReportScene;
import com.drarenor.smartdata.agiledataengine.model.Snapshot;
import com.drarenor.smartdata.agiledataengine.model.StructureModel;
import com.drarenor.smartdata.agiledataengine.pojo.BizParams;
import com.drarenor.smartdata.agiledataengine.pojo.PullData;
import com.drarenor.smartdata.agiledataengine.pojo.Scene;
import com.drarenor.smartdata.agiledataengine.provider.ISolutionStepExecuteProvider;
import com.drarenor.smartdata.agiledataengine.repository.dao.IDynamicDao;
import com.drarenor.smartdata.agiledataengine.service.AdeService;
import com.drarenor.smartdata.agiledataengine.service.AgileDataEchoService;
import com.drarenor.smartdata.agiledataengine.service.DataSnapshotService;
import com.drarenor.smartdata.agiledataengine.service.DmcService;
import com.drarenor.smartdata.agiledataengine.service.EdgeDataService;
import com.drarenor.smartdata.agiledataengine.service.EocService;
import com.drarenor.smartdata.agiledataengine.service.ExecuteEngineService;
import com.drarenor.smartdata.agiledataengine.service.IamService;
import com.drarenor.smartdata.agiledataengine.service.RecastService;
import com.drarenor.smartdata.agiledataengine.service.ThemeMapService;
import com.drarenor.smartdata.agiledataengine.service.attribution.IAttributeInquirer;
import com.drarenor.smartdata.agiledataengine.util.AgileDataEchoUtil;
import com.drarenor.smartdata.agiledataengine.util.ChartConvertUtil;
import com.drarenor.smartdata.agiledataengine.util.CollectionUtil;
import com.drarenor.smartdata.agiledataengine.util.DateTimeUtil;
import com.drarenor.smartdata.agiledataengine.util.JsonUtil;
import com.drarenor.smartdata.agiledataengine.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.beanutils.BeanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Slf4j
@Service("adeService")
public class AdeServiceImpl implements AdeService {

    @Autowired
    private IamService iamService;

    @Autowired
    private ExecuteEngineService executeEngineService;

    @Autowired
    private DataSnapshotService dataSnapshotService;

    @Autowired
    private ThemeMapService themeMapService;

    @Autowired
    private RecastService recastService;

    @Autowired
    private EocService eocService;

    @Autowired
    private AgileDataEchoService agileDataEchoService;

    @Autowired
    private EdgeDataService edgeDataService;

    @Autowired
    private DmcService dmcService;

    @Autowired
    private ISolutionStepExecuteProvider solutionStepExecuteProvider;

    @Autowired
    private IAttributeInquirer iAttributeInquirer;

    @Autowired
    private IDynamicDao dynamicMapper;

    private static final boolean SCENE_FN_SWITCH = Boolean.parseBoolean(
            DWApplicationPropertiesUtils.getProperty("application", "scene.fn.switch"));

    private static final Logger LOGGER = LoggerFactory.getLogger(AdeServiceImpl.class);

    private static final String INTERCEPT_SIZE = DWApplicationPropertiesUtils.getProperty("application", "interceptSize");

    private static final String RATE_NAME = "rate123";

    /**
     * 转换MAP
     */
    private static final Map<String, String> TRANS_MAP = new HashMap(2);

    static {
        TRANS_MAP.put("eocCompanyId", "eoc_company_id");
        TRANS_MAP.put("eocSiteId", "eoc_site_id");
        TRANS_MAP.put("number", "numeric");
        TRANS_MAP.put("none", "");
        TRANS_MAP.put("alias", "field");
    }

    /**
     * 执行即时 资料更新。
     */
    @Override
    public Snapshot buildContextByInstant(Context context,ReportScene reportScene, String snapshotId) {
        BizParams bizParams = context.getBizParams();
        permissionCheck(bizParams);
        Scene scene = context.getScene();
        Snapshot snapshot = new Snapshot();
        if (!StringUtils.hasLength(snapshotId)) {//快照id为空
            // The generated id is built from the tenant, the ruleId (empty when null) and the
            // first eoc map (null when there is none).
            snapshotId = snapshot.setSnapshotId(bizParams.getTenantId(), bizParams.getRuleId() == null ? "" : bizParams.getRuleId(), CollectionUtils.isEmpty(context.getBizParams().getEocMaps()) ? null : context.getBizParams().getEocMaps().get(0));
        }
        // Runs for both a passed-in id and a generated one.
        snapshot.setSnapshotId(snapshotId);
        List<PullData> pullDatas = context.getPullData();
        List<PullData> newPullDatas = new ArrayList<>(4);
        // The context must carry at least one PullData; an empty list throws here.
        PullData pullData = pullDatas.get(0);
        String actionId = pullData.getActionId();
        scene.processingWhat(scene, "realTimeQuery", actionId);
        Map<String, Object> sysActionParam = new HashMap<>(4);
        // Falls back to an empty map, so downstream code never receives a null sysParam.
        if (context.getSysParam()!= null) {
            sysActionParam = context.getSysParam();
        }
        // A querySchema request skips the actionId, multi-source, product line and scene
        // permission checks below. Only permissionCheck above applies to it.
        if (!CollectionUtil.isEmpty(bizParams.getQuerySchema())) {
            PullData newPullData = getBmdData(bizParams, reportScene);
            if(newPullData == null){
                context.setCode("bmd_service_error");
                snapshot.setContext(context);
                return snapshot;
            }
            newPullDatas.add(newPullData);
        } else {
            if (StringUtil.isBlank(actionId)) {
                context.setCode("empty_actionId");
                snapshot.setContext(context);
                return snapshot;
            }
            if ((bizParams.isMultiDataSource()) && CollectionUtil.isEmpty(bizParams.getEocMaps())) {
                context.setCode("user_permissions_beyond");
                snapshot.setContext(context);
                return snapshot;
            }

            // 获取本次场景执行的数据源
            Boolean isDcpDS = Optional.ofNullable(context.getSysParam())
                    .map(e -> e.get(actionId))
                    .map(m -> ((Map<?, ?>) m).get("dataSource"))
                    .map(str -> "dcp".equalsIgnoreCase((String) str))
                    .orElse(Boolean.TRUE);
            // 如果是dcp场景，且没有产品线，直接返回
            if (isDcpDS && CollectionUtils.isEmpty(bizParams.getProductLineInfo())) {
                // Reached for dcp data sources, which is also the default when sysParam has no
                // entry for the action or no dataSource key. So a missing config still requires a
                // product line.
                if (CollectionUtils.isEmpty(bizParams.getMissingProductLineInfos())) {
                    context.setCode("user_product_ground_beyond");
                } else {
                    context.setCode(String.format("user_product_beyond", String.join("/", bizParams.getMissingProductLineInfos())));
                }
                snapshot.setContext(context);
                return snapshot;
            }

            //非超级管理员且无场景权限
            if (!bizParams.isSuperAdmin() && !bizParams.isHasAuthorized() && SCENE_FN_SWITCH) {
                context.setCode("user_scene_permission_error");
                context.setPatternArguments(bizParams.getPatternArguments());
                snapshot.setContext(context);
                return snapshot;
            }

            newPullDatas = buildDataByActionId(actionId, bizParams, sysActionParam, reportScene);
            // Only the first entry's error code is inspected; errors on later entries do not stop
            // the flow.
            if (!CollectionUtils.isEmpty(newPullDatas) && newPullDatas.get(0).getErrorCodeDto() != null){
                return buildErrorSnapshot(context, snapshot, newPullDatas);
            }
        }
        context.setPullData(newPullDatas);
        snapshot.setContext(context);
        // A sync-instant request returns raw pull data. Other request types convert the first pull
        // data into a chart, which needs at least one show type on reportScene.
        if (!"sync-instant".equalsIgnoreCase(bizParams.getRequestType())) {
            PullData pullData1 = newPullDatas.get(0);
            bizParams.setMethod(StructureModel.DATAFLOW.getModel());
            bizParams.setShowDefine(reportScene.getShowType().get(0));
            ChartConvertUtil.handleChartConvert(dmcService, context, bizParams, pullData1, snapshot);
        }
        return snapshot;
    }

    /**
     * 根据querySchema获取业务中台数据并组装元数据
     */
    private PullData getBmdData(BizParams bizParams, ReportScene reportScene) {
        PullData newPullData = new PullData();
        String startTime = DateTimeUtil.getTodayTimeUseDefaultPattern();
        Object pullingData;
        try {
            // Any failure from the querySchema call is logged and turned into null. The caller
            // then reports bmd_service_error.
            pullingData = buildDataByQuerySchema(bizParams, reportScene);
        } catch (Exception e) {
            LOGGER.error("获取业务中台数据失败，失败原因：{}", e.getMessage());
            pullingData = null;
        }
        if(pullingData == null){
            return null;
        }
        Map<String, Object> params = new HashMap<>(3);
        params.put("tenantId", bizParams.getTenantId());
        // No data flow is involved on this path, so actionId is empty and the rows come from the
        // querySchema result.
        params.put("actionId", "");
        // The querySchema result must be a Map; only its "data" entry is sent for metadata.
        params.put("data", ((Map) pullingData).get("data"));
        Object metadata = executeEngineService.getPullData(bizParams.getUserToken(), bizParams.getLocale(), bizParams.getTenantId(), bizParams.getMessageId(), params);
        newPullData.setMetadata(buildBmdMetadata(metadata, bizParams.getBmdMetaList()));
        newPullData.setData(pullingData);
        newPullData.setModelId((String) bizParams.getQuerySchema().get("modelId"));
        newPullData.setStartTime(startTime);
        newPullData.setEndTime(DateTimeUtil.getTodayTimeUseDefaultPattern());
        return newPullData;
    }

    /**
     * 根据配置重组元数据信息
     */
    private Object buildBmdMetadata(Object metadata, List<BmdMeta> bmdMetaList) {
        // Without a column config, the engine metadata is returned unchanged.
        if (CollectionUtils.isEmpty(bmdMetaList)) {
            return metadata;
        }
        JSONObject jsonObject = JSONObject.parseObject(JsonUtil.getJsonString(metadata));
        MetaDataResponse response = (MetaDataResponse) JsonUtil.getObject(JsonUtil.getJsonString(jsonObject.get("response")), MetaDataResponse.class);
        MetaDataResponseData data = response.getData();
        List<MetaDataResponseData> fields = data.getField();
        for (MetaDataResponseData field : fields) {
            for (BmdMeta bmdMeta : bmdMetaList) {
                // Only the first BmdMeta whose columnName matches wins; every break leaves the
                // inner loop. Codes "0" and "1" map to string and date, and "2" or "3" map to
                // numeric with a thousand separator and 2 decimals. Any other code keeps the
                // original type, but the description and the disabled sort and filter still apply.
                if (field.getData_name().equals(bmdMeta.getColumnName())) {
                    field.setDescription(bmdMeta.getColumnComment());
                    field.setCan_sort(false);
                    field.setCan_filter(false);
                    if ("0".equals(bmdMeta.getColumnDataType())) {
                        //string
                        field.setData_type("string");
                        break;
                    }
                    if ("1".equals(bmdMeta.getColumnDataType())) {
                        //date
                        field.setData_type("date");
                        break;
                    }
                    if ("2".equals(bmdMeta.getColumnDataType()) || "3".equals(bmdMeta.getColumnDataType())) {
                        //number
                        field.setData_type("numeric");
                        field.setPercent("thousand");
                        field.setDecimal("2");
                        break;
                    }
                    break;
                }
            }
        }
        // The edited response replaces the original "response" entry; the other top-level keys are
        // kept.
        jsonObject.put("response", response);
        return jsonObject;
    }

    /**
     * 组装规则
     */
    private List<Map<String, Object>> buildAileRule(String applyToField, String type) {
        // Builds [{type, rules:[{applyToField}]}], a single rule applied to a single field.
        List<Map<String, Object>> agileRule = new ArrayList<>(1);
        Map<String, Object> rule = new HashMap<>(1);
        rule.put("type", type);
        List<Map<String, Object>> rules = new ArrayList<>();
        Map<String, Object> rule1 = new HashMap<>(1);
        rule1.put("applyToField", applyToField);
        rules.add(rule1);
        rule.put("rules", rules);
        agileRule.add(rule);
        return agileRule;
    }


    /**
     * 将字段类型设为日期时间
     */
    private void buildFieldToDate(MetaDataResponseData field) {
        field.setData_type("datetime");
    }

    /**
     * 处理number和percent的问题
     */
    private void buildFieldToNumeric(MetaDataResponseData field, Map<String, Object> data1) {
        field.setData_type("numeric");
        String value = (String) data1.get(field.getData_name());
        if (value.indexOf("%") > -1) {
            field.setPercent("percent");
            field.setDecimal(String.valueOf(value.split("\\.")[1].length()));
        } else if (value.indexOf(".") > -1) {
            field.setPercent("thousand");
            field.setDecimal(String.valueOf(value.split("\\.")[1].length()));
        }
    }

    /**
     * 处理默认字段信息
     */
    private void buildDefaultField(List<MetaDataResponseData> fields) {
        for (MetaDataResponseData field : fields) {
            // The description defaults to the raw data name.
            field.setDescription(field.getData_name());
        }

    }

    /**
     * 根据数据流id拉取数据
     */
    private List<PullData> buildDataByActionId(String actionId, BizParams bizParams, Map<String, Object> sysActionParam, ReportScene reportScene) {
        // actionId may be a comma-separated list; the params for all ids are fetched in one call.
        List<ActionParams> actionParams = themeMapService.getActionParamsByActionIds(bizParams.getTenantId(), bizParams.getUserToken(), bizParams.getLocale(), Arrays.asList(actionId.split(",")));
        // A missing data flow is only logged and reported; pulling still continues with an empty
        // param list.
        if (CollectionUtils.isEmpty(actionParams)) {
            LOGGER.error("agiledata_adt_" + "请求的回参，" + "问题位置：获取场景配置，" + "数据流id:" + actionId + "，问题描述：数据流不存在，" + "发生时间：" + DateTimeUtil.getTodayTimeUseDefaultPattern() + "，" + "错误内容：数据流id:" + actionId + "，" + "可能原因及排错指引：请确认当前是否正在发版，或该场景是否被误删除");
            agileDataEchoService.exceptionSubmit(bizParams.getUserToken(), bizParams.getTenantId(), bizParams.getLocale(), AgileDataEchoUtil.buildSubmitParams(bizParams.getMessageId(), bizParams.getPinpointId(), "ade", "ade", "数据拉取组件(ADE)->知识图谱组件(KM),数据流不存在", "数据流id:" + actionId, "请确认当前是否正在发版，或该场景是否被误删除"));
        }

        List<String> foreachActionId = new ArrayList<>();
        if (actionId.contains(",")) {
            String[] actionIds = actionId.split(",");
            foreachActionId = CollectionUtils.arrayToList(actionIds);
            foreachActionId = Collections.synchronizedList(foreachActionId);
        } else {
            foreachActionId.add(actionId);
        }
        Map<String, List<String>> configDemisions = new HashMap<>(4);
        if (!CollectionUtils.isEmpty(bizParams.getDimension())) {
            // Assist dimensions are looked up only when the request names dimensions; otherwise an
            // empty map is passed on.
            configDemisions = themeMapService.queryAssistDimension(bizParams.getTenantId(), bizParams.getUserToken(), bizParams.getLocale(), bizParams.getAppCode(), bizParams.getDimension());
        }
        if ("sync-instant".equalsIgnoreCase(bizParams.getRequestType())) {
            List<PullData> finalNewPullDatas = new CopyOnWriteArrayList<>();
            Map<String, List<String>> finalConfigDemisions = configDemisions;
            // Each id is pulled in parallel into a CopyOnWriteArrayList so concurrent adds need no
            // lock. Each task gets its own clone of bizParams, so parallel buildPullData calls
            // never share one instance. A failing id is logged and dropped, so the result can be
            // shorter than the id list, and its order does not follow the ids.
            foreachActionId.parallelStream().forEach(actionID -> {
                try {
                    finalNewPullDatas.add(buildPullData(actionID, reportScene, actionParams, (BizParams) BeanUtils.cloneBean(bizParams), finalConfigDemisions, sysActionParam));
                } catch (Exception e) {
                    LOGGER.error("AdeServiceImpl#buildDataByActionId build bizparam error");
                }
            });
            return finalNewPullDatas;
        } else {
            List<PullData> newPullDatas = new ArrayList<>(foreachActionId.size());
            for (String actionID : foreachActionId) {
                // The sequential path passes the same bizParams to every id, and any exception
                // propagates to the caller instead of being dropped.
                newPullDatas.add(buildPullData(actionID, reportScene, actionParams, bizParams, configDemisions, sysActionParam));
            }
            return newPullDatas;
        }
    }

}
