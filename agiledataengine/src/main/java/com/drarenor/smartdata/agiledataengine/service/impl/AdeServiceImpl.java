/*
 * Builds the Context and Snapshot that carry pulled data, metadata and data tags for report
 * scenes, metrics, datasets and attribution drill-downs. buildContextByInstant,
 * buildMetricContext, buildDataSetContext and buildAttributionDimensionResponse first run
 * permissionCheck. It fills the shared BizParams with roles, company maps, product lines and the
 * super-admin and authorization flags that their later checks read. A failed check sets a code on
 * the context and returns early. Scene data goes through buildDataByActionId, buildPullData and
 * getPullDataByActionId to the execute engine and may be recast, while metric and dataset data
 * goes through queryTransDataByMetric and buildMetaData.
 */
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
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.drarenor.smartdata.agiledataengine.model.CalculateRule;
import com.drarenor.smartdata.agiledataengine.model.ErrorCodeDto;
import com.drarenor.smartdata.agiledataengine.model.Statistic;
import com.drarenor.smartdata.agiledataengine.util.LogUtils;
import io.vavr.Tuple2;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.Objects;
import java.util.stream.Collectors;
import org.springframework.util.ObjectUtils;
import com.drarenor.app.service.DWServiceContext;
import com.drarenor.athena.smartdata.sdk.DatasourceProxyInitialize;
import com.drarenor.smartdata.agiledataengine.model.BaseEntity;
import com.drarenor.smartdata.agiledataengine.model.BasePage;
import com.drarenor.smartdata.agiledataengine.pojo.DrarenorIamUserRole;
import com.drarenor.smartdata.agiledataengine.util.AdeSpecialUtils;
import com.drarenor.smartdata.agiledataengine.util.TranCovertUtils;
import com.google.common.collect.Lists;
import com.drarenor.smartdata.agiledataengine.pojo.DrarenorEocCompanyInfo;
import com.drarenor.smartdata.agiledataengine.pojo.DrarenorEocUserInfo;
import com.google.common.collect.Maps;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;
import org.apache.commons.collections.MapUtils;
import com.drarenor.smartdata.agiledataengine.metric.model.KMMetricData;
import com.drarenor.smartdata.agiledataengine.metric.model.MetricDebugInfo;
import com.drarenor.smartdata.agiledataengine.metric.model.SolutionStepItem;
import com.drarenor.smartdata.agiledataengine.util.ColumnPermissionValidatorUtil;
import com.drarenor.smartdata.agiledataengine.metric.model.ColDataPermissionField;
import com.drarenor.smartdata.agiledataengine.metric.model.FilterItem;
import com.drarenor.smartdata.agiledataengine.metric.model.SelectItem;
import com.drarenor.smartdata.agiledataengine.model.ExcelPullingResonseModel;
import java.util.LinkedHashMap;
import com.drarenor.smartdata.agiledataengine.constant.CommonConstant;
import com.drarenor.smartdata.agiledataengine.metric.model.DataObject;
import com.drarenor.smartdata.agiledataengine.metric.model.DatasetListItem;
import com.drarenor.smartdata.agiledataengine.metric.model.MetadataItem;
import com.drarenor.smartdata.agiledataengine.metric.model.SortItem;
import com.drarenor.smartdata.agiledataengine.model.AttributionDimensionResponse;
import com.drarenor.smartdata.agiledataengine.model.BusinessTypeEnum;
import com.drarenor.smartdata.agiledataengine.model.DimensionSolutionStep;
import com.drarenor.smartdata.agiledataengine.model.DimensionSolutionStepResponse;
import com.drarenor.smartdata.agiledataengine.pojo.bo.AttributionDataBo;
import com.drarenor.smartdata.agiledataengine.dto.AttributeInquirerDto;
import com.drarenor.smartdata.agiledataengine.metric.model.DataSetItem;
import com.drarenor.smartdata.agiledataengine.exception.BusinessException;
import com.drarenor.smartdata.agiledataengine.metric.model.AliasGrain;
import com.drarenor.smartdata.agiledataengine.metric.model.TimeGrain;
import java.util.Iterator;
import java.util.Set;
import org.apache.logging.log4j.util.Strings;
import org.springframework.util.StopWatch;

/**
 * Spring service registered as "adeService". Its only fields are injected collaborators and static
 * configuration, so all request state lives in the Context and BizParams passed in. The Lombok log
 * and LOGGER both write to this class's logger.
 */
@Slf4j
@Service("adeService")
public class AdeServiceImpl implements AdeService {

    /**
     * IAM lookups: roles in permissionCheck, users by role in getUser, and row permissions in
     * buildPermissionsParam; it is also handed to the column permission validators.
     */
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

    /**
     * Supplies the edge DB info that decides multiDataSource in permissionCheck and the product
     * lines in fillProductLineInfo.
     */
    @Autowired
    private EdgeDataService edgeDataService;

    /**
     * Passed to ChartConvertUtil for chart conversion; this class never calls it directly.
     */
    @Autowired
    private DmcService dmcService;

    /**
     * Runs solution steps for metrics and datasets; queryTransDataByMetric calls post for normal
     * queries and postExport for downloads.
     */
    @Autowired
    private ISolutionStepExecuteProvider solutionStepExecuteProvider;

    /**
     * Fetches forward and reverse attribution data in queryTransDataByAnalysis.
     */
    @Autowired
    private IAttributeInquirer iAttributeInquirer;

    /**
     * Runs the SELECT assembled in converDynamicTime and returns the map that
     * Context.buildSolustionStepDataTime then writes back into the steps.
     */
    @Autowired
    private IDynamicDao dynamicMapper;

    /**
     * Read once when the class loads. Boolean.parseBoolean gives false for a missing value or any
     * value other than "true". False turns off the scene, metric and dataset authorization checks,
     * the scene permission query in permissionCheck, and the row-permission lookups in
     * buildPermissionsParam.
     */
    private static final boolean SCENE_FN_SWITCH = Boolean.parseBoolean(
            DWApplicationPropertiesUtils.getProperty("application", "scene.fn.switch"));

    private static final Logger LOGGER = LoggerFactory.getLogger(AdeServiceImpl.class);

    private static final String INTERCEPT_SIZE = DWApplicationPropertiesUtils.getProperty("application", "interceptSize");

    private static final String RATE_NAME = "rate123";

    /**
     * Static, so it serializes recast and param map updates across every request. This includes
     * the parallel per-action pulls of a sync-instant request, which may reach the same maps
     * through their cloned BizParams.
     */
    private static final Object RECAST_LOCK = new Object();

    /**
     * 转换MAP
     */
    private static final Map<String, String> TRANS_MAP = new HashMap<>(2);

    static {
        // getOrDefault lookups on this map rename a key or value and leave unknown ones untouched.
        // Screen company keys become column names (eocCompanyId to eoc_company_id), data type
        // "number" becomes "numeric", show type "none" becomes an empty string, and data-tag key
        // "alias" becomes "field".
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
        // Runs permissionCheck, then fetches either the querySchema data or the action's pull
        // data, stopping at the first failed check with a code on the context. Unless the request
        // type is "sync-instant", it finishes with chart conversion on the first pull data entry.
        BizParams bizParams = context.getBizParams();
        // Must run first. It throws BusinessException when the checks do not finish within 12
        // seconds. It also sets superAdmin, hasAuthorized, eocMaps, multiDataSource,
        // productLineInfo and missingProductLineInfos, which the checks below read.
        permissionCheck(bizParams);
        Scene scene = context.getScene();
        Snapshot snapshot = new Snapshot();
        if (!StringUtils.hasLength(snapshotId)) {//快照id为空
            // setSnapshotId builds an id from the tenant, the ruleId (empty string when null) and
            // the first company map (null when there are none), and returns it. The id is stored
            // again below, so a caller-supplied id and a generated one take the same path.
            snapshotId = snapshot.setSnapshotId(bizParams.getTenantId(), bizParams.getRuleId() == null ? "" : bizParams.getRuleId(), CollectionUtils.isEmpty(context.getBizParams().getEocMaps()) ? null : context.getBizParams().getEocMaps().get(0));
        }
        snapshot.setSnapshotId(snapshotId);
        List<PullData> pullDatas = context.getPullData();
        List<PullData> newPullDatas = new ArrayList<>(4);
        // The context must hold at least one PullData. Only the first entry's actionId is used,
        // and it may hold several ids joined by commas, which buildDataByActionId splits.
        PullData pullData = pullDatas.get(0);
        String actionId = pullData.getActionId();
        // Called before any validation, so the scene records the action even when a later check
        // returns early.
        scene.processingWhat(scene, "realTimeQuery", actionId);
        Map<String, Object> sysActionParam = new HashMap<>(4);
        // Keyed by actionId, each value being that action's system parameter map; an absent map
        // becomes an empty one so the lookups below need no null check.
        if (context.getSysParam()!= null) {
            sysActionParam = context.getSysParam();
        }
        // A non-empty querySchema takes precedence, so the actionId, product line and scene
        // authorization checks of the else branch do not apply to that path.
        if (!CollectionUtil.isEmpty(bizParams.getQuerySchema())) {
            PullData newPullData = getBmdData(bizParams, reportScene);
            // getBmdData returns null when the paged fetch threw an exception or got a code other
            // than 200.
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
            // multiDataSource with an empty company list means the user has no companies, or none
            // of the requested companies remained after the intersection in permissionCheck.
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
                // isDcpDS comes from sysParam[actionId].dataSource and is true when the entry or
                // key is absent, so an unconfigured action counts as "dcp". An empty missing list
                // means fillProductLineInfo found no edge info at all. Otherwise the missing lines
                // are joined, so ["A","B"] gives the argument "A/B".
                if (CollectionUtils.isEmpty(bizParams.getMissingProductLineInfos())) {
                    context.setCode("user_product_ground_beyond");
                } else {
                    context.setCode("user_product_beyond");
                    context.setPatternArguments(Lists.newArrayList(String.join("/", bizParams.getMissingProductLineInfos())));
                }
                snapshot.setContext(context);
                return snapshot;
            }

            //非超级管理员且无场景权限
            if (!bizParams.isSuperAdmin() && !bizParams.isHasAuthorized() && SCENE_FN_SWITCH) {
                // Scene authorization is enforced only with SCENE_FN_SWITCH on; patternArguments
                // hold the localized scene title that permissionCheck stored.
                context.setCode("user_scene_permission_error");
                context.setPatternArguments(bizParams.getPatternArguments());
                snapshot.setContext(context);
                return snapshot;
            }

            newPullDatas = buildDataByActionId(actionId, bizParams, sysActionParam, reportScene);
            // Only the first entry's error is checked. buildPullData sets an ErrorCodeDto only for
            // three specific engine codes; other engine errors leave the entry without data.
            if (!CollectionUtils.isEmpty(newPullDatas) && newPullDatas.get(0).getErrorCodeDto() != null){
                return buildErrorSnapshot(context, snapshot, newPullDatas);
            }
        }
        context.setPullData(newPullDatas);
        snapshot.setContext(context);
        // sync-instant requests return the raw pull data. Other requests need reportScene to have
        // at least one show type, which is used as the chart definition, and charts are converted
        // from the first pull data only.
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
        // The start time is taken before the paged fetch. Metadata comes from sending the
        // collected rows to the execute engine with an empty actionId. buildBmdMetadata then
        // reshapes it using the bmdMetaList that buildDataByQuerySchema stored on bizParams, so
        // the fetch must come first.
        PullData newPullData = new PullData();
        String startTime = DateTimeUtil.getTodayTimeUseDefaultPattern();
        Object pullingData;
        try {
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
        params.put("actionId", "");
        // On success buildDataByQuerySchema returns a JSONObject whose "data" holds every page's
        // rows, so this cast and lookup hold.
        params.put("data", ((Map) pullingData).get("data"));
        Object metadata = executeEngineService.getPullData(bizParams.getUserToken(), bizParams.getLocale(), bizParams.getTenantId(), bizParams.getMessageId(), params);
        // Reads the column list stored on bizParams during buildDataByQuerySchema above.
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
        // Without column configuration the engine metadata is returned unchanged. Otherwise each
        // field whose name matches a configured column gets the column comment as description, and
        // sorting and filtering are disabled. Its type follows the column type code: "0" string,
        // "1" date, "2" or "3" numeric with thousand separators and two decimals. Any other code
        // keeps the engine's type.
        if (CollectionUtils.isEmpty(bmdMetaList)) {
            return metadata;
        }
        // Round-tripping through JSON gives a mutable JSONObject plus a typed MetaDataResponse;
        // the metadata must contain response.data with a field list.
        JSONObject jsonObject = JSONObject.parseObject(JsonUtil.getJsonString(metadata));
        MetaDataResponse response = JsonUtil.getObject(JsonUtil.getJsonString(jsonObject.get("response")), MetaDataResponse.class);
        MetaDataResponseData data = response.getData();
        List<MetaDataResponseData> fields = data.getField();
        for (MetaDataResponseData field : fields) {
            for (BmdMeta bmdMeta : bmdMetaList) {
                // The breaks stop at the first matching column, so with duplicate column names
                // only the first configuration applies to a field.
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
        // Writes the typed response back under "response" so the edits replace the original JSON
        // content.
        jsonObject.put("response", response);
        return jsonObject;
    }

    /**
     * 组装规则
     */
    private List<Map<String, Object>> buildAileRule(String applyToField, String type) {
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
            field.setDescription(field.getData_name());
        }

    }

    /**
     * 根据数据流id拉取数据
     */
    private List<PullData> buildDataByActionId(String actionId, BizParams bizParams, Map<String, Object> sysActionParam, ReportScene reportScene) {
        // Fetches action parameters for all comma-separated ids in one call. When none come back,
        // the problem is logged and reported to the echo service, but processing continues and
        // buildPullData falls back to an empty ActionParams.
        List<ActionParams> actionParams = themeMapService.getActionParamsByActionIds(bizParams.getTenantId(), bizParams.getUserToken(), bizParams.getLocale(), Arrays.asList(actionId.split(",")));
        if (CollectionUtils.isEmpty(actionParams)) {
            LOGGER.error("agiledata_adt_" + "请求的回参，" + "问题位置：获取场景配置，" + "数据流id:" + actionId + "，问题描述：数据流不存在，" + "发生时间：" + DateTimeUtil.getTodayTimeUseDefaultPattern() + "，" + "错误内容：数据流id:" + actionId + "，" + "可能原因及排错指引：请确认当前是否正在发版，或该场景是否被误删除");
            agileDataEchoService.exceptionSubmit(bizParams.getUserToken(), bizParams.getTenantId(), bizParams.getLocale(), AgileDataEchoUtil.buildSubmitParams(bizParams.getMessageId(), bizParams.getPinpointId(), "ade", "ade", "数据拉取组件(ADE)->知识图谱组件(KM),数据流不存在", "数据流id:" + actionId, "请确认当前是否正在发版，或该场景是否被误删除"));
        }

        List<String> foreachActionId = new ArrayList<>();
        // For example, "A1,A2" yields ["A1","A2"] and one PullData each; a single id yields a
        // one-element list.
        if (actionId.contains(",")) {
            String[] actionIds = actionId.split(",");
            foreachActionId = (List) CollectionUtils.arrayToList(actionIds);
            foreachActionId = Collections.synchronizedList(foreachActionId);
        } else {
            foreachActionId.add(actionId);
        }
        Map<String, List<String>> configDemisions = new HashMap<>(4);
        if (!CollectionUtils.isEmpty(bizParams.getDimension())) {
            // Assist dimensions are looked up only when the request chose dimensions;
            // buildPullData hands them to buildAllDemisons for the matching action.
            configDemisions = themeMapService.queryAssistDimension(bizParams.getTenantId(), bizParams.getUserToken(), bizParams.getLocale(), bizParams.getAppCode(), bizParams.getDimension());
        }
        // sync-instant pulls run on a parallel stream with a clone of bizParams per action, so
        // top-level fields each pull sets, such as filedName2BizType and dataDescription, belong
        // to separate objects. The copy-on-write list accepts concurrent adds, and its order
        // follows completion rather than id order. An action whose pull throws is only logged, so
        // the list may be shorter than the id list.
        if ("sync-instant".equalsIgnoreCase(bizParams.getRequestType())) {
            List<PullData> finalNewPullDatas = new CopyOnWriteArrayList<>();
            Map<String, List<String>> finalConfigDemisions = configDemisions;
            foreachActionId.parallelStream().forEach(actionID -> {
                try {
                    finalNewPullDatas.add(buildPullData(actionID, reportScene, actionParams, (BizParams) BeanUtils.cloneBean(bizParams), finalConfigDemisions, sysActionParam));
                } catch (Exception e) {
                    LOGGER.error("AdeServiceImpl#buildDataByActionId build bizparam error");
                }
            });
            return finalNewPullDatas;
        } else {
            // Sequential path: every action shares the same bizParams, and results keep the id
            // order.
            List<PullData> newPullDatas = new ArrayList<>(foreachActionId.size());
            for (String actionID : foreachActionId) {
                newPullDatas.add(buildPullData(actionID, reportScene, actionParams, bizParams, configDemisions, sysActionParam));
            }
            return newPullDatas;
        }
    }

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
        // Fills one PullData per action. The data tag comes from the scene's "show" recast. The
        // data comes from the engine, recast when bizParams holds rules under sceneCode+actionId.
        // The metadata comes from the response's "meta" or from the engine, reshaped by
        // buildSecondaryCalculationMetadata. The start and end times bracket all of this work.
        PullData newPullData = new PullData();
        // 设置actionID
        newPullData.setActionId(actionID);
        // 设置sceneCode
        newPullData.setSceneCode(reportScene.getCode());
        // 设置拉取数据开始时间
        String startTime = DateTimeUtil.getTodayTimeUseDefaultPattern();

        // 获取当前数据流的参数
        ActionParams findActionParam = new ActionParams();
        // Without a matching action parameter, the blank ActionParams created above is passed on
        // and no dimension expansion happens.
        for (ActionParams actionParam : actionParams) {
            if (actionID.equals(actionParam.getActionId())) {
                findActionParam = actionParam;
                if (!CollectionUtils.isEmpty(bizParams.getDimension())) {
                    bizParams.buildAllDemisons(finalConfigDemisions, actionParam);
                }
                break;
            }
        }
        // 获取当前数据流的recast结构
        Object defaultRecasts = reportScene.getRecast().get(actionID);

        List<JSONObject> defaultObjectList = null;
        if (!ObjectUtils.isEmpty(defaultRecasts)) {
            defaultObjectList = JsonUtil.getList(JsonUtil.getJsonString(defaultRecasts), JSONObject.class);
        }
        if (defaultObjectList != null) {
            for (JSONObject recast : defaultObjectList) {
                // 设置具体显示数据信息
                if ("show".equals(recast.get("type"))) {
                    // Only the first "show" entry is used. subField is added only when fewer
                    // dimensions are chosen than the scene offers: with all dimensions [a,b,c] and
                    // chosen [a], field "a" gets supportDimension["a"] as its subField.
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
                    // Also stores filedName2BizType on bizParams, which
                    // buildSecondaryCalculationMetadata reads and then clears.
                    addBusinessTypeInfo(bizParams, recast);
                    newPullData.setDataTag(recast);
                    // The removal is followed at once by break, so the iteration never advances
                    // past the modified list.
                    defaultObjectList.remove(recast);
                    break;
                }
            }
        }
        // 获取数据拉取引擎数据
        Object pullingData = getPullDataByActionId(actionID, reportScene.getCode(), bizParams, findActionParam, !CollectionUtils.isEmpty((Map) sysActionParam.get(actionID))?(Map) sysActionParam.get(actionID):null, defaultRecasts);
        // Three specific codes are handed back on the PullData, which returns without data or
        // metadata. Every other engine error is reported to the echo service and then treated as
        // no data.
        if (pullingData instanceof ErrorCodeDto) {
            // 特定异常码直接返回至前端
            if ("P.DCC.S001.PS001".equals(((ErrorCodeDto) pullingData).getErrorCode())
                    || "P.DCC.US002.PUS002".equals(((ErrorCodeDto) pullingData).getErrorCode())
                    || "P.DCC.AU001.PAU001".equals(((ErrorCodeDto) pullingData).getErrorCode())) {
                newPullData.setErrorCodeDto((ErrorCodeDto) pullingData);
                return newPullData;
            }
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
                // Data and metadata are set only when the recast result is a map whose "data" is a
                // non-empty list. Otherwise the entry carries only the action id, scene code, data
                // tag and times.
                newPullData.setData(recastData);
                // 返回中带有meta时直接取用，否则调用执行引擎获取metadata
                if (CollectionUtil.isNotEmpty((Map) ((Map) recastData).get("meta"))) {
                    // When the transformation already returned "meta", it is used as the metadata
                    // and removed from the data map so it is not carried twice.
                    metadata = ((Map) recastData).get("meta");
                    LOGGER.info("AdeServiceImpl#buildPullData achieve trans meta :{}", JSON.toJSONString(metadata));
                    ((Map) recastData).remove("meta");
                } else {
                    // Otherwise the execute engine derives metadata from the tenant, this action
                    // and the rows.
                    Map<String, Object> params = new HashMap<>(3);
                    params.put("tenantId", bizParams.getTenantId());
                    params.put("actionId", actionID);
                    params.put("data", ((Map) recastData).get("data"));
                    metadata = executeEngineService.getPullData(bizParams.getUserToken(), bizParams.getLocale(),
                            bizParams.getTenantId(), bizParams.getMessageId(), params);
                }
                // buildSecondaryCalculationMetadata consumes and then clears filedName2BizType, so
                // it must follow addBusinessTypeInfo for the same action.
                newPullData.setMetadata(buildSecondaryCalculationMetadata(metadata, bizParams, reportScene.getCode(), actionID));
            }
        }
        // 设置拉取数据结束时间
        String endTime = DateTimeUtil.getTodayTimeUseDefaultPattern();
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
        // Collects the distinct businessType codes of the recast fields and looks up their
        // configuration. Every field that carries a businessType gets decimalRule and dataUnit
        // written in (null for unknown codes), and a field-name-to-configuration map is stored on
        // bizParams. The recast must contain a "fields" array.
        JSONArray jsonArray = recast.getJSONArray("fields");
        List<String> bizTypes = null;
        if (!jsonArray.isEmpty()) {
            bizTypes = jsonArray.stream().map(js -> ((JSONObject) js).getString("businessType"))
                    .filter(Objects::nonNull).distinct().collect(Collectors.toList());
        }
        if (CollectionUtil.isEmpty(bizTypes)) {
            return;
        }
        Map<String, Object> code2BizTypeMap = themeMapService.metricBusinessByCode(bizParams.getTenantId(), bizParams.getUserToken(), bizParams.getLocale(), bizTypes, bizParams.getSceneAppCode());
        // An empty lookup leaves the fields untouched. Null-valued entries are filtered next
        // because Collectors.toMap throws NullPointerException on a null value.
        if (CollectionUtil.isEmpty(code2BizTypeMap)) {
            return;
        }
        // 过滤掉值为空的查询结果
        code2BizTypeMap = code2BizTypeMap.entrySet().stream().filter(e -> e.getValue() != null)
                .collect(Collectors.toMap(Map.Entry<String, Object>::getKey, Map.Entry<String, Object>::getValue));
        Map<String, Map<String, Object>> filedName2BizType = new HashMap<>(8);
        for (Object rt : recast.getJSONArray("fields")) {
            JSONObject recastField = (JSONObject) rt;
            if (recastField.containsKey("businessType")) {
                String bzType = recastField.getString("businessType");
                recastField.put(
                        "decimalRule",
                        code2BizTypeMap.containsKey(bzType) ? ((Map) code2BizTypeMap.get(bzType))
                                .get("decimalRule") : null);
                recastField.put("dataUnit",
                        code2BizTypeMap.containsKey(bzType) ? ((Map) code2BizTypeMap.get(bzType))
                                .get("dataUnit") : null);
                // A field whose code has no configuration is stored with a null value.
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
        // Applies the action's recast rules to the metadata. getPullDataByActionId stores the
        // rules under sceneCode+actionId, so scene "S1" and action "A1" use key "S1A1". measure,
        // calculate, sort and choose are applied in that order, using the original execution-rule
        // metadata as a source. Each step writes the edited response back into jsonObject.
        // bizParams.getRecast() must be non-null here.
        Map<String, Object> actionRecasts = bizParams.getRecast();
        String scAndActionId = senceCode.concat(actionId);
        if (actionRecasts.get(scAndActionId) != null && !CollectionUtils.isEmpty((Collection) actionRecasts.get(scAndActionId))) {
            List<Map<String, Object>> recasts = (List<Map<String, Object>>) actionRecasts.get(scAndActionId);
            Map<String, Object> measure = new HashMap<>(4);
            Map<String, Object> calculate = new HashMap<>(4);
            Map<String, Object> choose = new HashMap<>(4);
            Map<String, Object> sort = new HashMap<>(4);
            // 指标筛选条件中不属于所选维度的字段
            List<String> minusMeasure = new ArrayList<>(4);
            // Later entries with the same name replace earlier ones. For measure, condition fields
            // outside the chosen dimensions go to minusMeasure: chosen [a] and fields [a,b] give
            // [b]. With no chosen dimensions the list stays empty.
            for (Map<String, Object> recast : recasts) {
                if ("measure".equals(recast.get("name"))) {
                    measure = recast;
                    Map<String, Object> condition = (Map<String, Object>) measure.get("condition");
                    if (!CollectionUtils.isEmpty(condition)) {
                        List<String> fields = (List<String>) condition.get("fields");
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
                // Re-parsed so edits to the typed response can be written back under "response".
                JSONObject jsonObject = JSONObject.parseObject(JsonUtil.getJsonString(metadata));
                MetaDataResponse response = JsonUtil.getObject(JsonUtil.getJsonString(jsonObject.get("response")), MetaDataResponse.class);
                // 做二次计算会对原来的响应的数据进行修改
                MetaDataResponseData data = response.getData();
                // 获取原始的metadata
                JSONObject orgMeta = themeMapService.getExecutionRule(actionId, bizParams.getTenantId(), Collections.emptySet(), Collections.emptySet(), bizParams.getUserToken(), bizParams.getLocale());
                // Without the execution rule only an error is logged, and the metadata is returned
                // as it came.
                if (orgMeta == null) {
                    LOGGER.error("agiledata_adt_请求的回参，问题位置：获取场景配置，数据流id:" + actionId
                            + "，问题描述：数据流不存在，发生时间：" + DateTimeUtil.getTodayTimeUseDefaultPattern()
                            + "，错误内容：数据流id:" + actionId
                            + "，可能原因及排错指引：请确认当前是否正在发版，或该场景是否被误删除");
                } else {
                    // orgResponseData stays an empty object with no fields when no entry matches
                    // the action, so the template lookups below find nothing to copy.
                    List<Map<String, Object>> actionMetadatas = (List<Map<String, Object>>) orgMeta.get("actionMetadatas");
                    MetaDataResponseData orgResponseData = new MetaDataResponseData();
                    for (Map<String, Object> actionMetadata : actionMetadatas) {
                        if (actionId.equals(actionMetadata.get("actionId"))) {
                            orgResponseData = JsonUtil.getObject(JsonUtil.getJsonString(actionMetadata.get("response")), MetaDataResponse.class).getData();
                            break;
                        }
                    }
                    if (!CollectionUtils.isEmpty(measure)) {
                        // 按指标筛选更新metadata
                        metadata = updateMeasureMetadata(jsonObject, response, data, orgResponseData, measure, metadata, bizParams.getFiledName2BizType());
                    }
                    if (!CollectionUtils.isEmpty(calculate)) {
                        // Only rules with retain "true" and a new field change the metadata. The
                        // original field named by newField serves as a template (buildFieldValue
                        // gives an empty one when it is absent), and buildField applies it with
                        // the rule's title and format.
                        List<CalculateRule> rules = JsonUtil.getList(JsonUtil.getJsonString(calculate.get("rule")), CalculateRule.class);
                        for (CalculateRule rule : rules) {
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
                        // A statistic with a title renames the description of the first current
                        // field named like its new field; a statistic with a title must also carry
                        // a new field.
                        Map<String, Object> condition = (Map<String, Object>) sort.get("condition");
                        List<Statistic> statistics = JsonUtil.getList(JsonUtil.getJsonString(condition.get("statistics")), Statistic.class);
                        for (Statistic statistic : statistics) {
                            if (StringUtils.hasLength(statistic.getTitle())) {
                                // sort引擎 更新metadata 层字段的描述
                                List<MetaDataResponseData> fields = data.getField();
                                for (MetaDataResponseData field : fields) {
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
                            // For "retain", the chosen fields decide which metadata fields survive
                            // and in what order.
                            List<String> sortFields = (List<String>) choose.get("fields");
                            // 若包含lineNumber字段则将其置顶
                            List<String> finalFields = new LinkedList<>();
                            // Without minusMeasure, all dimensions [d1,d2] and chosen fields
                            // [d2,m1] give [d1,d2,m1]. With minusMeasure, those fields are removed
                            // from the recast's own list and no dimensions are put in front.
                            if (CollectionUtils.isEmpty(minusMeasure)) {
                                // 先保留未被选择的维度 再追加选择的字段
                                for (String dimension : bizParams.getAllDimension()) {
                                    if (!sortFields.contains(dimension)) {
                                        finalFields.add(dimension);
                                    }
                                }
                                finalFields.addAll(sortFields);
                            } else {
                                sortFields.removeAll(minusMeasure);
                                finalFields.addAll(sortFields);
                            }
                            // lineNumber is moved to the front wherever it appeared.
                            if (finalFields.contains("lineNumber")) {
                                finalFields.remove("lineNumber");
                                finalFields.add(0, "lineNumber");
                            }
                            // 追加所选维度的支持字段
                            if (!CollectionUtils.isEmpty(bizParams.getDimension()) && !CollectionUtils.isEmpty(bizParams.getSupportDimension())) {
                                // Each chosen dimension must have an entry in supportDimension;
                                // its fields are appended after the chosen ones.
                                for (String key : bizParams.getDimension()) {
                                    finalFields.addAll((Collection<String>) bizParams.getSupportDimension().get(key));
                                }
                            }
                            // 根据fields 筛选出成功筛选出的值对应的metaDataResponseData
                            if (!CollectionUtils.isEmpty(finalFields)) {
                                // The first pass takes fields from the current response in
                                // finalFields order. The second pass fills in from the original
                                // metadata, so a name may appear twice.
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
                                    // Every name in newFields came from a finalFields match, so
                                    // indexOf is never -1 here.
                                    int i = finalFields.indexOf(e.getData_name());
                                    return new Tuple2(i, e);
                                }).sorted(Comparator.comparingInt(m -> (int) m._1)).map(l -> (MetaDataResponseData) l._2).collect(Collectors.toList());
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
        // Log entry keyed by the combined sceneCode+actionId.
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
        // Mutates and returns the given field. "number" becomes "numeric". A percent field loses
        // two decimals, so "4" becomes "2", and an empty decimal becomes "0". Business-type
        // configuration for the field's name then overrides decimal and showType when present.
        if ("number".equals(field.getData_type())) {
            field.setData_type("numeric");
        }
        if ("percent".equals(field.getPercent())) {
            Integer decimal = 0;
            // 加一层判断 否则原来没返回的也给返回了
            if (StringUtils.hasLength(field.getDecimal())) {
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
                    field.setDecimal(
                            stringObjectMap.containsKey("decimal") ? String.valueOf(stringObjectMap.get("decimal")) : field.getDecimal());
                    field.setPercent(
                            stringObjectMap.containsKey("showType") ? String.valueOf(stringObjectMap.get("showType")) : field.getPercent());
                }
            }
        }
        return field;
    }

    /**
     * Recursively finds the field named by the rule's newField. A match takes the template's
     * attributes via buildMetaDataResponseData, the rule's title and, when set, its percent and
     * precision; other fields are searched through their children. Every visited field, matching
     * or not, then takes decimal and showType from its business-type configuration. The template
     * object is shared, so its data type is set again on each match.
     */
    private void buildField(List<MetaDataResponseData> fields, CalculateRule newRule, Object newFieldObject,
            final Map<String, Map<String, Object>> filedName2BizType) {
        MetaDataResponseData newFieldDate = (MetaDataResponseData) newFieldObject;
        if (!CollectionUtils.isEmpty(fields)) {
            for (MetaDataResponseData field : fields) {
                if (newRule.getNewField().equals(field.getData_name())) {
                    if ("number".equals(newRule.getValueType())) {
                        newFieldDate.setData_type("numeric");
                    } else {
                        newFieldDate.setData_type(newRule.getValueType());
                    }
                    // A template still without a data type after this gets the rule title as
                    // description and the new field as name.
                    if (!StringUtils.hasLength(newFieldDate.getData_type())) {
                        newFieldDate.setDescription(newRule.getTitle());
                        newFieldDate.setData_name(newRule.getNewField());
                    }
                    field.buildMetaDataResponseData(newFieldDate);
                    field.setDescription(newRule.getTitle());
                    if (StringUtils.hasLength(newRule.getPercent())) {
                        field.setPercent(newRule.getPercent());
                        field.setDecimal(newRule.getPrecision());
                    }
                } else {
                    this.buildField(field.getField(), newRule, newFieldObject, filedName2BizType);
                }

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
     * Works in two passes. First, every statistic with a new field, except two fixed names, takes
     * as its template the original field named by its first statistical field. Then each statistic
     * with a new field updates the matching current field through buildField. With no statistics
     * the metadata comes back unchanged.
     */
    private Object updateMeasureMetadata(JSONObject jsonObject,
            MetaDataResponse response,
            MetaDataResponseData data,
            MetaDataResponseData orgResponseData,
            Map<String, Object> measure,
            Object metadata,
            final Map<String, Map<String, Object>> filedName2BizType) {
        Map<String, Object> condition = (Map<String, Object>) measure.get("condition");
        List<Statistic> statistics = JsonUtil.getList(JsonUtil.getJsonString(condition.get("statistics")),
                Statistic.class);
        if (CollectionUtils.isEmpty(statistics)) {
            return metadata;
        }
        Map<String, Object> fieldValues = new HashMap(statistics.size());
        for (Statistic statistic : statistics) {
            if (StringUtil.isNotBlank(statistic.getNewField()) && !"nRECEIVABLEDOCAMT_abc".equals(statistic.getNewField())
                    && !"nPAYBACKAMT_abc".equals(statistic.getNewField())) {
                // Each such statistic must list at least one statistical field.
                String oldField = (String) statistic.getStatisticalFields().get(0);
                fieldValues.put(statistic.getNewField(), this.buildFieldValue(orgResponseData.getField(), oldField));
            }
        }
        for (Statistic statistic : statistics) {
            if (StringUtil.isNotBlank(statistic.getNewField())) {
                this.buildField(data.getField(), statistic, fieldValues, filedName2BizType);
            }
        }
        jsonObject.put("response", response);
        return jsonObject;
    }

    /**
     * Depth-first search by data name over the fields and their children; returns the first match,
     * or a fresh empty MetaDataResponseData when there is none, so callers never get null. A
     * nested result is accepted only when its name matches, which rules out that empty object.
     */
    private Object buildFieldValue(List<MetaDataResponseData> fields, String oldField) {
        if (!CollectionUtils.isEmpty(fields)) {
            for (MetaDataResponseData field : fields) {
                if (oldField.equals(field.getData_name())) {
                    return field;
                }
                Object nested = this.buildFieldValue(field.getField(), oldField);
                if (oldField.equals(((MetaDataResponseData) nested).getData_name())) {
                    return nested;
                }
            }
        }
        return new MetaDataResponseData();
    }

    /**
     * On a match, the template's attributes are copied only when the template has a data type,
     * meaning it was found. The statistic's type ("number" mapped to "numeric") and percent then
     * override, and its title becomes the description. Non-matching fields are searched through
     * their children, and every visited field takes the business-type decimal and showType
     * overrides.
     */
    private void buildField(List<MetaDataResponseData> fields, Statistic statistic, Map<String, Object> fieldValues,
            final Map<String, Map<String, Object>> filedName2BizType) {
        if (!CollectionUtils.isEmpty(fields)) {
            for (MetaDataResponseData field : fields) {
                if (statistic.getNewField().equals(field.getData_name())) {
                    MetaDataResponseData data = (MetaDataResponseData) fieldValues.get(statistic.getNewField());
                    if (data.getData_type() != null) {
                        field.buildMetaDataResponseData(data);
                    }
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
        // Pages through the data source, requesting each page through DatasourceProxyInitialize
        // with the request's routerKey header. The first page's column metadata is stored on
        // bizParams, and rows accumulate until their count reaches "total". For example, total
        // 25000 with page size 10000 takes three requests (10000, 20000, 25000 rows). A missing
        // total counts as 0 and stops after one page; any code other than 200 returns null.
        Boolean dataEnd = false;
        JSONArray totalJsonArray = new JSONArray();
        List<BmdMeta> bmdMetaList = new ArrayList(8);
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

            if (200 != Integer.valueOf(String.valueOf(bmdData.get("code")))) {
                return null;
            }
            bmdData = (Map<String, Object>) bmdData.get("data");
            // meta is read from the first page only; getBmdData later reshapes the metadata with
            // it.
            if (CollectionUtils.isEmpty(bmdMetaList)) {
                bmdMetaList = JsonUtil.listMapToListT((List<Map<String, Object>>) bmdData.get("meta"), BmdMeta.class);
                bizParams.setBmdMetaList(bmdMetaList);
            }
            Integer totalSize;
            if (bmdData.get("total") == null) {
                totalSize = Integer.valueOf("0");
            } else {
                totalSize = (Integer) bmdData.get("total");
            }
            totalJsonArray.addAll((Collection<? extends Object>) bmdData.get("data"));
            if (totalJsonArray.size() >= totalSize) {
                dataEnd = true;
            } else {
                // The same BasePage is advanced and put back, so the next request asks for the
                // following page.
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
        // Recast runs only when getPullDataByActionId stored rules under sceneCode+actionId;
        // otherwise the data passes through unchanged.
        Map<String, Object> executionRecast = bizParams.getRecast();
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
        // Skips the engine when only filter rules are present and the last one seen has no items.
        // So [filter with items []] returns the raw data, while [filter with items [x]] or any
        // non-filter rule runs the transformation. The transformed result has TranCovertUtils'
        // conversion of its "data" merged in. A null engine result is returned as null, and
        // buildPullData treats it as no data.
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
        // Without a "data" entry the input is returned untouched.
        if (pullingData != null && ((Map<String, Object>) pullingData).get("data") != null) {
            Long startTime = System.currentTimeMillis();
            if (!CollectionUtils.isEmpty(inputRecasts)) {
                Object recastData = executeEngineService
                        .postRunTrans(inputRecasts, pullingData, bizParams.getTenantId(), bizParams.getLocale(),
                                bizParams.getUserToken(), bizParams.getMessageId(), actionId);
                Map<String, Object> data = TranCovertUtils.buildPullingData(Optional.ofNullable(recastData).map(rd -> ((Map<String, Object>) rd).get("data"))
                        .orElse(Lists.newArrayListWithCapacity(0)));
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
                    if (data.get("data") instanceof List) {
                        if (((List) data.get("data")).size() > 50) {
                            LOGGER.error("agiledata_ade_请求的回参耗时{}毫秒，回参为:{}", time, "total:" + ((List) data.get("data")).size());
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
        // Fills defaults in place on the querySchema map: a default page when none is given, page
        // size 10000 when it is missing or 0, and an empty "params" array.
        BasePage basePage = BasePage.createDefaultPage();
        if (queryLogic.containsKey("page")) {
            basePage = JsonUtil.getObject(JsonUtil.getJsonString(queryLogic.get("page")), BasePage.class);
        }
        if (basePage.getPageSize() == null || basePage.getPageSize() == 0) {
            basePage.setPageSize(10000);
        }
        queryLogic.put("page", basePage);
        if (!queryLogic.containsKey("params")) {
            queryLogic.put("params", new JSONArray());
        }
        return queryLogic;
    }

    /**
     * Collects users from the scene's "who" entries. A "function" entry is a role id whose users
     * are fetched with the fixed paging constants, and failures are logged and skipped. A "user"
     * entry is deserialized as a user list. An empty result is logged.
     */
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
                    params.put("pageNum", CommonConstant.PAGE_NUM_INI);
                    params.put("pageSize", CommonConstant.PAGE_SIZE_INT);
                    try {
                        userInRoleList.addAll(iamService
                                .getUserInRoleList(bizParams.getUserToken(), bizParams.getLocale(), bizParams.getTenantId(), params));
                    } catch (Exception e) {
                        LOGGER.error("通过租户角色获取用户列表失败，错误信息：{}", e.getMessage());
                    }
                } else if ("user".equals(function.getType())) {
                    userInRoleList.addAll(JsonUtil.getList(JsonUtil.getJsonString(function.getValue()), DrarenorIamUserRole.class));
                }
            }
        }
        if (CollectionUtils.isEmpty(userInRoleList)) {
            LOGGER.error("通过租户角色获取用户列表失败，roleId=" + logRoleId + "租户ID：" + bizParams.getTenantId());
        }
        return userInRoleList;
    }

    /**
     * Does not call permissionCheck. Users are resolved from the scene, and when there are none a
     * bare Snapshot without a context is returned. Otherwise the scene is tagged "periodExpress",
     * and pull data is built without chart conversion or error-code handling.
     */
    @Override
    public Snapshot buildContextBySnapshot(Context context, ReportScene reportScene, String snapshotId) {
        BizParams bizParams = context.getBizParams();
        List<DrarenorIamUserRole> userInRoleList = this.getUser(context, bizParams);
        Scene scene = context.getScene();
        if (CollectionUtils.isEmpty(userInRoleList)) {
            return new Snapshot();
        }
        scene.processingWho(scene, userInRoleList);
        Snapshot snapshot = new Snapshot();
        if (!StringUtils.hasLength(snapshotId)) {
            snapshotId = snapshot.setSnapshotId(bizParams.getTenantId(),
                    bizParams.getRuleId() == null ? "" : bizParams.getRuleId(),
                    CollectionUtils.isEmpty(context.getBizParams().getEocMaps()) ? null : context.getBizParams().getEocMaps().get(0));
        }
        snapshot.setSnapshotId(snapshotId);
        List<PullData> pullDatas = context.getPullData();
        PullData pullData = pullDatas.get(0);
        String actionId = pullData.getActionId();
        scene.processingWhat(scene, "periodExpress", actionId);
        if (StringUtil.isBlank(actionId)) {
            context.setCode("empty_actionId");
            snapshot.setContext(context);
            return snapshot;
        }
        Map<String, Object> sysActionParam = new HashMap(4);
        if (context.getSysParam() != null) {
            sysActionParam = context.getSysParam();
        }
        List<PullData> newPullDatas = this.buildDataByActionId(actionId, bizParams, sysActionParam, reportScene);
        context.setPullData(newPullDatas);
        snapshot.setContext(context);
        return snapshot;
    }

    /**
     * Delegates to DataSnapshotService and returns its result.
     */
    @Override
    public String saveDataSnapshot(String tenantId, String locale, String userToken, Snapshot snapshot) {
        return dataSnapshotService.saveDataSnapshot(tenantId, locale, userToken, snapshot);
    }

    /**
     * Builds pull data from the request's own recast definition instead of a fetch. For the
     * action, the first definition's "data" rows become the data and its "dataTag" becomes the
     * data tag, and metadata is derived from that tag and the first row. With no definition or no
     * rows the context gets an empty pull data list.
     */
    @Override
    public Snapshot buildContextBySpecial(Context context, ReportScene reportScene, String snapshotId) {
        BizParams bizParams = context.getBizParams();
        Snapshot snapshot = new Snapshot();
        if (!StringUtils.hasLength(snapshotId)) {
            snapshotId = snapshot.setSnapshotId(bizParams.getTenantId(),
                    bizParams.getRuleId() == null ? "" : bizParams.getRuleId(),
                    CollectionUtils.isEmpty(context.getBizParams().getEocMaps()) ? null : context.getBizParams().getEocMaps().get(0));
        }
        snapshot.setSnapshotId(snapshotId);
        List<PullData> pullDataList = context.getPullData();
        List<PullData> newPullDataList = new ArrayList(4);
        PullData pullData = pullDataList.get(0);
        String actionId = pullData.getActionId();
        if (!CollectionUtils.isEmpty(bizParams.getRecastDefine()) && bizParams.getRecastDefine().get(actionId) != null) {
            PullData newPullData = new PullData();
            List<Map<String, Object>> recastDefine = (List<Map<String, Object>>) bizParams.getRecastDefine().get(actionId);
            if (!CollectionUtils.isEmpty(recastDefine)) {
                String startTime = DateTimeUtil.getTodayTimeUseDefaultPattern();
                Map<String, Object> dataMap = recastDefine.get(0);
                ArrayList<JSONObject> data = (ArrayList<JSONObject>) JsonUtil.getList(JsonUtil.getJsonString(dataMap.get("data")), JSONObject.class);
                // Runs before the rows are checked, so the show definition is handled even when no
                // data follows.
                AdeSpecialUtils.handleExcelShowDefine(dataMap, actionId, bizParams);
                if (!ObjectUtils.isEmpty(data)) {
                    Map<String, Object> newData = new HashMap(1);
                    newData.put("data", data);
                    Object dataTag = dataMap.get("dataTag");
                    Map<String, Object> dataTagParam = AdeSpecialUtils.buildDataTagParamByAnalysis(dataTag);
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
        // Set on the shared bizParams before chart conversion runs below.
        context.getBizParams().setRequestType("metricInstant");
        snapshot.setContext(context);

        // The conversion needs the entry added above, so it is skipped when no entry was added.
        if (!newPullDataList.isEmpty()) {
            ChartConvertUtil.handleChartConvert(dmcService, context, bizParams, newPullDataList.get(0), snapshot);
        }

        return snapshot;
    }

    /**
     * 根据actionId拉取数据
     */
    private Object getPullDataByActionId(String actionId, String senceCode, BizParams bizParams, ActionParams findActionParam, Map<String, Object> sysParam
            , Object defaultRecasts) {

        // The engine request carries tenantId, actionId, dataDescription (with row permissions and
        // product lines), sysParam, param, eocMaps and roles. The result may be an ErrorCodeDto,
        // which buildPullData checks.
        Map<String, Object> pullDataParams = new HashMap<>(5);
        pullDataParams.put("tenantId", bizParams.getTenantId());
        pullDataParams.put("actionId", actionId);
        Map<String, Object> pullingParams = new HashMap<>(2);

        //重铸
        if (!CollectionUtils.isEmpty(bizParams.getRecast())) {
            Map<String, Object> executionRecast = bizParams.getRecast();
            // Context.buildParam returns the pulling params, the data description and this
            // action's recast. The recast is stored under sceneCode+actionId for buildPullingData
            // and buildSecondaryCalculationMetadata, and the lock serializes these writes with
            // other pulls.
            synchronized (RECAST_LOCK) {
                if (executionRecast.keySet().contains(senceCode) && executionRecast.get(senceCode) != null) {
                    Map<String, Object> recastAndPullingParam = Context.buildParam(executionRecast.get(senceCode), bizParams.getParam(), findActionParam, defaultRecasts, bizParams, bizParams.getEocMaps());
                    // Copied so the later screen merge does not alter the map returned by
                    // buildParam.
                    pullingParams = new HashMap<>((Map<String, Object>) recastAndPullingParam.get("param"));
                    bizParams.setDataDescription((Map<String, Object>) recastAndPullingParam.get("dataDescription"));
                    executionRecast.put(senceCode.concat(actionId), recastAndPullingParam.get("recast"));
                }
            }
        }

        // When bizParams has a data description, the same map is used, so the permissions and
        // product lines put below also land in bizParams.
        if (!CollectionUtils.isEmpty(bizParams.getDataDescription())) {
            pullDataParams.put("dataDescription", bizParams.getDataDescription());
        } else {
            pullDataParams.put("dataDescription", Maps.newHashMapWithExpectedSize(4));
        }

        //权限参数
        Map<Object, Object> permissionMap = new HashMap<>(4);
        // buildPermissionsParam with scope "appData" gives one row-permission entry per product
        // line, or one per dataset in dataset mode.
        permissionMap.put("rows", buildPermissionsParam(bizParams.getTenantId(), bizParams.getUserToken(), bizParams.getLocale(), "appData", actionId, bizParams.getSceneAppCode(), bizParams));
        ((Map<Object, Object>) pullDataParams.get("dataDescription")).put("permissions", permissionMap);
        ((Map<Object, Object>) pullDataParams.get("dataDescription")).put("productLineInfo", bizParams.getProductLineInfo());
        pullDataParams.put("sysParam", sysParam);
        pullDataParams.put("param", pullingParams);

        // 填补screen参数
        if (bizParams.isHasScreen()) {
            // The first map in screen eocMaps with a non-empty converted form supplies company
            // keys renamed by TRANS_MAP, so {"eocCompanyId":"C1"} becomes {"eoc_company_id":"C1"}.
            // fixedParams then override matching keys, and the result is merged into the pulling
            // params.
            Map<String, Object> screen = bizParams.getScreen();
            if (!CollectionUtils.isEmpty(screen)) {
                Map<String, Object> merged = new HashMap<>(4);
                List<Map<String, Object>> eocMapsFromScreen = (List<Map<String, Object>>) screen.get("eocMaps");

                if (!CollectionUtils.isEmpty(eocMapsFromScreen)) {
                    for (Object element : eocMapsFromScreen) {
                        if (!(element instanceof Map)) {
                            continue;
                        } else {
                            Map<String, Object> source = (Map<String, Object>) element;
                            Map<String, Object> converted = new HashMap<>(source.size());
                            source.forEach((key, value) -> converted.put(TRANS_MAP.getOrDefault(key, key), value));

                            if (!converted.isEmpty()) {
                                merged.putAll(converted);
                                break;
                            }
                        }
                    }
                }

                Map<String, Object> fixedParams = (Map<String, Object>) screen.get("fixedParams");

                if (!CollectionUtils.isEmpty(fixedParams)) {
                    merged.putAll(fixedParams);
                }

                if (!merged.isEmpty()) {
                    pullingParams.putAll(merged);
                }
            }
        }

        // A null company or role list is sent as an empty collection.
        pullDataParams.put("eocMaps", bizParams.getEocMaps() == null ? Collections.emptyMap() : bizParams.getEocMaps());

        pullDataParams.put("roles", bizParams.getRoles() == null ? Collections.emptyList() : bizParams.getRoles());

        // Copies the merged params into bizParams.param under the lock, so later actions sharing
        // that map see the screen values.
        if (bizParams != null && !MapUtils.isEmpty(bizParams.getParam()) && !MapUtils.isEmpty(pullingParams)) {
            synchronized (RECAST_LOCK) {
                bizParams.getParam().putAll(pullingParams);
            }
        }

        return executeEngineService.getPullData(bizParams.getUserToken(), bizParams.getLocale(), bizParams.getTenantId(), bizParams.getMessageId(), pullDataParams);
    }

    /**
     * 权限校验
     */
    private void permissionCheck(BizParams bizParams) {
        // Two remote calls run concurrently: user roles from IAM and the user's companies from
        // EOC. When both finish, the combiner sets superAdmin, tenantSid, roles, multiDataSource
        // and the company maps. A further async stage then fills product lines and scene
        // authorization. These stages write bizParams from pool threads, so callers read it only
        // after the bounded wait below returns.
        CompletableFuture<Void> resultCompletableFuture =
                CompletableFuture.supplyAsync(() -> iamService.getRoleListByUser(bizParams.getTenantId(), bizParams.getLocale(), bizParams.getUserToken(),
                        bizParams.getUserId()))
                        .thenAcceptBoth(CompletableFuture.supplyAsync(() -> eocService.getUserInfoByIds(bizParams.getTenantId(), bizParams.getLocale(),
                                        bizParams.getUserToken(), Arrays.asList(bizParams.getUserId()))),
                                (r1, r2) -> {
                                    // A role with id "superadmin" marks the user as super admin.
                                    // When bizParams has no tenantSid, it takes the first one
                                    // found among the roles.
                                    List<String> roleIds = r1.stream().peek(e1 -> {
                                        if ("superadmin".equals(e1.getId())) {
                                            bizParams.setSuperAdmin(true);

                                        }
                                        if (StringUtil.isBlank(bizParams.getTenantSid()) && StringUtil.isNotBlank(e1.getTenantSid())) {
                                            bizParams.setTenantSid(e1.getTenantSid());
                                        }
                                    }).map(m -> m.getId()).collect(Collectors.toList());

                                    List<String> iamUserCompanyIds = new ArrayList<>();
                                    // Each user's departments are flattened into {eocCompanyId,
                                    // eocCompanyName} maps, and their corpIds are collected for
                                    // the intersection below.
                                    List<Map<String, Object>> iamEocMaps = r2.stream()
                                            .map(DrarenorEocUserInfo::getDepts)
                                            .flatMap(Collection::stream)
                                            .peek(i -> {
                                                if (Objects.nonNull(i.get("corpId"))) {
                                                    iamUserCompanyIds.add((String) i.get("corpId"));
                                                }
                                            })
                                            .map(m -> {
                                                Map<String, Object> newMap = new HashMap<>(4);
                                                newMap.put("eocCompanyId", m.get("corpId"));
                                                newMap.put("eocCompanyName", m.get("corpName"));
                                                return newMap;
                                            }).collect(Collectors.toList());

                                    // A super admin gets every company of the tenant, replacing
                                    // the department-based lists.
                                    if (bizParams.isSuperAdmin()) {
                                        List<DrarenorEocCompanyInfo> compInfos =
                                                eocService.getCompInfoBySuperAdmin(bizParams.getTenantId(), bizParams.getLocale(), bizParams.getUserToken());

                                        iamEocMaps.clear();
                                        iamUserCompanyIds.clear();
                                        compInfos.stream().forEach(e1 -> {
                                            Map<String, Object> newMap = new HashMap<>(4);
                                            newMap.put("eocCompanyId", e1.getId());
                                            newMap.put("eocCompanyName", e1.getName());

                                            iamEocMaps.add(newMap);
                                            iamUserCompanyIds.add(e1.getId());
                                        });
                                    }

                                    // For non-V2 requests the edge DB info is stored.
                                    // multiDataSource is set when the element picked by findAny
                                    // has a chatBIMode other than "single", compared ignoring
                                    // case.
                                    if (!bizParams.isDataSetV2()) {
                                        List<Map<String, Object>> edgeDBTypeInfo = edgeDataService.getEdgeDBTypeInfo(bizParams.getTenantId(),
                                                bizParams.getLocale(), bizParams.getUserToken(), bizParams.getTenantSid());
                                        bizParams.setEdgeInfo(edgeDBTypeInfo);
                                        if (!CollectionUtils.isEmpty(edgeDBTypeInfo)) {
                                            edgeDBTypeInfo.stream().findAny()
                                                    .ifPresent(info -> {
                                                        if (!"single".equalsIgnoreCase((String) info.get("chatBIMode"))) {
                                                            bizParams.setMultiDataSource(true);
                                                        }
                                                    });
                                        }
                                    }

                                    LOGGER.info("AdeServiceImpl#fillRoleAndEocMaps remote response eocMaps ：{}", iamEocMaps);
                                    bizParams.setRoles(roleIds);
                                    // Narrows the requested companies to those the user may see:
                                    // request [C1,C3] with allowed [C1,C2] gives [C1]. An empty
                                    // request takes every allowed company.
                                    if (!CollectionUtil.isEmpty(bizParams.getEocMaps())) {
                                        List<Map<String, Object>> intersectionMaps = bizParams.getEocMaps().stream()
                                                .filter(m -> iamUserCompanyIds.contains(m.get("eocCompanyId")))
                                                .collect(Collectors.toList());
                                        bizParams.setEocMaps(intersectionMaps);
                                    } else {
                                        bizParams.setEocMaps(iamEocMaps);
                                    }
                                    LOGGER.info("AdeServiceImpl#fillRoleAndEocMaps roles :{}, eocMaps ：{}", roleIds, bizParams.getEocMaps());
                                }).thenRunAsync(() -> {
                            if (!bizParams.isDataSetV2()) {
                                fillProductLineInfo(bizParams);

                                if ((bizParams.isMultiDataSource() && CollectionUtil.isEmpty(bizParams.getEocMaps()))
                                        || bizParams.isSuperAdmin() || !SCENE_FN_SWITCH) {
                                    return;
                                }
                            } else {
                                if (bizParams.isSuperAdmin() || !SCENE_FN_SWITCH) {
                                    return;
                                }
                            }


                            // Each result entry whose code equals the scene code (ignoring case),
                            // or appears in metricIds or datasetIds, sets hasAuthorized and the
                            // title argument; with several matches the last one wins. The title is
                            // the locale entry of language.sceneTitle, else sceneTitle, else an
                            // empty string.
                            List<Map<String, Object>> resultL = themeMapService.queryPermissionSceneByCode(bizParams.getTenantId(),
                                    bizParams.getUserToken(),
                                    bizParams.getLocale(),
                                    (List) StructureModel.handleQueryPermissionParam(bizParams),
                                    bizParams.getUserId());
                            LOGGER.info("AdeServiceImpl#fillRoleAndEocMaps km scene permission reulst：{}", resultL);

                            resultL.stream().forEach(m -> {
                                if (Objects.nonNull(bizParams.getSceneCode()) && bizParams.getSceneCode().equalsIgnoreCase((String) m.get("code"))
                                        || Objects.nonNull(bizParams.getMetricIds()) && bizParams.getMetricIds().contains((String) m.get("code"))
                                        || Objects.nonNull(bizParams.getDatasetIds()) && bizParams.getDatasetIds().contains((String) m.get("code"))) {

                                    bizParams.setHasAuthorized((Boolean) m.get("isAuthorized"));
                                    bizParams.setPatternArguments(Arrays.asList(Optional.ofNullable((Map<String, Object>) m.get("language"))
                                            .map(item -> (Map<String, Object>) item.get("sceneTitle"))
                                            .map(p -> (String) p.get(bizParams.getLocale()))
                                            .orElse(null != m.get("sceneTitle") ? String.valueOf(m.get("sceneTitle")) : "")));
                                }
                            });
                        });
        try {
            // Waits at most 12 seconds for the whole chain. A timeout, an interruption or a
            // failure in any stage cancels it and throws BusinessException.
            resultCompletableFuture.get(12, TimeUnit.SECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            // Restores the interrupt flag that catching InterruptedException cleared.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            LOGGER.error("AdeServiceImpl#fillRoleAndEocMaps overtime");
            resultCompletableFuture.cancel(true);
            throw new BusinessException("权限校验失败");
        }
    }

    /**
     * 新增产品线信息
     */
    private void fillProductLineInfo(BizParams bizParams) {
        // Without edge info, productLineInfo is cleared and the missing list is left as it was;
        // callers report this as user_product_ground_beyond. Otherwise the requested lines (ERP
        // when none) are matched against edge records grouped by chatBIProductLine.
        if (CollectionUtils.isEmpty(bizParams.getEdgeInfo())) {
            bizParams.setProductLineInfo(null);
            LOGGER.error("地端无产品信息");
            return;
        }
        // 没有产品线信息就默认为erp
        if (CollectionUtils.isEmpty(bizParams.getProductLineInfo())) {
            Map<String, Object> productLineInfo = Maps.newHashMap();
            productLineInfo.put("productLine", "ERP");
            bizParams.setProductLineInfo(Lists.newArrayList(productLineInfo));
        }
        AtomicReference<Boolean> isHasProductLine = new AtomicReference<>(true);
        // 组装 地端根据产品线组装产品线信息
        Map<String, List<Map<String, Object>>> productCodes = bizParams.getEdgeInfo().stream()
                .collect(Collectors.groupingBy(map -> MapUtils.getString(map, "chatBIProductLine", "")));
        List<String> companyList = Lists.newArrayList();
        if (!CollectionUtils.isEmpty(bizParams.getEocMaps())) {
            companyList = bizParams.getEocMaps().stream().map(map -> MapUtils.getString(map, "eocCompanyId")).collect(Collectors.toList());
        }
        List<String> missingProductLineInfos = Lists.newArrayList();
        List<Map<String, Object>> hasProductLineInfos = Lists.newArrayList();
        List<String> finalCompanyList = companyList;
        bizParams.getProductLineInfo().stream().forEach(productLineInfo -> {
            String productCodeLine = MapUtils.getString(productLineInfo, "productLine");
            List<Map<String, Object>> productLineInfoList = productCodes.get(productCodeLine);
            if (CollectionUtils.isEmpty(productLineInfoList)) {
                isHasProductLine.set(false);
                missingProductLineInfos.add(productCodeLine);
            } else {
                // 中心多源需要判断公司
                if (bizParams.isMultiDataSource()) {
                    // A line also needs an edge record whose chatBIEocCompanyId is one of the
                    // user's companies.
                    boolean hasCompany = productLineInfoList.stream().anyMatch(product -> finalCompanyList.contains(MapUtils.getString(product, "chatBIEocCompanyId")));
                    if (!hasCompany) {
                        isHasProductLine.set(false);
                        missingProductLineInfos.add(productCodeLine);
                        LOGGER.error("地端无此公司信息");
                        // Returns from this lambda only, so the remaining lines are still checked.
                        return;
                    }
                }
                productLineInfoList.stream().forEach(item -> {
                    Map<String, Object> productLineInfoMap = Maps.newHashMap();
                    productLineInfoMap.put("productLine", MapUtils.getString(item, "chatBIProductLine"));
                    productLineInfoMap.put("productCode", MapUtils.getString(item, "chatBIProductCode"));
                    productLineInfoMap.put("dbType", MapUtils.getString(item, "dbType"));
                    hasProductLineInfos.add(productLineInfoMap);
                });
            }
        });
        if (!isHasProductLine.get()) {
            LOGGER.error("缺失的产品权限:{}", JsonUtil.getJsonString(missingProductLineInfos));
            // A null productLineInfo plus this list is what callers turn into user_product_beyond
            // with the joined line names.
            bizParams.setProductLineInfo(null);
            bizParams.setMissingProductLineInfos(missingProductLineInfos);
            return;
        }
        // Reached only when every requested line matched; each matching edge record becomes one
        // {productLine, productCode, dbType} entry.
        bizParams.setProductLineInfo(hasProductLineInfos);
    }

    /**
     * 根据快照构建screen上下文及pullData
     */
    @Override
    public Snapshot buildScreenContextBySnapshot(Context context, ReportScene reportScene, String snapshotId) {
        // A variant of buildContextByInstant without permissionCheck, the product line and
        // authorization checks, or chart conversion. The request person comes from the service
        // context profile when absent, and a Scene is created when the context has none.
        BizParams bizParams = context.getBizParams();
        if (StringUtil.isBlank(bizParams.getRequestPerson())) {
            bizParams.setRequestPerson((String) DWServiceContext.getContext().getProfile().get("userId"));
            bizParams.setRequestPersonName((String) DWServiceContext.getContext().getProfile().get("username"));
        }
        Scene scene = Optional.ofNullable(context.getScene()).orElseGet(() -> {
            Scene scene1 = new Scene();
            context.setScene(scene1);
            return scene1;
        });
        //设置snapshot参数
        Snapshot snapshot = new Snapshot();
        if (!StringUtils.hasLength(snapshotId)) {
            snapshotId = snapshot.setSnapshotId(bizParams.getTenantId(), (bizParams.getRuleId() == null ? "" : bizParams.getRuleId())
                    , CollectionUtils.isEmpty(context.getBizParams().getEocMaps()) ? null : context.getBizParams().getEocMaps().get(0));
        }
        snapshot.setSnapshotId(snapshotId);
        List<PullData> pullDatas = context.getPullData();
        List<PullData> newPullDatas = new ArrayList<>(4);

        PullData pullData = pullDatas.get(0);
        String actionId = pullData.getActionId();
        scene.processingWhat(scene, "realTimeQuery", actionId);

        Map<String, Object> sysActionParam = new HashMap<>(4);
        if (context.getSysParam() != null) {
            sysActionParam = context.getSysParam();
        }
        if (!CollectionUtil.isEmpty(bizParams.getQuerySchema())) {
            PullData newPullData = getBmdData(bizParams, reportScene);
            if (newPullData == null) {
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
            newPullDatas = buildDataByActionId(actionId, bizParams, sysActionParam, reportScene);
            if (!CollectionUtils.isEmpty(newPullDatas) && newPullDatas.get(0).getErrorCodeDto() != null) {
                return buildErrorSnapshot(context, snapshot, newPullDatas);
            }
        }
        context.setPullData(newPullDatas);
        snapshot.setContext(context);
        return snapshot;
    }

    /**
     * Copies the first pull data's error code and message onto the context.
     */
    private Snapshot buildErrorSnapshot(Context context, Snapshot snapshot, List<PullData> newPullDatas) {
        context.setErrorCode(newPullDatas.get(0).getErrorCodeDto().getErrorCode());
        context.setErrorMessage(newPullDatas.get(0).getErrorCodeDto().getMessage());
        snapshot.setContext(context);
        return snapshot;
    }

    /**
     * 根据用户分公司授权和产品线获取行级权限信息
     */
    private List<Object> buildPermissionsParam(String tenantId, String userToken,
                                               String locale, String appData,
                                               String actionId, String sysId, BizParams bizParams) {
        // In scene mode, each product line yields {productCode, productLine, row}, where row is
        // the IAM rowPermission or an empty map. When no product line is given, ERP is used and
        // also written back to bizParams. In dataset mode (V1 or V2), each dataset id yields its
        // rowPermission directly, queried with an empty product line. With SCENE_FN_SWITCH off,
        // scene mode omits row and dataset mode returns an empty list.
        List<Object> list = new ArrayList<>();
        if (!bizParams.isDataSetV2() && !bizParams.isDataSetV1()) {
            Map<String, Object> productLineInfo = Maps.newHashMap();
            // 没有产品线信息就默认为erp
            if (CollectionUtils.isEmpty(bizParams.getProductLineInfo())) {
                productLineInfo.put("productLine", "ERP");
                bizParams.setProductLineInfo(Lists.newArrayList(productLineInfo));
            }
            // 用户有的权限产品线进行组装权限信息
            for (Map<String, Object> stringObjectMap : bizParams.getProductLineInfo()) {
                Map<String, Object> rowItems = Maps.newHashMapWithExpectedSize(8);
                String pdCode = (String) stringObjectMap.get("productLine");
                rowItems.put("productCode", stringObjectMap.get("productCode"));
                rowItems.put("productLine", pdCode);
                // 根据产品线类型进行获取行级权限
                if (SCENE_FN_SWITCH) {
                    rowItems.put(
                            "row",
                            // 取rowPermission
                            Optional.ofNullable(iamService.queryRowDataPermission(tenantId,
                                            userToken,
                                            locale,
                                            appData,
                                            actionId, sysId, pdCode, StructureModel.METRIC.getModel()))
                                    .filter(item -> item.containsKey("rowPermission"))
                                    .map(item -> item.get("rowPermission"))
                                    .orElse(new HashMap<>(1))
                    );
                }
                list.add(rowItems);
            }
        } else {
            List<String> datasetIds = bizParams.getDatasetIds();
            for (String datasetId : datasetIds) {
                if (SCENE_FN_SWITCH) {
                    list.add(
                            Optional.ofNullable(iamService.queryRowDataPermission(tenantId, userToken,
                                            locale,
                                            appData,
                                            datasetId, sysId, "", StructureModel.DATASET.getModel()))
                                    .filter(item -> item.containsKey("rowPermission"))
                                    .map(item -> item.get("rowPermission"))
                                    .orElse(new HashMap<>(1))
                    );
                }
            }
        }
        return list;
    }

    /**
     * Runs in order: preprocessing with permissionCheck, the empty-step check, the company check
     * for multiDataSource, the product line check for "dcp" sources (skipped for dataset V1),
     * metric authorization and V1 column permissions. Then it fetches, classifies the result,
     * assembles the pull data and converts charts. Each failed check sets a code and returns the
     * snapshot. Any exception is only logged, and the snapshot is returned as it stands at that
     * point.
     */
    @Override
    public Snapshot buildMetricContext(Context context, String snapshotId, String actionId, List<KMMetricData> kmMetricDataList) {
        Snapshot snapshot = null;
        try {
            // 构建快照参数
            snapshot = this.snapshotParamsPreprocessing(context, snapshotId);
            // 获取业务参数
            BizParams bizParams = context.getBizParams();
            List<SolutionStepItem> solutionStepItems = context.getBizParams().getSolutionStepItems();
            // 对空执行步骤进行校验
            if (CollectionUtils.isEmpty(solutionStepItems)) {
                context.setCode("empty_solutionStep");
                snapshot.setContext(context);
                LogUtils.buildAgileDataEngineLog("solutionStepItems_is_empty",
                        "U.ADE.501.2000",
                        JSON.toJSONString(solutionStepItems),
                        "执行步骤为空",
                        "请检查语义解析是否正确");
                return snapshot;
            }
            // The last step's select list defines the metadata columns, even when detail steps are
            // used for the fetch below.
            SolutionStepItem solutionStepItem = solutionStepItems.get(solutionStepItems.size() - 1);
            // 针对混合分组检验权限
            if(bizParams.isMultiDataSource()){
                if(CollectionUtil.isEmpty(bizParams.getEocMaps())){
                    context.setCode("user_permissions_beyond");
                    snapshot.setContext(context);
                    LogUtils.buildAgileDataEngineLog("userPermissionsBeyond",
                            "U.ADE.501.0111",
                            JSON.toJSONString(bizParams.getMissingProductLineInfos()),
                            "权限校验不通过，可能是没有在鼎捷云配置部门或者公司别",
                            "请登录鼎捷云平台，配置部门或者公司别，如还未解决，则联系系统管理员处理");
                    return snapshot;
                }
            }
            // 判断是否为dcp数据源，数据源为空时默认为dcp数据源
            Boolean isDcpDS = Optional.ofNullable(context.getSysParam()).map(e -> e.get(actionId))
                    .map(m -> ((Map<?, ?>) m).get("dataSource")).map(str -> "dcp".equalsIgnoreCase((String)str)).orElse(true);
            // (dcp数据源权限) 若产品线信息为空则返回异常
            if(isDcpDS && CollectionUtils.isEmpty(bizParams.getProductLineInfo()) && !bizParams.isDataSetV1()){
                // isDcpDS reads sysParam[actionId].dataSource and is true when it is absent. An
                // empty missing list means no edge info was found; otherwise the missing lines are
                // joined with "/" into the pattern argument.
                if(CollectionUtils.isEmpty(bizParams.getMissingProductLineInfos())){
                    context.setCode("user_product_ground_beyond");
                }else{
                    context.setCode("user_product_beyond");
                    List<String> productLineInfos = Lists.newArrayList();
                    productLineInfos.add(String.join("/", bizParams.getMissingProductLineInfos()));
                    context.setPatternArguments(productLineInfos);
                }
                LogUtils.buildAgileDataEngineLog("getMissingProductLineInfos",
                        "U.ADE.501.0110",
                        JSON.toJSONString(bizParams.getMissingProductLineInfos()),
                        "地端MQ不在线，可能是因为网络问题或MQ服务宕机/未启动",
                        "请等待1分钟后重试，如果问题依然存在，则联系系统管理员处理.");
                snapshot.setContext(context);
                return snapshot;
            }
            // (场景指标权限)
            if(!bizParams.isSuperAdmin() && !bizParams.isHasAuthorized() && SCENE_FN_SWITCH){
                context.setCode("user_metric_permission_error");
                // 设置模版参数的指标名称
                context.setPatternArguments(bizParams.getPatternArguments());
                snapshot.setContext(context);
                LogUtils.buildAgileDataEngineLog("user_metric_permission_error",
                        "U.ADE.501.0112",
                        JSON.toJSONString(bizParams.getMissingProductLineInfos()),
                        "权限校验不通过，可能是未配置对应指标",
                        "请登录鼎捷云平台，配置对应指标，如还未解决，则联系系统管理员处理");
                return snapshot;
            }
            // 如果为数据集v1 需要校验列权限
            if(bizParams.isDataSetV1()){
                // The validator sets a code on the context when a selected column is not
                // permitted, and a non-empty code stops the request here.
                ColumnPermissionValidatorUtil.validateColumnPermissions(iamService,context,kmMetricDataList,
                        bizParams,solutionStepItems,snapshot);
                if(!StringUtils.isEmpty(context.getCode())){
                    LogUtils.buildAgileDataEngineLog("userColPermissionsBeyond",
                            "U.ADE.501.2007",
                            "",
                            "列权限校验不通过，可能是没有在鼎捷云配置部门或者公司别",
                            "请登录鼎捷云平台，配置列权限，如还未解决，则联系系统管理员处理");
                    return snapshot;
                }
                // 数据集取详细版本数据
                List<SolutionStepItem> detailSolutionStepItems = bizParams.getDetailSolutionStepItems();
                if(CollectionUtil.isNotEmpty(detailSolutionStepItems)){
                    solutionStepItems = detailSolutionStepItems;
                }
            }
            Object metricData = queryTransDataByMetric(context, solutionStepItems, actionId, "getData");
            // 取数失败或无数据时，设置对应的错误码并返回
            if (Objects.isNull(metricData) || metricData instanceof ErrorCodeDto
                    || (metricData instanceof Map && CollectionUtils.isEmpty((Map<?,?>)metricData))
                    || CollectionUtil.isEmpty(ChartConvertUtil.parseDataList(metricData))
                    || ((Map<?, ?>) ChartConvertUtil.parseDataList(metricData).get(0)).isEmpty()) {
                // Checked in order. A null result, which includes an exception swallowed by
                // queryTransDataByMetric, gives empty_metric. An empty data list gives a PullData
                // holding only the action id and no code. An ErrorCodeDto with code
                // "P.EE.500.0011" gives execute_engine_over_data_limit. Anything else, such as an
                // empty first row, gives execute_engine_get_data_error.
                if (Objects.isNull(metricData)) {
                    context.setCode("empty_metric");
                    LogUtils.buildAgileDataEngineLog("queryTransDataByMetric",
                            "U.ADE.501.2008",
                            actionId,
                            "取数引擎异常,",
                            "1.打开数据流查询节点的查询方案，调大分页数。\n"
                                    + "2.检查是否设置了问句所需的时间范围。\n"
                                    + "3.等待30秒后重新测试，若不解决，联系平台技术支持人员。");
                } else if (CollectionUtil.isEmpty(ChartConvertUtil.parseDataList(metricData))) {
                    // 无数据时返回仅含actionId的PullData
                    PullData pullData = new PullData();
                    pullData.setActionId(actionId);
                    context.setPullData(Collections.singletonList(pullData));
                } else if (metricData instanceof ErrorCodeDto
                        && "P.EE.500.0011".equalsIgnoreCase(((ErrorCodeDto) metricData).getErrorCode())) {
                    context.setCode("execute_engine_over_data_limit");
                    LogUtils.buildAgileDataEngineLog("queryTransDataByMetric",
                            "U.ADE.501.0104",
                            actionId,
                            "取数引擎异常,".concat(((ErrorCodeDto) metricData).getMessage()),
                            "1.打开数据流查询节点的查询方案，调大分页数。\n"
                                    + "2.检查是否设置了问句所需的时间范围。\n"
                                    + "3.等待30秒后重新测试，若不解决，联系平台技术支持人员。");
                } else {
                    context.setCode("execute_engine_get_data_error");
                    LogUtils.buildAgileDataEngineLog("queryTransDataByMetric",
                            "U.ADE.501.2008",
                            actionId,
                            "取数引擎异常,",
                            "1.打开数据流查询节点的查询方案，调大分页数。\n"
                                    + "2.检查是否设置了问句所需的时间范围。\n"
                                    + "3.等待30秒后重新测试，若不解决，联系平台技术支持人员。");
                }
                snapshot.setContext(context);
                return snapshot;
            }
            // 将取数结果中的debug信息移入调试信息
            if (Objects.nonNull(metricData) && metricData instanceof Map) {
                // The "debug" node is removed from the data and moved into the first debug entry,
                // with metric names resolved from metricList. This must come before the metric
                // list trimming below, which drops the entries' other keys.
                Optional.ofNullable(context.getDebug())
                        .filter(CollectionUtil::isNotEmpty)
                        .ifPresent(debugInfos -> {
                            if (((Map<?,?>) metricData).containsKey("debug")) {
                                // remove "debug" node
                                Map<String, Object> debugInfoMap = (Map<String, Object>) ((Map<?, ?>) metricData).remove("debug");
                                debugInfos.get(0).setMetricRunningList(
                                        this.postProcessMetricName((List<Map<String, Object>>)debugInfoMap.get("metricRunningInfo"), bizParams.getMetricList())
                                );
                                debugInfos.get(0).setMetricRunningDetail(
                                        (Map<String, Object>) debugInfoMap.get("metricRunningDetail")
                                );
                            }
                        });
            }
            // 精简指标信息，仅保留指标ID和名称
            if (CollectionUtil.isNotEmpty(bizParams.getMetricList())) {
                // Keeps only metricId and metricName per metric, so the pull data carries a small
                // list.
                bizParams.setMetricList(bizParams.getMetricList().stream()
                        .map(map -> {
                            Map<String, Object> metricItemMap = Maps.newHashMapWithExpectedSize(4);
                            metricItemMap.put("metricId", map.get("metricId"));
                            metricItemMap.put("metricName", map.get("metricName"));
                            return metricItemMap;
                        }).collect(Collectors.toList()));
            }
            // 取数成功，返回构建好的PullData快照
            PullData newPullData = new PullData();
            // buildDatatagParam copies each dataTagParam entry, so the decimalRule and dataUnit
            // that buildMetaData writes into those entries afterwards do not reach this data tag.
            newPullData.setDataTag(buildDatatagParam(context));
            Object metadata = buildMetaData(solutionStepItem, kmMetricDataList, context, actionId);
            newPullData.setMetadata(metadata);
            newPullData.setData(metricData);
            // Round-trips the data through JSON to read its "cube" node, which is null when
            // absent.
            newPullData.setCube(JSONObject.parseObject(JSONObject.toJSONString(metricData)).get("cube"));
            newPullData.setActionId(actionId);
            newPullData.setMetricList(bizParams.getMetricList());
            // Replaces each show type item's title with language.title[locale] when the item has a
            // language map and that locale has a value; otherwise the plain title stays.
            // showDefine must be a map.
            Optional.ofNullable((List<Map<String, List<Map<String, Object>>>>) ((Map<?, ?>) bizParams.getShowDefine()).get("showType"))
                    .ifPresent(sts -> sts.stream().forEach(st -> Optional.ofNullable(st.get("type"))
                    .ifPresent(m -> m.stream().forEach(mchild -> mchild.put("title", Optional.ofNullable(mchild.get("language"))
                    .map(lchild -> ((Map<String, Map<String, Object>>) lchild).get("title").get(bizParams.getLocale())).orElse(mchild.get("title")))))));
            context.setPullData(Collections.singletonList(newPullData));
            snapshot.setContext(context);

            // 处理图表信息
            ChartConvertUtil.handleChartConvert(dmcService, context, bizParams, newPullData, snapshot);
        } catch (Exception e) {
            // Only the logging differs between dataset V1 and metric requests.
            if(context.getBizParams().isDataSetV1()){
                LOGGER.error("Analyzer#doAnalyzeDataset build context error: {}", e.getMessage());
                LogUtils.buildAgileDataEngineLog("doAnalyzeDataset",
                        "U.ADE.501.0131",
                        JSON.toJSONString(kmMetricDataList),
                        "组装数据集数据报错，可能是取数端运行超时所致。失败原因:" + LogUtils.appendBracket(e.getMessage()),
                        "1.根据错误信息，检查SQL语句涉及的模型、数据集、数据库表和字段。\n" +
                                "2.确认表是否存在，字段是否可用，数据是否合理。\n" +
                                "3.修改SQL或相关配置，重新运行，若不解决，联系平台技术支持人员。");
            } else {
                LOGGER.error("构建快照失败，错误原因", e);
                LOGGER.error("Analyzer#doAnalyzeMetric build context error: {}", e.getMessage());
                LogUtils.buildAgileDataEngineLog("doAnalyzeMetric",
                        "U.ADE.501.0101",
                        JSON.toJSONString(kmMetricDataList),
                        "组装指标数据报错，可能是取数端运行超时所致。失败原因:" + LogUtils.appendBracket(e.getMessage()),
                        "1.根据错误信息，检查SQL语句涉及的模型、指标、数据库表和字段。\n" +
                                "2.确认表是否存在，字段是否可用，数据是否合理。\n" +
                                "3.修改SQL或相关配置，重新运行，若不解决，联系平台技术支持人员。");
            }
        }
        return snapshot;
    }

    @Override
    public Snapshot buildDataSetContext(Context context, String snapshotId, String actionId, List<KMMetricData> kmMetricDataList){
        // The dataset counterpart of buildMetricContext. It runs preprocessing, the empty-step
        // check, dataset authorization and column permissions, then fetches with detail steps when
        // present and classifies the result. It finishes with metadata, data with a total, the
        // data tag and chart conversion. Exceptions are logged and the snapshot is returned as it
        // stands.
        LOGGER.error("创建空快照");

        Snapshot snapshot = new Snapshot();

        try {
            LOGGER.error("处理快照数据开始");
            /* 预处理快照参数 */
            snapshot = snapshotParamsPreprocessing(context, snapshotId);
            List<SolutionStepItem> solutionStepItems = context.getBizParams().getSolutionStepItems();
            LOGGER.error("开始解析执行步骤:{}",JsonUtil.getJsonString(solutionStepItems));
            /* 执行步骤为空时标记错误码并返回 */
            if (CollectionUtils.isEmpty(solutionStepItems)){
                context.setCode("empty_solutionStep");
                snapshot.setContext(context);
                LogUtils.buildAgileDataEngineLog("solutionStepItems_is_empty", "U.ADE.501.2000", JSON.toJSONString(solutionStepItems),
                        "执行步骤为空", "请检查语义解析是否正确");
                return snapshot;
            }

            BizParams bizParams = context.getBizParams();
            // The last step of the original list defines the metadata columns.
            SolutionStepItem solutionStepItem = solutionStepItems.get(solutionStepItems.size() - 1);


            LOGGER.error("开始校验数据集权限");
            //使用场景资源权限校验,非管理员才校验权限
            if (!bizParams.isSuperAdmin() && !bizParams.isHasAuthorized() && SCENE_FN_SWITCH) {
                // Joins the titles collected by permissionCheck with "/" into one argument.
                context.setCode("user_dataset_permission_error");
                List<String> patternArguments = Lists.newArrayList();
                patternArguments.add(String.join("/", bizParams.getPatternArguments()));
                context.setPatternArguments(patternArguments);
                snapshot.setContext(context);
                LogUtils.buildAgileDataEngineLog("user_dataset_permission_error", "U.ADE.501.2005", JSON.toJSONString(bizParams.getMissingProductLineInfos()),
                        "权限校验不通过，可能是未配置对应数据集", "请登录鼎捷云平台，配置对应指标，如还未解决，则联系系统管理员处理");
                return snapshot;
            }

            //列权限校验

            ColumnPermissionValidatorUtil.validateColumnPermissions(iamService, context, kmMetricDataList, bizParams, solutionStepItems, snapshot);

            // The validator leaves a code on the context when a selected column is not permitted.
            if (!StringUtils.isEmpty(context.getCode())) {
                LogUtils.buildAgileDataEngineLog("userColPermissionsBeyond", "U.ADE.501.2007", "", "列权限校验不通过，可能是没有在鼎捷云配置部门或者公司别",
                        "请登录鼎捷云平台，配置列权限，如还未解决，则联系系统管理员处理");
                return snapshot;
            }

            /* 存在明细步骤时使用明细步骤取数 */
            List<SolutionStepItem> detailSolutionStepItems = bizParams.getDetailSolutionStepItems();
            if (CollectionUtil.isNotEmpty(detailSolutionStepItems)){
                solutionStepItems = detailSolutionStepItems;
            }




            LOGGER.error("开始进行取数");
            /* 调用取数引擎获取指定的取数数据 */
            Object datasetData = queryTransDataByMetric(context, solutionStepItems, actionId, "getData");


            /* data返回值处理 */
            /* 取数为空或者请求失败时标记错误码并返回 */
            if (datasetData == null || (datasetData instanceof ErrorCodeDto) || (datasetData instanceof Map && CollectionUtils.isEmpty((Map) datasetData)) ||
                    CollectionUtil.isEmpty(ChartConvertUtil.parseDataList(datasetData)) ||
                    ((Map) ChartConvertUtil.parseDataList(datasetData).get(0)).isEmpty()) {
                // A null result gives empty_dataSet. An empty data list returns a PullData with
                // only the action id and no code. An ErrorCodeDto with the over-limit code gives
                // execute_engine_over_data_limit and its message is logged. Every other case gives
                // execute_engine_get_data_error.
                String message = "";
                if (datasetData == null){
                    context.setCode("empty_dataSet");
                }else {
                    /* 数据列表为空时返回只带actionId的取数结果 */
                    if (CollectionUtil.isEmpty(ChartConvertUtil.parseDataList(datasetData))){
                        PullData pullData = new PullData();
                        pullData.setActionId(actionId);
                        context.setPullData(Collections.singletonList(pullData));
                        snapshot.setContext(context);
                        return snapshot;
                    }
                    if (!(datasetData instanceof Map) && datasetData instanceof ErrorCodeDto && "P.EE.500.0011".equalsIgnoreCase(((ErrorCodeDto)datasetData).getErrorCode())){
                        message = ((ErrorCodeDto)datasetData).getMessage();
                        context.setCode("execute_engine_over_data_limit");
                    }else {
                        context.setCode("execute_engine_get_data_error");
                    }

                }
                snapshot.setContext(context);
                LogUtils.buildAgileDataEngineLog("queryTransDataByDataset", "U.ADE.501.2008", actionId,
                        "取数引擎异常,".concat(message),
                        "1.打开数据流查询节点的查询方案，调大分页数。\n2.检查是否设置了问句所需的时间范围。\n3.等待30秒后重新测试，若不解决，联系平台技术支持人员。");

                return snapshot;
            }
            /* 将取数结果进行存储 */
            PullData newPullData = new PullData();

            /* 用当前步骤重建数据集的步骤，保留原步骤中的时间过滤条件 */
            rebuildDataSet(context.getBizParams(), solutionStepItems);
            /* 获取数据集元数据 */
            Object metadata = buildMetaData(solutionStepItem, kmMetricDataList, context, actionId);

            /* 设置元数据及带总数的数据 */
            newPullData.setMetadata(metadata);
            // By now rebuildDataSet has replaced the stored dataset steps with the ones just
            // fetched. buildMetaData has written decimalRule and dataUnit into matching
            // dataTagParam entries, and buildDatatagParam below copies those entries, so this data
            // tag carries them.
            newPullData.setData(ChartConvertUtil.setDataTotal(datasetData));
            /* 获取取数的cube数据源 */
            newPullData.setCube(JSONObject.parseObject(JSONObject.toJSONString(datasetData)).get("cube"));

            /* DATA标签参数获取 */
            newPullData.setDataTag(buildDatatagParam(context));
            newPullData.setActionId(actionId);
            newPullData.setDatasetList(bizParams.getDatasetList());

            /* 按当前语言替换展示类型的标题 */
            Optional.ofNullable((List<Map<String, Object>>) ((Map<String, Object>) bizParams.getShowDefine()).get("showType")).ifPresent(sts -> {
                sts.stream().forEach(st -> Optional.ofNullable((List<Map<String, Object>>) st.get("type")).ifPresent(m -> {
                    m.stream().forEach(mchild -> mchild.put("title", Optional.ofNullable((Map<String, Map<String, Object>>) mchild.get("language")).map(lchild -> lchild.get("title").get(bizParams.getLocale())).orElse(mchild.get("title"))));
                }));
            });
            context.setPullData(Collections.singletonList(newPullData));
            // Step analysis is cleared for dataset results.
            context.setStepAnalysis(Collections.EMPTY_LIST);
            snapshot.setContext(context);

            /* 非表格预览或需要创建快照时进行图表转换 */
            if (Boolean.FALSE.equals(bizParams.getTablePreviewIf()) || bizParams.getCreateSnap()) {
                // Charts are converted when tablePreviewIf is explicitly FALSE (null does not
                // count) or createSnap is set.
                ChartConvertUtil.handleChartConvert(dmcService, context, bizParams, newPullData, snapshot);
            }
        } catch (Exception e) {
            LOGGER.error("构建快照失败：", e);
            LOGGER.error("Analyzer#doAnalyzeDataSet build context error: {}", e.getMessage(), e);
            LogUtils.buildAgileDataEngineLog("doAnalyzeDataSet", "U.ADE.501.2002", JSON.toJSONString(kmMetricDataList),
                    "组装数据集数据报错，可能是取数端运行超时所致。失败原因:" + LogUtils.appendBracket(e.getMessage()),
                    "1.根据错误信息，检查SQL语句涉及的模型、指标、数据库表和字段。\n2.确认表是否存在，字段是否可用，数据是否合理。\n3.修改SQL或相关配置，重新运行，若不解决，联系平台技术支持人员。");
        }
        return snapshot;
    }


    /**
     * Replaces every stored dataset entry of bizParams with the steps just used, keeping datetime
     * filter conditions. For old and new steps with the same alias, each old filter child whose
     * left side is "datetime" moves to the same index in the new filter, replacing the child there
     * or being appended. For example, old [dt, x] with new [y0, y1] gives [dt, y1], and old [x,
     * dt] with new [y0] gives [y0, dt].
     */
    private void rebuildDataSet(BizParams bizParams, List<SolutionStepItem> solutionStepItems){
        if (!CollectionUtils.isEmpty(solutionStepItems)){
            Map<String,Object> dataset = bizParams.getDataset();
            for(String datasetId : dataset.keySet()){
                if (dataset.get(datasetId) != null){
                    List<SolutionStepItem> stepItems = JsonUtil.getList(JsonUtil.getJsonString(dataset.get(datasetId)), SolutionStepItem.class);
                    for(SolutionStepItem stepItem : stepItems){
                        for(SolutionStepItem newStepItem : solutionStepItems){
                            if (stepItem.getAlias().equals(newStepItem.getAlias())) {
                                //原执行步骤中的时间条件保留到新步骤中
                                if (newStepItem.getFilter() != null && stepItem.getFilter() != null) {
                                    List<FilterItem.FilterPart> oldChildren = stepItem.getFilter().getChildren();
                                    List<FilterItem.FilterPart> newChildren = newStepItem.getFilter().getChildren();
                                    if (!CollectionUtils.isEmpty(oldChildren)) {
                                        for (int i = 0; i < oldChildren.size(); i++) {
                                            LOGGER.error("oldChildren size: {}", oldChildren.size());
                                            LOGGER.error("newChildren get: {}", newChildren.size());
                                            FilterItem.FilterPart oldChild = oldChildren.get(i);
                                            if (oldChild.getLeft() != null && "datetime".equals(oldChild.getLeft().getDataType())) {
                                                if (newChildren.size()-1 >= i){
                                                    newChildren.remove(i);
                                                }
                                                newChildren.add(i, oldChild);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                dataset.put(datasetId, solutionStepItems);
            }

        }
    }


    /**
     * 查询excel明细数据,支持列权限的过滤和步骤参数的过滤
     *
     * @param context         上下文
     * @param actionId        取数动作id
     * @param kmMetricData    相关数据
     * @return List  excel明细数据
     */
    @Override
    public List<ExcelPullingResonseModel> getDatasetV2Data(Context context, String actionId, List<KMMetricData> kmMetricData) {
        // Collects detail rows for export per dataset. It sets the download flag and accepts one
        // to four datasets. Each step with a dataset id finds or creates a response model named
        // from datasetList. "dataset" steps get their select rebuilt from permitted columns, keep
        // only constant filters, lose groupby, sort and limit, and are fetched alone. Rows of a
        // repeated dataset are appended. An exception returns what was collected so far.
        List<ExcelPullingResonseModel> excelData = new ArrayList<>(2);
        if(context.getSysParam() == null){
            context.setSysParam(new HashMap<>(2));
        }
        context.getSysParam().put("download",true);
        /* 数据集列表为空或数量不少于5时直接返回空列表 */
        if (CollectionUtils.isEmpty(context.getBizParams().getDatasetList()) || context.getBizParams().getDatasetList().size() >= 5){
            return Collections.emptyList();
        }
        try {
            List<SolutionStepItem> solutionStepItems = context.getBizParams().getSolutionStepItems();
            BizParams bizParams = context.getBizParams();
            Map<String, List<ColDataPermissionField>> allowFieldByDataSetId = new HashMap<>(2);
            List<Map<String, Object>>  datasetList = context.getBizParams().getDatasetList();

            for (SolutionStepItem solutionStepItem : solutionStepItems) {
                // The step's dataset id is stored in the dataset object's metric field; steps
                // without one are skipped.
                String dataSetId = solutionStepItem.getDatasetObject().getMetric();
                /* 如果当前取数步骤的数据集id为空，即直接忽略此步骤 */
                if (!StringUtils.hasText(dataSetId)){
                    continue;
                }
                ExcelPullingResonseModel resonseModel;
                if(CollectionUtils.isEmpty(excelData)){
                    resonseModel = new ExcelPullingResonseModel();
                    resonseModel.setActionId(dataSetId);
                    // datasetList must contain this id; the first matching entry supplies the
                    // name.
                    resonseModel.setActionName(datasetList.stream().filter(a -> a.get("datasetId").equals(dataSetId)).collect(Collectors.toList()).get(0).get("datasetName"));
                }else{
                    List<ExcelPullingResonseModel> models = excelData.stream().filter(a -> a.getActionId().equals(dataSetId)).collect(Collectors.toList());
                    if(!CollectionUtils.isEmpty(models)){
                        resonseModel = models.get(0);
                    }else{
                        resonseModel = new ExcelPullingResonseModel();
                        resonseModel.setActionId(dataSetId);
                        resonseModel.setActionName(datasetList.stream().filter(a -> a.get("datasetId").equals(dataSetId)).collect(Collectors.toList()).get(0).get("datasetName"));
                    }
                }

                // Only steps whose dataset type is "dataset" are fetched and added to the result.
                if ("dataset".equals(solutionStepItem.getDatasetObject().getDatasetType())) {
                    List<ColDataPermissionField> allowField;
                    if (allowFieldByDataSetId.containsKey(dataSetId)) {
                        allowField = allowFieldByDataSetId.get(dataSetId);
                    } else {
                        allowField = ColumnPermissionValidatorUtil.getColumnPermissionsByDataset(iamService, bizParams, solutionStepItem, kmMetricData);
                    }
                    // 修改select
                    buildNewSelectForV2(solutionStepItem, kmMetricData, allowField);

                    // 数据集参数过滤
                    if (solutionStepItem.getFilter() != null && solutionStepItem.getFilter().getChildren() != null) {
                        // A filter child stays only if its first right operand has a data object
                        // whose contentType is "const" (any case). A field reference or a missing
                        // data object is removed. A filter left with no children is dropped.
                        solutionStepItem.getFilter().getChildren().removeIf(solutionStepItemChild -> {
                            if (solutionStepItemChild.getRight().get(0).getDataObject() == null) {
                                return true;
                            }
                            String contentType = solutionStepItemChild.getRight().get(0).getDataObject().getContentType();
                            return !"const".equalsIgnoreCase(contentType);
                        });

                        if(solutionStepItem.getFilter().getChildren().isEmpty()){
                            solutionStepItem.setFilter(null);
                        }
                    }

                    // 数据集groupBy的过滤
                    if (!CollectionUtils.isEmpty(solutionStepItem.getGroupby())) {
                        // Grouping, sorting and limit are removed so the fetch returns the detail
                        // rows.
                        solutionStepItem.setGroupby(null);
                    }

                    // 数据集排序的过滤
                    if (!CollectionUtils.isEmpty(solutionStepItem.getSort())) {
                        solutionStepItem.setSort(null);
                    }

                    //limit的过滤
                    if (solutionStepItem.getLimit() != null) {
                        solutionStepItem.setLimit(null);
                    }

                    // 调取引擎取数据
                    List<SolutionStepItem> newStep = new ArrayList<>(1);
                    newStep.add(solutionStepItem);
                    // Each step is fetched alone, with the download flag already set in the
                    // context's sysParam.
                    Object datasetData = queryTransDataByMetric(context, newStep, actionId, "getData");
                    /*取数结果不为空时进一步处理，否则返回空列表*/
                    if (datasetData != null && !(datasetData instanceof ErrorCodeDto) &&
                            (!(datasetData instanceof Map) || !CollectionUtils.isEmpty((Map) datasetData)) &&
                            !CollectionUtil.isEmpty(ChartConvertUtil.parseDataList(datasetData)) &&
                            !((Map) ChartConvertUtil.parseDataList(datasetData).get(0)).isEmpty()) {
                            /* 如果是map数据类型，取出其中的data列表 */
                            if (datasetData instanceof Map){
                                // The first fetch for a dataset sets the rows and the select-based
                                // metadata; later fetches for the same dataset append rows.
                                datasetData = ((Map) datasetData).get("data");
                                if (ObjectUtils.isEmpty(datasetData)){
                                    return Collections.EMPTY_LIST;
                                }
                                if(CollectionUtils.isEmpty(resonseModel.getData())){
                                    resonseModel.setData((List<Map<String, Object>>) datasetData);
                                    List<Map<String, Object>> metadata = buildExcelMetaData(solutionStepItem);
                                    resonseModel.setMetadata(metadata);
                                }else{
                                    /* 若重复的数据集，将data进行追加 */
                                    resonseModel.getData().addAll((Collection<? extends Map<String, Object>>) datasetData);
                                }
                            }
                            // Each model is added to the result once.
                            if (!excelData.contains(resonseModel)) {
                                excelData.add(resonseModel);
                            }

                    }else {
                        // An empty or failed fetch for any step ends the method with an empty
                        // list.
                        return Collections.EMPTY_LIST;
                    }
                }

            }

            return excelData;
        } catch (Exception e) {
            LOGGER.error("获取明细数据出错，错误信息{}", e.getMessage());
        }
        return excelData;
    }


    /**
     * 构建excel元数据信息
     */
    private List<Map<String, Object>> buildExcelMetaData(SolutionStepItem stepItem){
        // One {columnName, columnComment} per select item, in select order; LinkedHashMap keeps
        // that key order.
        List<Map<String, Object>> metadatas = new ArrayList<>(stepItem.getSelect().size());
        for (SelectItem item : stepItem.getSelect()) {
            Map<String, Object> metadata = new LinkedHashMap<>(2);
            metadata.put("columnName", item.getDataObject().getContent());
            metadata.put("columnComment",item.getDataObject().getTitle());
            metadatas.add(metadata);
        }
        return metadatas;
    }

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
        // Runs permissionCheck and dataset authorization, then column permissions, then one engine
        // call for all groups. Each dimension step then gets a response whose forward and reverse
        // entries come from attribution data with the same dimension. An entry without rows gets
        // an empty PullData; others get the data, a data tag and metadata from the last step of
        // that direction.
        AttributionDimensionResponse res = new AttributionDimensionResponse();

        // 0.鉴权
        this.permissionCheck(bizParams);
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
        if (!StringUtils.isEmpty(res.getCode())) {
            LogUtils.buildAgileDataEngineLog("userColPermissionsBeyond", "U.ADE.501.2007", "",
                    "列权限校验不通过，可能是没有在鼎捷云配置部门或者公司别",
                    "请登录鼎捷云平台，配置列权限，如还未解决，则联系系统管理员处理");
            return res;
        }
        List<AttributionDataBo> attributionDatas = queryTransDataByAnalysis(bizParams, groupedSolutionSteps);
        // A null result from the engine call also lands here.
        if (CollectionUtils.isEmpty(attributionDatas)) {
            // Error空数据
            res.setCode("empty_data");
            return res;
        }
        // Each dimension step appends one response to the list held by res, in input order.
        List<DimensionSolutionStepResponse> data = res.getGroupedSolutionSteps();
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
     * The attribution counterpart of buildMetaData. The action id is empty, business types come
     * from the step's data tags, and formatting applies only to select items whose alias has a
     * data tag entry. Returns null when the last step selects nothing.
     */
    private Object buildMetadataByAnalysis(List<SolutionStepItem> solutionStep,
                                   List<KMMetricData> kmMetricDataList, BizParams bizParams, List<Map<String, Object>> dataTagParams) {

        List<MetaDataResponseData> nullStyleFieldList = new ArrayList<>(8);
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

        String locale = Optional.ofNullable(bizParams.getLocale())
                .orElse("zh_CN");
        if (CollectionUtil.isEmpty(solutionStepItem.getSelect())) {
            return null;
        }
        MetadataItem metadataItem = new MetadataItem();
        metadataItem.setActionId("");
        // 别名/汇总方式map
        Map<String, String> alias2BizTypeMap = new HashMap<>(8);
        // peek fills the alias-to-code map while the distinct codes are collected: tags {alias a,
        // type T1} and {alias b, type T1} give codes [T1] and aliases {a: T1, b: T1}.
        List<String> bizTypes =  Optional.ofNullable(dataTagParams)
                .filter(e -> CollectionUtil.isNotEmpty(e))
                .map(ls -> ls.stream().peek(childMp -> alias2BizTypeMap.put((String) childMp.get("alias"), (String) childMp.get("businessType")))
                        .map(mp -> (String) mp.get("businessType")).distinct().collect(Collectors.toList()))
                .orElse(Collections.emptyList());
        Map<String, Object> code2BizTypeMap;
        // V1 configuration is fetched by business type code; V2 is keyed by alias from the tags
        // themselves.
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
            // Sort orders are keyed by content; for repeated content the first order wins.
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
                // A nullStyle applies when the item's content contains the field name as a
                // substring, using the first such field.
                Optional<MetaDataResponseData> data = nullStyleFieldList.stream().filter(metaDataResponseData -> dataObject.getContent().contains(metaDataResponseData.getData_name())).findFirst();
                if (data.isPresent()){
                    metadataRespData.setNullStyle(data.get().getNullStyle());
                }
            }

            // Calculated columns take their type from the compute definition via
            // getFieldOriginalType.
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
                 metadataRespData.setDescription((String) Optional.ofNullable((Map<String, String>) dataObject.getLanguage().get("title"))
                         .map(e -> e.get(locale))
                         .orElse(dataObject.getTitle()));
             } else {
                 metadataRespData.setDescription(dataObject.getTitle());
             }
            if (!resultMap.isEmpty()
                    && StringUtil.isNotBlank(resultMap.get(dataObject.getContent()))) {
                metadataRespData.setSort(resultMap.get(dataObject.getContent()));
            }

            if (alias2BizTypeMap.containsKey(dataObject.getAlias())) {
                // 查询实体： groupBy / 别名
                if ((code2BizTypeMap.containsKey(alias2BizTypeMap.get(dataObject.getAlias())) || code2BizTypeMap.containsKey(dataObject.getAlias()))) {
                    // 获取showType、decimal、decimalRule、unit等配置
                    String showType = "";
                    // V1 reads showType, decimal, decimalRule, dataUnit, isTime, isMainDimension
                    // and businessType from the code configuration. In V2 a group-by tag gets no
                    // formatting. AMOUNT gives thousand with INT_TWO decimals, "round" and unit
                    // "0". RATE gives percent without a unit. QUANTITY gives thousand with
                    // INT_MINUS_ONE decimals and an empty rule and unit. Other types and an empty
                    // tag get the AMOUNT values.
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
                    // A string column flagged isTime is treated as a date.
                    if (Boolean.TRUE.equals(isTime) && org.apache.commons.lang3.StringUtils.equals("string",
                            metadataRespData.getData_type())) {
                        metadataRespData.setData_type("date");
                    }
                    // 条件项添加数值小数方式、单位
                    Optional.ofNullable(dataTagParams)
                            .map(dtp -> dtp)
                            .ifPresent(op -> op.forEach(opitem -> {
                                // The chosen decimalRule and unit are written back into the step's
                                // data tag entries that have this alias.
                                if (org.apache.commons.lang3.StringUtils.equals((String) opitem.get("alias"), dataObject.getAlias())) {
                                    opitem.put("decimalRule", decimalRule);
                                    opitem.put("dataUnit", unit);
                                }
                            }));
                    // TRANS_MAP turns "none" into an empty string; other show types pass through.
                    metadataRespData.setPercent(TRANS_MAP.getOrDefault(showType,showType));// 兼容百分比和其他的值
                    metadataRespData.setDecimal(decimal);
                }
            }
            // field为空列表
            metadataRespData.setField(Collections.emptyList());
            // Every field is appended to the response data. On the first append the data gets a
            // fresh list, the name "data" and the type "object".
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
     * Both values are immutable empty collections.
     */
    private PullData buildEmptyPullData() {
        PullData data = new PullData();
        data.setData(Collections.EMPTY_LIST);
        data.setMetadata(Collections.EMPTY_MAP);
        return data;
    }

    /**
     * Strips every non-constant filter condition from all steps in bizParams and drops filters
     * left empty, then exports through postExport via queryTransDataByMetric.
     */
    @Override
    public Object getMetricData(Context context, String actionId, KMMetricData kmMetricData) throws Throwable {
        List<SolutionStepItem> solutionStepItems = context.getBizParams().getSolutionStepItems();
        for(SolutionStepItem stepItem : solutionStepItems){
            if(stepItem.getFilter()!=null && stepItem.getFilter().getChildren() != null){
                stepItem.getFilter().getChildren().removeIf(child -> {
                    if(child.getRight().get(0).getDataObject() == null){
                        return true;
                    }
                    String contentType = child.getRight().get(0).getDataObject().getContentType();
                    return !("const".equalsIgnoreCase(contentType));
                });

                if (stepItem.getFilter().getChildren().isEmpty()){
                    stepItem.setFilter(null);
                }
            }
        }

        return queryTransDataByMetric(context, solutionStepItems, actionId,"download");
    }

    /**
      * @Description 后处理metricName
      */
    private List<MetricDebugInfo.MetricRunningListItem> postProcessMetricName(List<Map<String, Object>> metricRunningInfo, List<Map<String, Object>> metricList) {
        // Removes fieldSchema from each metric entry in place while mapping metricId to
        // metricName. Metric ids must be unique and names non-null, since Collectors.toMap rejects
        // duplicate keys and null values.
        Map<String, String> metricId2Name = metricList.stream()
                .peek(mp -> mp.remove("fieldSchema"))
                .collect(Collectors.toMap(mp -> (String)mp.get("metricId"), mp -> (String) mp.get("metricName")));
        List<MetricDebugInfo.MetricRunningListItem> metricRunningListItems = JSON.parseArray(JSON.toJSONString(metricRunningInfo),MetricDebugInfo.MetricRunningListItem.class);
        if(CollectionUtil.isNotEmpty(metricRunningListItems)) {
            recAssign(metricRunningListItems, metricId2Name);
        }
        return metricRunningListItems;
    }

    /**
     * Each item's name comes from the map, with an empty string for unknown ids.
     */
    private void recAssign(List<MetricDebugInfo.MetricRunningListItem> metricRunningListItems, Map<String, String> metricId2Name) {
        if(CollectionUtil.isEmpty(metricRunningListItems)) {
            return;
        }
        metricRunningListItems.stream().forEach(item -> {
          item.setMetricName(metricId2Name.getOrDefault(item.getMetricId(),
                  ""));
        });
    }

    /**
     * Builds the engine request. sysParam is this action's entry of the context sysParam, modified
     * in place, or a new map; it gets userId, metricType ("datasetV2", "dataset" or "metric") and
     * the download flag. The extension carries V2 dataset definitions, permissions with roles and
     * rows, and product lines, and steps and extension are JSON round-tripped. type "download"
     * calls postExport and anything else post. Exceptions are logged and return null, which
     * callers read as an empty result.
     */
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
                List<DatasetListItem> datasetItems = JSON.parseArray(JSON.toJSONString(bizParams.getDatasetList()), DatasetListItem.class);
                for (DatasetListItem datasetItem : datasetItems) {
                    Map<Object, Object> item = new HashMap<>(8);
                    item.put("datasetId", datasetItem.getDatasetId());
                    item.put("mappingFields", datasetItem.getMappingFields());
                    item.put("modelCode", datasetItem.getModelCode());
                    item.put("modelId", datasetItem.getModelId());
                    item.put("cubeId",datasetItem.getCubeId());
                    if (datasetItem.getQueryMode() != null) {
                        item.put("queryMode",datasetItem.getQueryMode());
                    }
                    if (datasetItem.getFieldSchema() == null) {
                        item.put("dictionary", Collections.emptyList());
                    } else {
                        item.put("dictionary", datasetItem.getFieldSchema());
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
            // context.isDataSet() selects "dataset" or "appData" as the permission scope, and the
            // app code is passed as the system id.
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
    public List<AttributionDataBo> queryTransDataByAnalysis(BizParams bizParams, List<DimensionSolutionStep> groupedSolutionSteps) {
        // Uses the same extension layout as queryTransDataByMetric, with only userId in sysParam.
        // Dynamic dates in each group's forward and reverse steps are resolved before
        // serialization.
        Map<Object, Object> permissionMap = new HashMap<>(4);
        Map<Object, Object> extensionMap = new HashMap<>(4);
        permissionMap.put("roles", bizParams.getRoles());
        List<Object> dataSetList = new ArrayList<>();
        if (bizParams.isDataSetV2()) {
            List<DatasetListItem> datasetItems = JSON.parseArray(JSON.toJSONString(bizParams.getDatasetList()), DatasetListItem.class);
            for (DatasetListItem datasetItem : datasetItems) {
                Map<Object, Object> item = new HashMap<>(8);
                item.put("datasetId", datasetItem.getDatasetId());
                item.put("mappingFields", datasetItem.getMappingFields());
                item.put("modelCode", datasetItem.getModelCode());
                item.put("modelId", datasetItem.getModelId());
                if (datasetItem.getQueryMode() != null) {
                    item.put("queryMode",datasetItem.getQueryMode());
                }
                if (datasetItem.getFieldSchema() == null) {
                    item.put("dictionary", Collections.emptyList());
                } else {
                    item.put("dictionary", datasetItem.getFieldSchema());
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
        // Built after the date resolution, so the serialized groups carry the resolved values.
        AttributeInquirerDto attributeInquirerDto = new AttributeInquirerDto();
        attributeInquirerDto.setEocMaps(JsonUtil.coverListMapObjectToListMapString(bizParams.getEocMaps()));
        attributeInquirerDto.setExtension(JsonUtil.getObject(JsonUtil.getJsonString(extensionMap)));
        attributeInquirerDto.setSysParam(sysParam);
        attributeInquirerDto.setTenantId(bizParams.getTenantId());
        attributeInquirerDto.setGroupedSolutionSteps(JsonUtil.getList(JsonUtil.getJsonString(groupedSolutionSteps)));
        List<AttributionDataBo> response = null;
        try {
            // Failures are logged and give null, which buildAttributionDimensionResponse reports
            // as empty_data.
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
        // When any step has a filter, a first buildSolustionStepDataTime call with no values fills
        // sqlDataTimes from the steps. converDynamicTime then runs those fragments, and a second
        // call writes the results back. Steps without any filter stay unchanged.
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
        // Fragments are concatenated after "SELECT " and cut at the last comma, so each must end
        // with one: "f1 AS x," and "f2 AS y," become "SELECT f1 AS x,f2 AS y". The result map of
        // that single query is handed to buildSolustionStepDataTime for the write-back.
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

    /**
     * Builds one metadata field per select item of the given step. Each field gets its name from
     * the alias, isTime and isMainDimension from the first data tag with that alias, a
     * detailed-permission flag for masked fields and a nullStyle from KM metadata. It also gets a
     * data type, a localized description, a sort order and formatting from the business-type
     * configuration. Returns null when nothing is selected.
     */
    private Object buildMetaData(SolutionStepItem solutionStepItem, List<KMMetricData> kmMetricDataList, Context context, String actionId) {

        List<MetaDataResponseData> nullStyleFieldList = new ArrayList<>(8);
        // Only KM metadata whose indicator id equals this step's dataset id contributes nullStyle
        // fields.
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
        String locale = Optional.ofNullable(context.getBizParams().getLocale()).orElse("zh_CN");

        if (CollectionUtil.isEmpty(solutionStepItem.getSelect())) return null;
        MetadataItem metadataItem = new MetadataItem();
        metadataItem.setActionId(actionId);

        // alias -> businessType
        Map<String, String> alias2BizTypeMap = new HashMap<>(8);

        // Only tags with a non-null businessType enter the alias map and the code list.
        List<String> bizTypes = Optional.ofNullable(context.getBizParams().getDataTagParam()).filter(e -> CollectionUtil.isNotEmpty((List) e))
                .map(ls -> ((List<Map<String, String>>) ls).stream().filter(map -> map.get("businessType") != null).peek(child -> {
                    alias2BizTypeMap.put(child.get("alias"), child.get("businessType"));
                }).map(mp -> mp.get("businessType")).distinct().collect(Collectors.toList())).orElse(Collections.emptyList());

        Map<String, Object> code2BizTypeMap;
        // V1 loads configuration per code; V2 keys each tag by its alias via buildBizTypeToV2.
        if (context.isDataSetV1()) {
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

            // Tags are matched by alias, and only the first match sets isTime and isMainDimension.
            List<Map<String, Object>> dataTags = finalDataTagList.stream().filter(tag -> org.apache.commons.lang3.StringUtils.equals((String) tag.get("alias"), dataObject.getAlias())).collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(dataTags)) {
                Map<String, Object> dataTag = dataTags.get(0);
                Boolean isTime = dataTag.get("isTime") == null ? null : (Boolean) dataTag.get("isTime");
                Boolean isMainDimension = dataTag.get("isMainDimension") == null ? null : (Boolean) dataTag.get("isMainDimension");
                metadataRespData.setIsTime(isTime);
                metadataRespData.setIsMainDimension(isMainDimension);
            }
            List<ColDataPermissionField> maskedSelectFields = bizParams.getMaskedSelectFields();
            if (!CollectionUtil.isEmpty(maskedSelectFields)) {
                maskedSelectFields.forEach (maskedSelectField ->{
                    // A selected field found among the masked fields is marked as having detailed
                    // permissions.
                    if (maskedSelectField.getField().equals(metadataRespData.getData_name())) {
                        metadataRespData.setIsDetailedPermissions(true);
                    }
                });
            }

            if (!CollectionUtils.isEmpty(nullStyleFieldList)) {

                Optional<MetaDataResponseData> data = nullStyleFieldList.stream().filter(metaDataResponseData -> dataObject.getContent().contains(metaDataResponseData.getData_name())).findFirst();
                if (data.isPresent()) {
                    metadataRespData.setNullStyle(data.get().getNullStyle());
                }
            }

            //若字段是计算列，data_type需要路线图定义的原始类型
            if ("calculate".equals(dataObject.getContentType())) {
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
            // leads to the default branch.
            if (alias2BizTypeMap.containsKey(dataObject.getAlias()) && StringUtils.hasText(alias2BizTypeMap.get(dataObject.getAlias())) &&
                    (code2BizTypeMap.containsKey(alias2BizTypeMap.get(dataObject.getAlias())) || code2BizTypeMap.containsKey(dataObject.getAlias()))) {
                String percent;
                String biz = "";
                Integer decimal;
                String decimalRule;
                String unit;
                if (context.isDataSetV1()) {
                    percent = Optional.ofNullable((Map<String, Object>) code2BizTypeMap.get(alias2BizTypeMap.get(dataObject.getAlias()))).map(mp -> (String) mp.get("showType")).orElse("");
                    decimal = Optional.ofNullable((Map<String, Object>) code2BizTypeMap.get(alias2BizTypeMap.get(dataObject.getAlias()))).map(mp -> (Integer) mp.get("decimal")).orElse(null);
                    decimalRule = Optional.ofNullable((Map<String, Object>) code2BizTypeMap.get(alias2BizTypeMap.get(dataObject.getAlias()))).map(mp -> (String) mp.get("decimalRule")).orElse(null);
                    unit = Optional.ofNullable((Map<String, Object>) code2BizTypeMap.get(alias2BizTypeMap.get(dataObject.getAlias()))).map(mp -> (String) mp.get("dataUnit")).orElse(null);
                    biz = Optional.ofNullable((Map<String, Object>) code2BizTypeMap.get(alias2BizTypeMap.get(dataObject.getAlias()))).map(mp -> (String) mp.get("businessType")).orElse("");
                } else {
                    // In V2 the configuration for an alias is its own data tag, so a group-by tag
                    // gets no formatting. Known business types get fixed presets. AMOUNT gives
                    // thousand, INT_TWO decimals, "round" and unit "0". RATE gives percent without
                    // a unit. QUANTITY gives thousand with INT_MINUS_ONE decimals and an empty
                    // rule and unit.
                    Map<String, Object> dataTag = (Map<String, Object>) code2BizTypeMap.get(dataObject.getAlias());
                    if (!CollectionUtils.isEmpty(dataTag)) {
                        biz = (String) dataTag.get("businessType");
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
                // The chosen decimalRule and unit are written back into every dataTagParam entry
                // with this alias, where a later buildDatatagParam call picks them up.
                Optional.ofNullable(context.getBizParams().getDataTagParam()).map(dtp -> (List<Map<String, Object>>) dtp).ifPresent(op -> op.forEach(opitem -> {
                    if (org.apache.commons.lang3.StringUtils.equals((String) opitem.get("alias"), dataObject.getAlias())) {
                        opitem.put("decimalRule", d);
                        opitem.put("dataUnit", u);
                    }
                }));


                // "none" becomes an empty string, while "percent" or "thousand" stay as they are.
                metadataRespData.setPercent(TRANS_MAP.getOrDefault(percent, percent));
                metadataRespData.setDecimal(decimal);
            }
            metadataRespData.setField(Collections.emptyList());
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
     * Maps each non-empty tag's alias to the tag itself; with duplicate aliases the last tag wins.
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

    /**
     * Each tag is copied without null values and with keys renamed by TRANS_MAP, so {alias: a,
     * title: T, businessType: null} becomes {field: a, title: T}. The nulls must go because
     * Collectors.toMap rejects null values.
     */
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


    /**
     * Looks up the compute list by the column's content and uses its first entry. A "DateFormat"
     * function gives "datetime", and any other function gives the column's own type through
     * TRANS_MAP. Without a compute entry the type is "string".
     */
    private static String getFieldOriginalType(SolutionStepItem step, DataObject dataObject) {
        Iterator iterator = ((List) Optional.ofNullable(step.getComputeList())
                .map(map -> map.get(dataObject.getContent())).orElseGet(Collections::emptyList)).iterator();
        if (iterator.hasNext()) {
            Map<String, Object> computeMap = (Map<String, Object>) iterator.next();
            if ("DateFormat".equals(computeMap.get("calFunction"))) {
                return "datetime";
            } else {
                return TRANS_MAP.getOrDefault(dataObject.getDataType(), dataObject.getDataType());
            }
        }
        return "string";
    }

    private static List<Map<String, Object>> getParamsFromCompute(Map<String, Object> computeMap) {
        return Optional.ofNullable((List<Map<String, Object>>) computeMap.get("params")).orElseGet(Collections::emptyList);
    }

    private Object buildProductInfoParam(String tenantId, String userToken, String locale) {
        return edgeDataService.getEdgeDBTypeInfo(tenantId, locale, userToken, locale);
    }

    private void completeTimeUnit(List<Map<String, Object>> data, BizParams bizParams) {
        List<Map<String, Object>> aliasGrains = (List<Map<String, Object>>) ((Map<String, Object>) bizParams.getShowDefine()).get("aliasGrain");
        List<AliasGrain> agList = JSON.parseArray(JSON.toJSONString(aliasGrains), AliasGrain.class);
        Optional.ofNullable(agList).ifPresent(ags -> {
            Map<String, String> alias2GrainMap = ags.stream().collect(Collectors.toMap(AliasGrain::getAlias, m -> Optional.ofNullable(m.getGrain()).orElse("")));
            for (Map<String, Object> item : data) {
                alias2GrainMap.entrySet().stream().forEach(ag -> {
                    if (item.containsKey(ag.getKey())) {
                        Object targetValue = item.get(ag.getKey());
                        item.put(ag.getKey(), Strings.concat(targetValue instanceof String ? (String) targetValue : String.valueOf(targetValue), TimeGrain.getDespByGrain(ag.getValue())));
                    }
                });

            }
        });
    }

    /**
     * Times permissionCheck and copies showDefine's dimensionInterval (null when absent) onto
     * bizParams. It then returns a new Snapshot without a context, carrying the given id or a
     * generated one.
     */
    private Snapshot snapshotParamsPreprocessing(Context context, String snapshotId) {
        StopWatch stopWatch = new StopWatch();
        stopWatch.start("permissionCheck");
        permissionCheck(context.getBizParams());
        stopWatch.stop();
        LOGGER.info("AdeServiceImpl#permissionCheck elapse time: {}", stopWatch.getTotalTimeMillis());
        BizParams bizParams = context.getBizParams();
        bizParams.setDimensionInterval((Map) Optional.ofNullable(bizParams.getShowDefine()).map(sdf -> (Map<String, String>) ((Map<String, Object>) sdf).get("dimensionInterval")).orElse(null));
        Snapshot snapshot = new Snapshot();
        if (!StringUtils.hasLength(snapshotId)) {
            snapshotId = snapshot.setSnapshotId(bizParams.getTenantId(), bizParams.getRuleId() == null ? "" : bizParams.getRuleId(), CollectionUtils.isEmpty(context.getBizParams().getEocMaps()) ? null : context.getBizParams().getEocMaps().get(0));
        }
        snapshot.setSnapshotId(snapshotId);
        return snapshot;
    }



    /**
     * Replaces the step's select with every permitted field of its dataset's KM metadata,
     * dimensions first and then measures, in KM order. For example, dimensions [d1,d2] and
     * measures [m1] with allowed {d2,m1} give [d2,m1]. Missing KM metadata, an empty permission
     * list or no permitted field throws BusinessException, which getDatasetV2Data catches.
     */
    private void buildNewSelectForV2(SolutionStepItem stepItem, List<KMMetricData> kmMetricData, List<ColDataPermissionField> allowField) {
        String datasetId = stepItem.getDatasetObject().getMetric();
        KMMetricData matchedMetricData = kmMetricData.stream()
                .filter(data -> datasetId.equals(data.getIndicatorId()))
                .findFirst().orElse(null);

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
     * Each item is a plain field reference: alias and content are the field name, source is the
     * step's dataset alias, and title is the field's name.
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
