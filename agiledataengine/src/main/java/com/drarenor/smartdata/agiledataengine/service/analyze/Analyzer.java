/*
 * Turns analysis requests into Snapshot results. Scene, metric or dataset definitions are fetched
 * through themeMapService (KM), a Context is built from the request, dynamic time expressions are
 * evaluated with one SQL SELECT, adeService pulls the data, and the saved snapshot is announced
 * through sendService. For metric and dataset requests, per-step semantic labels are built in a
 * CompletableFuture that writes into the same Context while the calling thread builds the
 * snapshot, and the caller waits for it before saving. The static thread locals analyzerTL,
 * dataModelTL, elementsTL and localeTL carry state between this class and the step converter, and
 * they are removed in whenComplete and finally blocks. Other entry points produce an Excel share
 * URL through DMC, a readable text of the solution steps, table field metadata filtered by column
 * permission, and attribution dimensions.
 */
package com.drarenor.smartdata.agiledataengine.service.analyze;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.app.service.DWServiceContext;
import com.drarenor.smartdata.agiledataengine.anylaze.IAnalyzer;
import com.drarenor.smartdata.agiledataengine.core.config.XxlJobConfig;
import com.drarenor.smartdata.agiledataengine.metric.model.DataEnum;
import com.drarenor.smartdata.agiledataengine.metric.model.DatasetListItem;
import com.drarenor.smartdata.agiledataengine.metric.model.DebugMode;
import com.drarenor.smartdata.agiledataengine.metric.model.FieldSchemaItem;
import com.drarenor.smartdata.agiledataengine.metric.model.FilterItem;
import com.drarenor.smartdata.agiledataengine.metric.model.KMMetricData;
import com.drarenor.smartdata.agiledataengine.metric.model.LangItem;
import com.drarenor.smartdata.agiledataengine.metric.model.MetricDebugInfo;
import com.drarenor.smartdata.agiledataengine.metric.model.MetricListItem;
import com.drarenor.smartdata.agiledataengine.metric.model.SelectItem;
import com.drarenor.smartdata.agiledataengine.metric.model.SolutionStepItem;
import com.drarenor.smartdata.agiledataengine.metric.model.TemplateReplaceVars;
import com.drarenor.smartdata.agiledataengine.metric.model.TimeGrain;
import com.drarenor.smartdata.agiledataengine.model.AdeInstantRequest;
import com.drarenor.smartdata.agiledataengine.model.AdeRequest;
import com.drarenor.smartdata.agiledataengine.model.AnalysisFilterItem;
import com.drarenor.smartdata.agiledataengine.model.AttributionDimensionRequest;
import com.drarenor.smartdata.agiledataengine.model.AttributionDimensionResponse;
import com.drarenor.smartdata.agiledataengine.model.Context;
import com.drarenor.smartdata.agiledataengine.model.DataCenterCube;
import com.drarenor.smartdata.agiledataengine.model.DmcFileRequest;
import com.drarenor.smartdata.agiledataengine.model.DmcFileResponse;
import com.drarenor.smartdata.agiledataengine.model.DmcShareFileRequest;
import com.drarenor.smartdata.agiledataengine.model.ErrorCodeDto;
import com.drarenor.smartdata.agiledataengine.model.ExcelPullingResonseModel;
import com.drarenor.smartdata.agiledataengine.model.GroupAnalysis;
import com.drarenor.smartdata.agiledataengine.model.IAMColPermission;
import com.drarenor.smartdata.agiledataengine.model.MetaDataResponse;
import com.drarenor.smartdata.agiledataengine.model.MetaDataResponseData;
import com.drarenor.smartdata.agiledataengine.model.ReportScene;
import com.drarenor.smartdata.agiledataengine.model.Snapshot;
import com.drarenor.smartdata.agiledataengine.pojo.BizParams;
import com.drarenor.smartdata.agiledataengine.pojo.PullData;
import com.drarenor.smartdata.agiledataengine.property.ModuleProperty;
import com.drarenor.smartdata.agiledataengine.repository.dao.IDynamicDao;
import com.drarenor.smartdata.agiledataengine.service.AdeService;
import com.drarenor.smartdata.agiledataengine.service.AgileDataEchoService;
import com.drarenor.smartdata.agiledataengine.service.ChatBiService;
import com.drarenor.smartdata.agiledataengine.service.DmcService;
import com.drarenor.smartdata.agiledataengine.service.IamService;
import com.drarenor.smartdata.agiledataengine.service.SendService;
import com.drarenor.smartdata.agiledataengine.service.ThemeMapService;
import com.drarenor.smartdata.agiledataengine.service.trans.SolutionStepConvertToSql;
import com.drarenor.smartdata.agiledataengine.util.AgileDataEchoUtil;
import com.drarenor.smartdata.agiledataengine.util.CollectionUtil;
import com.drarenor.smartdata.agiledataengine.util.DateTimeUtil;
import com.drarenor.smartdata.agiledataengine.util.ExcelUtil;
import com.drarenor.smartdata.agiledataengine.util.JsonUtil;
import com.drarenor.smartdata.agiledataengine.util.LogUtils;
import com.drarenor.smartdata.agiledataengine.util.MapUtils;
import com.drarenor.smartdata.agiledataengine.util.StringReplaceUtil;
import com.drarenor.smartdata.agiledataengine.util.StringUtil;
import com.github.houbb.opencc4j.util.ZhTwConverterUtil;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import org.apache.logging.log4j.ThreadContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;

/**
 * 数据解析Service
 */
@Service("analyzer")
public class Analyzer implements IAnalyzer {

    private static final Logger LOGGER = LoggerFactory.getLogger(Analyzer.class);
    @Autowired
    private SendService sendService;
    @Autowired
    private AdeService adeService;
    @Autowired
    private ThemeMapService themeMapService;
    @Autowired
    private AgileDataEchoService agileDataEchoService;
    @Autowired
    private DmcService dmcService;
    @Autowired
    private IamService iamService;
    /**
     * Runs the generated SELECT in converDynamicTime, which evaluates all dynamic time expressions
     * of a request in one query.
     */
    @Autowired
    private IDynamicDao dynamicMapper;
    @Autowired
    private ChatBiService chatBiService;
    /**
     * Only getDeployCloud() is read, in doAnalyzeDataSet, to choose which sendMessage overload
     * publishes the snapshot message.
     */
    @Autowired
    XxlJobConfig xxlJobConfig;

    /**
     * doAnalyze checks these with a case-sensitive contains, after its case-insensitive
     * special/snapshot/instant tests. Both values go to buildScreenContextBySnapshot, but
     * sync-instant returns before the snapshot is saved or announced.
     */
    public static final List<String> SCREEN_TYPES = Arrays.asList("sync-instant","sync-snapshot");


    /**
     * Holds the expression text that getEssentialFactor reads right after solutionStepConvert();
     * this class itself only reads and removes it. All four thread locals are inheritable, but the
     * async lambdas set localeTL themselves, because common-pool worker threads are reused rather
     * than created per call and so do not inherit from each caller.
     */
    public static final InheritableThreadLocal<String> analyzerTL = new InheritableThreadLocal<>();
    /**
     * Extra identifier-to-title pairs that getEssentialFactor merges with its locally built
     * titles; a null value is replaced by an empty map there.
     */
    public static final InheritableThreadLocal<Map<String, Object>> dataModelTL = new InheritableThreadLocal<>();
    /**
     * Reset to a new empty LinkedHashMap before every solutionStepConvert() call, so elements
     * collected for one step or request do not carry into the next.
     */
    public static final InheritableThreadLocal<Map<String, List<String>>> elementsTL = new InheritableThreadLocal<>();
    /**
     * Locale for the step converter. It is set from the request locale, with zh_CN as the default,
     * before conversion and removed afterwards.
     */
    public static final InheritableThreadLocal<String> localeTL = new InheritableThreadLocal<>();


    /**
     * 进行数据解析
     * @param data 解析请求的实体
     * @param analyzeType 快照类型
     * @return Snapshot 解析完成之后的快照数据
     */
    @Override
    public Snapshot doAnalyze(AdeRequest data, String analyzeType) {
        // The PtxId value from the log4j thread context, which may be null, becomes the request's
        // pinpoint id and is echoed in exception reports such as the one below.
        String pinpointId = ThreadContext.get("PtxId");
        data.setPinpointId(pinpointId);
        ReportScene reportScene = null;
        // Special requests and requests without a scene code skip the lookup. reportScene then
        // stays null, so processingRequest, the builders and the classification line all have to
        // accept null.
        if (!"special".equals(analyzeType) && StringUtil.isNotBlank(data.getSceneCode())) {
            //获取场景
            reportScene = themeMapService.querySceneMaps(data.getTenantId(), data.getUserToken(), data.getLocale(), data.getSceneCode());

            // A scene without an actionId is reported to the echo service, but the call continues
            // with whatever actionId the request already carried; only a found actionId overwrites
            // it.
            if (!StringUtils.hasLength(reportScene.getActionId())) {
                LOGGER.error("agiledata_adt_请求的回参，问题位置：获取场景配置，场景id:" + data.getSceneCode() + "，问题描述：场景不存在，发生时间：" + DateTimeUtil.getTodayTimeUseDefaultPattern() + "，错误内容：场景id:" + data.getSceneCode() + "，可能原因及排错指引：请确认当前是否正在发版，或该场景是否被误删除");
                agileDataEchoService.exceptionSubmit(data.getUserToken(), data.getTenantId(), data.getLocale(),
                        AgileDataEchoUtil.buildSubmitParams(data.getMessageId(), data.getPinpointId(), "ade",
                                "ade", "数据拉取组件(ADE)->知识图谱组件(KM),场景不存在",
                                "场景id:" + data.getSceneCode(), "请确认当前是否正在发版，或该场景是否被误删除"));
            } else {
                data.setActionId(reportScene.getActionId());
            }
        }
        //正式拉取前，处理请求数据
        Context context = Context.processingRequest(data, analyzeType, reportScene, null);
        // The scene classification is wrapped in a one-element list. With no scene, or a scene
        // without a classification, the built classifications become null rather than an empty
        // list.
        context.getBizParams().setBuiltClassifications(Objects.isNull(reportScene) ? null : Objects.isNull(reportScene.getClassification()) ? null : Arrays.asList(reportScene.getClassification()));
        //构建快照,对数据准备计算信息
        Snapshot snapshot;
        // Dispatch on analyzeType: special, snapshot and instant are matched ignoring case, and
        // sync-instant and sync-snapshot exactly. Any other type leaves a new Snapshot without a
        // context, which the check below turns into an empty_data result.
        if ("special".equalsIgnoreCase(analyzeType)) {
            snapshot = adeService.buildContextBySpecial(context, reportScene, data.getSnapshotId());
        } else if ("snapshot".equalsIgnoreCase(analyzeType)) {
            snapshot = adeService.buildContextBySnapshot(context, reportScene, data.getSnapshotId());
        } else if ("instant".equalsIgnoreCase(analyzeType)) {
            snapshot = adeService.buildContextByInstant(context, reportScene, data.getSnapshotId());
        } else if (SCREEN_TYPES.contains(analyzeType)) {
            snapshot = adeService.buildScreenContextBySnapshot(context, reportScene, data.getSnapshotId());
        } else {
            snapshot = new Snapshot();
        }
        // A null from a builder is read as a permission mismatch: a fresh snapshot is returned
        // holding the request context with code user_permissions_not_match.
        if (snapshot == null) {
            snapshot = new Snapshot();
            context.setCode("user_permissions_not_match");
            snapshot.setContext(context);
            return snapshot;
        }

        // A missing context or empty pull data ends with code empty_data. The request context
        // replaces whatever context the snapshot held, so builder details are dropped.
        if (Objects.isNull(snapshot.getContext()) || CollectionUtils.isEmpty(snapshot.getContext().getPullData())) {
            LOGGER.error("没抓到Pulling数据，故直接跳过");
            context.setCode("empty_data");
            snapshot.setContext(context);
            return snapshot;
        } else if (StringUtil.isNotBlank(snapshot.getContext().getCode()) || StringUtil.isNotBlank(snapshot.getContext().getErrorCode())) {
            // A code or errorCode set by the builder is passed back untouched, and nothing is
            // saved or published.
            return snapshot;
        } else {
            // sync-instant stops here with the built data; sync-snapshot and the other types go on
            // to persistence.
            if ("sync-instant".equalsIgnoreCase(analyzeType)) {
                return snapshot;
            }
            if (StringUtils.hasLength(data.getSnapshotId())) {
                //使用历史快照id，则快照id不变
                snapshot.setSnapshotId(data.getSnapshotId());
            }
            // hasData runs before saving, so the saved snapshot carries its data marker.
            snapshot.hasData(snapshot);
            //根据context，生成数据
            String snapshotId = adeService.saveDataSnapshot(data.getTenantId(), snapshot.getContext().getBizParams().getLocale(), data.getUserToken(), snapshot);
            // A blank id from saveDataSnapshot marks the save as failed. The error code and the
            // user-facing message go onto the snapshot's own context, and no message is published.
            if (StringUtil.isBlank(snapshotId)) {
                snapshot.getContext().setErrorCode("save_original_snapshot_data_error");
                snapshot.getContext().setErrorMessage("结果加载异常，请尝试重新提问或稍后重试。");
                return snapshot;
            }
            // A message is published only when the request reused a snapshot id or the returned id
            // contains ADE_Snapshot. Otherwise the returned id is set on the snapshot and it is
            // returned without a message; for example, a new request whose save returns an id
            // without that text just gets the id assigned.
            if (StringUtils.hasLength(data.getSnapshotId()) || snapshotId.contains("ADE_Snapshot")) {
                //记录历史快照时间
                context.getBizParams().setSnapshotTime(DateTimeUtil.getTodayTimeUseDefaultPattern());
                //设置消息对象
                Map<String, Object> params = new HashMap<>(4);
                // The message carries the snapshot's own id, not the string just returned by
                // saveDataSnapshot, together with the tenant, the mock flag and the user token.
                params.put("snapshotId", snapshot.getSnapshotId());
                params.put("tenantId", data.getTenantId());
                params.put("isMock", data.getMock());
                params.put("token", data.getUserToken());
                //发送消息队列
                sendService.sendMessage(JsonUtil.getJsonString(params), "direct", "athena.event.message.adt");
            } else {
                return snapshot.setSnapshotId(snapshotId);
            }
        }
        return snapshot;
    }


    /**
     * Builds an Excel file of the detail data for the first action metric, uploads it to DMC and
     * returns a share URL. Failures come back as status strings instead of exceptions:
     * empty_actionId, download_error or download_quantity_limit. When KM returns no data the
     * result is null.
     */
    @Override
    public String getFileDetailUrl(AdeRequest data) {


        if (CollectionUtils.isEmpty(data.getActionMetricList())) {
            return "empty_actionId";
        }
        // Only the first entry of actionMetricList is used, and its actionId overwrites the
        // request's own actionId.
        String actionId = data.getActionMetricList().get(0).getActionId();
        data.setActionId(actionId);
        // When the actionId contains '-', the first part is dropped and the remaining parts are
        // the ids to query; without a '-', the whole actionId is the id. Example: 'a-101-102'
        // queries [101, 102], while '101' queries [101].
        String[] dataSetIdArray = data.getActionId().split("-");
        int from = 1;
        if(dataSetIdArray.length==1){
            from = 0;
        }
        //根据指标id，调用km接口，获取指标数据
        List<KMMetricData> kmDataSetDataList = themeMapService.queryMetricOrDataSetData(data.getTenantId(), data.getUserToken(), data.getLocale(), Arrays.asList(Arrays.copyOfRange(dataSetIdArray, from, dataSetIdArray.length)));
        if (CollectionUtils.isEmpty(kmDataSetDataList)) {
            return null;
        }

        // The context is built as an instant request seeded with the first KM entry, and dynamic
        // times are resolved before any data is fetched.
        Context context = Context.processingRequest(data, "instant", null, CollectionUtils.isEmpty(kmDataSetDataList) ? null : kmDataSetDataList.get(0));

        //处理动态时间
        converDynamicTime(context, kmDataSetDataList);

        Object dataList;
        try {
            // Any Throwable from getMetricData, errors included, becomes download_error; only its
            // message is logged.
            dataList = adeService.getMetricData(context, data.getActionId(), kmDataSetDataList.get(0));
        } catch (Throwable throwable) {
            LOGGER.error("获取指标或数据集明细数据异常{}", throwable.getMessage());
            return "download_error";
        }

        // ObjectUtils.isEmpty treats null and empty strings, arrays, collections and maps as
        // empty, and each of these is reported as download_quantity_limit.
        if (ObjectUtils.isEmpty(dataList)) {
            return "download_quantity_limit";
        }

        // An ErrorCodeDto returned in place of data is mapped to download_error.
        if (dataList instanceof ErrorCodeDto) {
            return "download_error";
        }

        // The sheet is titled with the chart title when it has text, otherwise with the question.
        // An empty file name means creating the Excel file failed.
        String fileName = ExcelUtil.createExcel(StringUtils.hasText(data.getChartTitle()) ? data.getChartTitle() : data.getQuestion(), dataList, data.getLocale());
        if (!StringUtils.hasLength(fileName)) {
            return "download_error";
        }

        // The DMC token is obtained with the module's configured user and password, not the
        // caller's token; an empty token ends the download.
        String token = dmcService.getDMCUserToken(data.getTenantId(), ModuleProperty.DMC_USER, ModuleProperty.DMC_PASSWORD);
        if (!StringUtils.hasLength(token)) {
            return "download_error";
        }

        // The uploaded file is shared with allowCount 1 and deleteFile set. A null upload response
        // and an empty share URL both end as download_error.
        DmcFileResponse fileResponse = dmcService.uploadFile(token, data.getLocale(), data.getTenantId(), DmcFileRequest.build(fileName, data.getQuestion(), data.getTenantId()), "file");
        if (!Objects.isNull(fileResponse)) {
            DmcShareFileRequest fileRequest = new DmcShareFileRequest();
            fileRequest.setAllowCount(1);
            fileRequest.setDeleteFile(true);
            fileRequest.setFileId(fileResponse.getId());
            String url = dmcService.getShareUrl(token, data.getLocale(), data.getTenantId(), fileRequest);
            if (StringUtils.hasLength(url)) {
                return url;
            }
        }
        return "download_error";
    }

    /**
     * 构建指标智能语义标签
     *
     * @param request     指标请求
     * @param analyzetype 解析类型
     * @return 拉取结果
     */
    @Override
    public Snapshot doAnalyzeMetric(AdeRequest request, String analyzetype) {

        // The actionId is taken from showDefine.showType[0].actionId. A missing showDefine, an
        // empty showType or a missing actionId all yield an empty string, because Optional.map
        // turns a null result into an empty Optional.
        String actionId = (String) Optional.ofNullable(request.getShowDefine()).map(df -> ((Map) df).get("showType")).map(stList -> {
            if (CollectionUtil.isEmpty(((List) stList))) {
                return "";
            }
            return ((List<Map>) stList).get(0).get("actionId");
        }).orElse("");
        request.setActionId(actionId);
        // The split parts are only a fallback, used when the request carries no explicit ids.
        String[] metricIdArray = actionId.split("-");
        List<String> idList;
        // isDataSetV1 chooses dataset ids over metric ids. Unlike getFileDetailUrl, the fallback
        // always drops the first part, so 'x-7-8' gives [7, 8] and an actionId without '-' gives
        // an empty list.
        if(request.isDataSetV1()){
            idList = Context.achieveDataSetIds(request);
        }else{
            idList = Context.achieveMetricIds(request);
        }
        // The classification maps of all KM entries are gathered here and stored on the params
        // after the context is built.
        List<Map<String, Object>> classifications = Lists.newArrayListWithCapacity(8);
        Snapshot snapshot = null;
        //根据指标id，调用km接口，获取指标数据
        List<KMMetricData> kmMetricDataList = themeMapService.queryMetricOrDataSetData(request.getTenantId(), request.getUserToken(), request.getLocale(), CollectionUtil.isEmpty(idList) ? Arrays.asList(Arrays.copyOfRange(metricIdArray, 1, metricIdArray.length)) : idList);
        kmMetricDataList.forEach(data -> {
            if (Objects.nonNull(data.getClassification())) {
                classifications.add(data.getClassification());
            }
        });
        //正式拉取前，处理请求数据
        Context context = Context.processingRequest(request, analyzetype, null, CollectionUtils.isEmpty(kmMetricDataList) ? null : kmMetricDataList.get(0));
        //处理动态时间
        converDynamicTime(context, kmMetricDataList);
        // Set after converDynamicTime. When no KM entry has a classification this is an empty
        // list, not null as in doAnalyze.
        context.getBizParams().setBuiltClassifications(classifications);

        // With no KM data, the context has still been built and dynamic times resolved. A snapshot
        // id is then generated from the tenant and the first EOC map, the code is empty_dataSet
        // for V1 datasets or empty_metric otherwise, a diagnostic log is written, and the snapshot
        // returns without any data pull.
        if (CollectionUtils.isEmpty(kmMetricDataList) || Objects.isNull(kmMetricDataList.get(0))) {
            snapshot = new Snapshot();
            //生成数据标识
            snapshot.setSnapshotId(request.getTenantId(), null, CollectionUtils.isEmpty(context.getBizParams().getEocMaps()) ? null : context.getBizParams().getEocMaps().get(0));
            if(request.isDataSetV1()){
                context.setCode("empty_dataSet");
                LogUtils.buildAgileDataEngineLog("queryDatasetData","U.ADE.501.xxxx", JSON.toJSONString(kmMetricDataList),
                        "未查询到符合条件的数据集","1.重新执行的发版切版操作。\n" +
                                "2.等待30秒后重新测试。\n" +
                                "3.若不解决，联系平台技术支持人员。");
            }else{
                context.setCode("empty_metric");
                LogUtils.buildAgileDataEngineLog("queryMetricData","U.ADE.501.0102", JSON.toJSONString(kmMetricDataList),
                        "未查询到符合条件的指标","1.重新执行的发版切版操作。\n" +
                                "2.等待30秒后重新测试。\n" +
                                "3.若不解决，联系平台技术支持人员。");
            }
            snapshot.setContext(context);
            return snapshot;
        }
        //处理locale
        String locale = Optional.ofNullable(request.getLocale()).orElse("zh_CN");
        // Set on the calling thread for buildMetricContext and removed in the finally block at the
        // end.
        localeTL.set(locale);
        CompletableFuture<Void> asynCf = null;
        // Exactly one labelling future is started. Both branches write step and filter analysis
        // into the shared context while buildMetricContext runs on this thread.
        if(request.isDataSetV1()){
            //异步处理语义标签，提升效率
            asynCf = CompletableFuture.runAsync(() -> {
                // The worker sets its own locale, because pool threads do not inherit this call's
                // thread locals.
                localeTL.set(locale);
                List<SolutionStepItem> solutionStepItems = context.getBizParams().getSolutionStepItems();
                Map<String, Object> dataModels = new HashMap<>();
                // lastStep becomes true only at the final index and is passed on to the step
                // analysis.
                Boolean lastStep = false;
                for (int i = 0; i < solutionStepItems.size(); i++) {
                    SolutionStepItem item = solutionStepItems.get(i);
                    List<Map<String, Object>> newSolutionSteps = new ArrayList<>(1);
                    Map<String, Object> step = JsonUtil.json2Map(JsonUtil.getJsonString(item));
                    if (i == solutionStepItems.size() - 1) {
                        lastStep = true;
                    }
                    // Steps without a dataset object or a metric take titles from their own select
                    // list and are analysed without KM data.
                    if (Objects.isNull(item.getDatasetObject()) || Objects.isNull(item.getDatasetObject().getMetric())) {
                        buildDataModels(step, dataModels);
                        newSolutionSteps.add(step);
                        buildDatasetStepAnalysis(newSolutionSteps, context, null, request, dataModels, lastStep);
                    } else {
                        //判断是否是双数据集
                        boolean isDual = "dual".equals(item.getDatasetObject().getDatasetType());
                        // A single-dataset step uses the KM entry whose indicatorId equals the
                        // step's metric. A dual step stops at the first entry and only records its
                        // select titles, without analysis. A non-dual step that matches no entry
                        // is skipped entirely. dataModels is shared across the loop, so each step
                        // sees the titles collected for earlier steps.
                        for (KMMetricData kmData : kmMetricDataList) {
                            if (!item.getDatasetObject().getMetric().equals(kmData.getIndicatorId()) && !isDual) {
                                continue;
                            }
                            buildDataModels(step, dataModels);
                            if (!isDual) {
                                newSolutionSteps.add(step);
                                //新增每一步的语义标签
                                buildDatasetStepAnalysis(newSolutionSteps, context, kmData, request, dataModels, lastStep);
                            }
                            break;
                        }
                    }
                }
            }).whenComplete((res, e1) -> {
                // A failure of the loop is logged with the actionId, and in every case the thread
                // locals are cleared. whenComplete runs on the thread that completes the future,
                // or on the calling thread if the future had already completed when the callback
                // was attached.
                if(!Objects.isNull(e1)){
                    JSONObject jsonObject = new JSONObject(4);
                    jsonObject.put("actionId", actionId);
                    LogUtils.buildAgileDataEngineLog("convertSemantic","U.ADE.501.0122",jsonObject.toJSONString(),
                            "组装调试信息报错，可能是语义分析出的字段存在特殊字符。失败原因:" + LogUtils.appendBracket(e1.getMessage()),
                            "可尝试排查问句中存在类似.*#特殊符号，如有疑问，请联系平台管理员。");
                }
                analyzerTL.remove();
                dataModelTL.remove();
                elementsTL.remove();
                localeTL.remove();
            });
        }else{
            //异步处理语义标签，提升效率
            asynCf = CompletableFuture.runAsync(() -> {
                // Metric branch: each step is serialised to a map and analysed alone, and
                // buildMetricStepAnalysis builds a fresh title map for every step.
                localeTL.set(locale);
                List<SolutionStepItem> solutionStepItems = context.getBizParams().getSolutionStepItems();
                Boolean lastStep = false;
                for (int i = 0; i < solutionStepItems.size(); i++) {
                    SolutionStepItem item = solutionStepItems.get(i);
                    List<Map<String, Object>> newSolutionSteps = new ArrayList<>(1);
                    newSolutionSteps.add(JsonUtil.json2Map(JsonUtil.getJsonString(item)));
                    if (i == solutionStepItems.size() - 1) {
                        lastStep = true;
                    }
                    //新增每一步的语义标签
                    buildMetricStepAnalysis(newSolutionSteps, context, request,lastStep);
                }
            }).whenComplete((res, e1) -> {
                if(!Objects.isNull(e1)){
                    JSONObject jsonObject = new JSONObject(4);
                    jsonObject.put("actionId", actionId);
                    LogUtils.buildAgileDataEngineLog("convertSemantic","U.ADE.501.0122",jsonObject.toJSONString(),
                            "组装调试信息报错，可能是语义分析出的字段存在特殊字符。失败原因:" + LogUtils.appendBracket(e1.getMessage()),
                            "可尝试排查问句中存在类似.*#特殊符号，如有疑问，请联系平台管理员。");
                }
                analyzerTL.remove();
                dataModelTL.remove();
                elementsTL.remove();
                localeTL.remove();
            });
        }
        // The snapshot build overlaps with the labelling future, and both work on the same context
        // object.
        try {
            //构建快照,对数据准备计算信息
            snapshot = adeService.buildMetricContext(context, request.getSnapshotId(), actionId, kmMetricDataList);
            try {
                // Waiting here, before any return, ensures the step analysis is finished before
                // the snapshot is inspected or saved. Failures of the future are only logged, so
                // the snapshot is still returned.
                asynCf.get();
            } catch (InterruptedException interrupted) {
                LOGGER.info("Interrupted! {}", interrupted);
                LOGGER.error("构造语义标签报错了");
                // Restores the interrupt flag that InterruptedException cleared, so callers can
                // still see it.
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                LOGGER.error("构造语义标签报错了", e);
            }

            // Empty pull data, or any code set by the builder, returns the snapshot unsaved.
            if (CollectionUtil.isEmpty(snapshot.getContext().getPullData()) || StringUtil.isNotBlank(snapshot.getContext().getCode())) {
                return snapshot;
            }

            if (StringUtils.hasLength(request.getSnapshotId())) {
                //使用历史快照id，则快照id不变
                snapshot.setSnapshotId(request.getSnapshotId());
            }

            // The data marker is set before the createSnap check, so snapshots that are not saved
            // carry it as well.
            snapshot.hasData(snapshot);

            // With createSnap false, the built snapshot is returned without saving or publishing.
            if (!request.getCreateSnap()) {
                return snapshot;
            }

            String snapshotId = adeService.saveDataSnapshot(request.getTenantId(), snapshot.getContext().getBizParams().getLocale(), request.getUserToken(), snapshot);
            // Same publish rule as doAnalyze: only a reused id, or a returned id containing
            // ADE_Snapshot, leads to a message. Otherwise the returned id is assigned and the
            // snapshot returned.
            if (StringUtils.hasLength(request.getSnapshotId()) || snapshotId.contains("ADE_Snapshot")) {
                //记录历史快照时间
                context.getBizParams().setSnapshotTime(DateTimeUtil.getTodayTimeUseDefaultPattern());
                //设置消息对象
                Map<String, Object> params = new HashMap<>(4);
                params.put("snapshotId", snapshot.getSnapshotId());
                params.put("tenantId", request.getTenantId());
                params.put("isMock", request.getMock());
                params.put("token", request.getUserToken());
                //发送消息队列
                sendService.sendMessage(JsonUtil.getJsonString(params), "direct", "athena.event.message.adt");
            } else {
                return snapshot.setSnapshotId(snapshotId);
            }

        } catch (Exception e) {
            // Any exception from the build, save or publish is logged with the snapshot id and
            // swallowed. The method then returns whatever snapshot was assigned, which is null if
            // the build itself threw.
            JSONObject logJson = new JSONObject(4);
            logJson.put("snapshotId", Objects.nonNull(snapshot) ? snapshot.getSnapshotId() : null);
            LogUtils.buildAgileDataEngineLog("doAnalyzeMetric","U.ADE.501.0121",logJson.toJSONString(),
                    "指标数据解析报错，可能是文档中心服务和mq中间件异常。失败原因:" + LogUtils.appendBracket(e.getMessage()),
                    "请等待30秒再重试，如果仍没有恢复，请联系系统管理员。");
        } finally {
            // Clears the caller's locale; the worker's thread locals are cleared in whenComplete.
            localeTL.remove();
        }
        return snapshot;
    }

    /**
     * 构建数据集的数据来源信息
     *
     * @param step       步骤
     * @param dataModels 数据来源
     */
    private void buildDataModels(Map<String, Object> step, Map<String, Object> dataModels) {
        // Nothing is recorded for a null step, a step without select entries, or a null target
        // map.
        if (Objects.isNull(step) || CollectionUtils.isEmpty((Collection<?>) step.get("select")) || Objects.isNull(dataModels)) {
            return;
        }
        List<Map<String, Object>> selects = (List<Map<String, Object>>) step.get("select");
        // Each select's dataObject maps both its alias and its content to its title, so either
        // identifier can be translated, and a later select overwrites an earlier one with the same
        // key. Example: alias 'a1', content 'amt' and title 'Amount' add a1→Amount and amt→Amount.
        for (Map<String, Object> select : selects) {
            Map<String, Object> dataObject = (Map<String, Object>) select.get("dataObject");
            if (!CollectionUtils.isEmpty(dataObject)) {
                String alias = (String) dataObject.get("alias");
                String content = (String) dataObject.get("content");
                String title = (String) dataObject.get("title");
                if (!StringUtils.isEmpty(alias) && !StringUtils.isEmpty(title)) {
                    dataModels.put(alias, title);
                }
                if (!StringUtils.isEmpty(content) && !StringUtils.isEmpty(title)) {
                    dataModels.put(content, title);
                }
            }
        }
    }

    /**
     * Evaluates the dynamic time expressions in context.sqlDataTimes and writes the results into
     * the solution steps and the dimension interval. It then applies stepFilterAnalysis (cube
     * drill changes, or per-step filter, sort and limit) and finally replaces that list with a new
     * empty one. Without time expressions or KM data only the filter part runs, and the filter
     * items get an empty time SQL instead of the generated one.
     */
    private void converDynamicTime(Context context, List<KMMetricData> kmDatas) {

        if (!CollectionUtils.isEmpty(context.getSqlDataTimes()) && !CollectionUtils.isEmpty(kmDatas)) {
            // Fragments are concatenated as they are and the text is cut at its last comma, so
            // each fragment has to end with a comma. For example, 'x AS a,' plus 'y AS b,' becomes
            // 'SELECT x AS a,y AS b'.
            StringBuilder sb = new StringBuilder("SELECT ");
            for (String sql : context.getSqlDataTimes()) {
                sb.append(sql);
            }
            String ddl = sb.substring(0, sb.lastIndexOf(","));
            // The result maps each column to its value; together with the original fragments it
            // fills the time values into the steps.
            Map<String, String> dateTimes = dynamicMapper.selectDDL(ddl);
            //处理solustionsteps的数据
            Context.buildSolustionStepDataTime(context.getBizParams().getSolutionStepItems(), context.getSqlDataTimes(), dateTimes);
            // showDefine is only touched when it is present. When it is empty, a new local map
            // receives the interval, so the interval reaches the params only through
            // setDimensionInterval.
            if (Objects.nonNull(context.getBizParams().getShowDefine())) {
                Map<String,Object> showDefine = (Map<String,Object>) context.getBizParams().getShowDefine();
                Map<String, Object> dimensionInterval;
                if (CollectionUtils.isEmpty(showDefine)) {
                    showDefine = new HashMap<>(1);
                    dimensionInterval = context.buildDimensionInterval(context.getBizParams().getSolutionStepItems());
                    if (!CollectionUtils.isEmpty(dimensionInterval)) {
                        converDateFormat(dimensionInterval, kmDatas);
                        showDefine.put("dimensionInterval",dimensionInterval);
                        context.getBizParams().setDimensionInterval(dimensionInterval);
                    }
                } else {
                    // An existing interval without data is rebuilt, and if the rebuild is empty
                    // the old entry stays. An interval with data is removed first and then
                    // rebuilt, so an empty rebuild leaves no interval at all. In every branch, a
                    // non-empty rebuild has its first interval reformatted to the field's date
                    // format.
                    dimensionInterval = (Map<String, Object>) showDefine.get("dimensionInterval");
                    if (CollectionUtils.isEmpty(dimensionInterval) || CollectionUtils.isEmpty((Collection<?>) dimensionInterval.get("data"))) {
                        dimensionInterval = context.buildDimensionInterval(context.getBizParams().getSolutionStepItems());
                        if (!CollectionUtils.isEmpty(dimensionInterval)) {
                            converDateFormat(dimensionInterval, kmDatas);
                            showDefine.put("dimensionInterval",dimensionInterval);
                            context.getBizParams().setDimensionInterval(dimensionInterval);
                        }
                    } else {
                        //处理动态时间的图例
                        showDefine.remove("dimensionInterval");
                        dimensionInterval = context.buildDimensionInterval(context.getBizParams().getSolutionStepItems());
                        if (!CollectionUtils.isEmpty(dimensionInterval)) {
                            converDateFormat(dimensionInterval, kmDatas);
                            showDefine.put("dimensionInterval",dimensionInterval);
                            context.getBizParams().setDimensionInterval(dimensionInterval);
                        }
                    }
                }

            }
            //处理filter过滤条件
            if (context.getFilterAnalysis() && !CollectionUtils.isEmpty(context.getStepFilterAnalysis())) {

                // Items with a cube apply a drill change and skip the step filters. dealCube
                // updates the steps, replaceSelect swaps the field in the last step's select,
                // aliasGrain is recomputed when present, and the cube is cleared so it is not
                // applied again.
                for (AnalysisFilterItem filterItem : context.getStepFilterAnalysis()) {

                    if (Objects.nonNull(filterItem.getCube())) {
                        Context.dealCube(filterItem.getCube(), filterItem, context.getBizParams().getSolutionStepItems(), context.getBizParams().getDatasetList());
                        replaceSelect(filterItem.getCube(), context.getBizParams().getSolutionStepItems(), context.getBizParams().getTenantId(), context.getBizParams().getLocale(), context.getBizParams().getUserToken());
                        // replaceAliasGrain can return null, in which case aliasGrain is stored as
                        // null in showDefine.
                        if(Objects.nonNull(context.getBizParams().getShowDefine()) && ((Map<String,Object>)context.getBizParams().getShowDefine()).get("aliasGrain") != null){
                            Map<String,Object> showDefine = (Map<String,Object>) context.getBizParams().getShowDefine();
                            showDefine.put("aliasGrain",replaceAliasGrain((List<Map<String,Object>>)((Map<String,Object>)context.getBizParams().getShowDefine()).get("aliasGrain"),filterItem.getCube()));
                            context.getBizParams().setShowDefine(showDefine);
                        }
                        filterItem.setCube(null);
                        continue;
                    }
                    // Other items go to the first step whose alias equals the item id, ignoring
                    // case; items matching no step are ignored. In this branch the generated time
                    // SQL is passed along with the filter.
                    for (SolutionStepItem stepItem : context.getBizParams().getSolutionStepItems()) {

                        if (filterItem.getId().equalsIgnoreCase(stepItem.getAlias())) {
                            Context.setFilterItem(filterItem.getFilter(), stepItem, null, "", "", ddl,false,"","","");
                            Context.setSortItem(filterItem.getSort(), stepItem);
                            Context.setLimitItem(filterItem.getLimit(), stepItem);
                            break;
                        }
                    }
                }
            }
            // A new mutable list is needed because buildMetricStepAnalysis and
            // buildDatasetStepAnalysis later add a placeholder item to it when it is empty.
            context.setStepFilterAnalysis(new ArrayList<>(1));
        } else {
            // Same filter handling without dynamic times: setFilterItem gets an empty string where
            // the other branch passes the time SQL.
            if (context.getFilterAnalysis() && !CollectionUtils.isEmpty(context.getStepFilterAnalysis())) {

                for (AnalysisFilterItem filterItem : context.getStepFilterAnalysis()) {

                    if (Objects.nonNull(filterItem.getCube())) {
                        Context.dealCube(filterItem.getCube(), filterItem, context.getBizParams().getSolutionStepItems(),context.getBizParams().getDatasetList());
                        replaceSelect(filterItem.getCube(), context.getBizParams().getSolutionStepItems(), context.getBizParams().getTenantId(), context.getBizParams().getLocale(), context.getBizParams().getUserToken());
                        if(Objects.nonNull(context.getBizParams().getShowDefine()) && ((Map<String,Object>)context.getBizParams().getShowDefine()).get("aliasGrain") != null){
                            Map<String,Object> showDefine = (Map<String,Object>) context.getBizParams().getShowDefine();
                            showDefine.put("aliasGrain",replaceAliasGrain((List<Map<String,Object>>)((Map<String,Object>)context.getBizParams().getShowDefine()).get("aliasGrain"),filterItem.getCube()));
                            context.getBizParams().setShowDefine(showDefine);
                        }
                        filterItem.setCube(null);
                        continue;
                    }
                    for (SolutionStepItem stepItem : context.getBizParams().getSolutionStepItems()) {

                        if (filterItem.getId().equalsIgnoreCase(stepItem.getAlias())) {
                            Context.setFilterItem(filterItem.getFilter(), stepItem, null, "", "", "",false,"","","");
                            Context.setSortItem(filterItem.getSort(), stepItem);
                            Context.setLimitItem(filterItem.getLimit(), stepItem);
                            break;
                        }
                    }
                }
            }
            context.setStepFilterAnalysis(new ArrayList<>(1));
        }
    }

    /**
     * Rewrites the grain of aliasGrain entries whose alias equals the cube's current-level
     * original name, using the change level's date granularity. An empty list returns null. A cube
     * without a change-level granularity returns the list as is. With a granularity but no entry
     * changed, null is returned.
     */
    private Object replaceAliasGrain(List<Map<String,Object>> aliasGrain, DataCenterCube cube) {
        if(CollectionUtils.isEmpty(aliasGrain)){
            return null;
        }
        if (cube.getChangeLevel() != null && StringUtils.hasText(cube.getChangeLevel().getDateGranularity())) {
            String dateformat = cube.getChangeLevel().getDateGranularity();
            String alias = cube.getCurrentLevel().getOriginalName();
            Boolean hasReplace = false;
            for(Map<String,Object> map : aliasGrain){
                if (map.get("grain") != null && alias.equals(map.get("alias"))) {
                    String currentG = (String) map.get("grain");
                    // Entries whose grain is a single character are mapped by the last '_' segment
                    // of the granularity, or by the whole granularity when it has no '_'. For
                    // 'p_q', the segment 'q' is compared with each TimeGrain grain from YEAR to
                    // DAY.
                    if (StringUtils.hasText(currentG) && currentG.length() ==1) {
                        String finalG;
                        if(dateformat.contains("_")){
                            String[] s = dateformat.split("_");
                            finalG = s[s.length -1];
                        }else{
                            finalG = dateformat;
                        }
                        if(TimeGrain.YEAR.getGrain().equals(finalG)){
                            map.put("grain", TimeGrain.YEAR.getGrain());
                            hasReplace = true;
                        } else if(TimeGrain.QUARTER.getGrain().equals(finalG)){
                            map.put("grain", TimeGrain.QUARTER.getGrain());
                            hasReplace = true;
                        } else if(TimeGrain.MONTH.getGrain().equals(finalG)){
                            map.put("grain", TimeGrain.MONTH.getGrain());
                            hasReplace = true;
                        } else if(TimeGrain.WEEK.getGrain().equals(finalG)){
                            map.put("grain", TimeGrain.WEEK.getGrain());
                            hasReplace = true;
                        } else if(TimeGrain.DAY.getGrain().equals(finalG)){
                            map.put("grain", TimeGrain.DAY.getGrain());
                            hasReplace = true;
                        }
                    }
                    // Next, the full granularity is compared with each TimeGrain description. A
                    // match overrides any grain set above and moves on to the next entry. This
                    // check runs for every alias-matched entry, whatever the length of its grain.
                    if(TimeGrain.YEAR.getDesp().equals(dateformat)){
                        map.put("grain", TimeGrain.YEAR.getGrain());
                        hasReplace = true;
                        continue;
                    }
                    if(TimeGrain.QUARTER.getDesp().equals(dateformat)){
                        map.put("grain", TimeGrain.QUARTER.getGrain());
                        hasReplace = true;
                        continue;
                    }
                    if(TimeGrain.MONTH.getDesp().equals(dateformat)){
                        map.put("grain", TimeGrain.MONTH.getGrain());
                        hasReplace = true;
                        continue;
                    }
                    if(TimeGrain.WEEK.getDesp().equals(dateformat)){
                        map.put("grain", TimeGrain.WEEK.getGrain());
                        hasReplace = true;
                        continue;
                    }
                    if(TimeGrain.DAY.getDesp().equals(dateformat)){
                        map.put("grain", TimeGrain.DAY.getGrain());
                        hasReplace = true;
                    }
                }
            }
            // hasReplace covers only entries matched by alias; a granularity that matches no grain
            // or description leaves it false.
            if(!hasReplace){
                return null;
            }
            return aliasGrain;
        }
        return aliasGrain;
    }

    private void replaceSelect(DataCenterCube cube, List<SolutionStepItem> solutionStepItems, String tenantId, String locale, String userToken) {
        if (!CollectionUtils.isEmpty(solutionStepItems)) {
            // Only the last solution step's select list is converted, from the cube's
            // current-level field to its change-level field; an empty step list changes nothing.
            List<SelectItem> select = solutionStepItems.get(solutionStepItems.size() - 1).getSelect();
            solutionStepItems.get(solutionStepItems.size() - 1).setSelect(chatBiService.dimensionConversion(select, cube.getCurrentLevel().getFieldName(), cube.getChangeLevel().getFieldName(), tenantId, locale, userToken));
        }
    }

    /**
     * Rewrites the first interval value in dimensionInterval.data into the date format of the
     * dimension named by dimensionInterval.field. A missing field, null or empty KM data, or no
     * format found leaves the interval unchanged.
     */
    private void converDateFormat(Map<String, Object> dimensionInterval, List<KMMetricData> kmDatas) {

        if (Objects.isNull(dimensionInterval.get("field"))) {
            return;
        }
        if (Objects.isNull(kmDatas)) {
            return;
        }
        String key = (String) dimensionInterval.get("field");
        String dataformat = null;
        if (CollectionUtils.isEmpty(kmDatas)) {
            return;
        }
        // Entries are scanned in order; within an entry, dimensions are used when present,
        // otherwise fieldSchema. The outer loop does not stop at a match, so a later entry with a
        // match overrides an earlier one, while an entry without a match keeps the previous value.
        for (KMMetricData kmData : kmDatas) {
            if (!CollectionUtils.isEmpty(kmData.getDimensions())) {
                for (MetaDataResponseData data : kmData.getDimensions()) {
                    if (key.equals(data.getData_name())) {
                        dataformat = data.getDateFormat();
                        break;
                    }
                }
            } else if (!CollectionUtils.isEmpty(kmData.getFieldSchema())) {
                for (FieldSchemaItem item : kmData.getFieldSchema()) {
                    if (key.equals(item.getName())) {
                        dataformat = item.getDateGranularity();
                        break;
                    }
                }
            }
        }
        // Only data[0] is rewritten, through DateTimeUtil.convertDateString.
        if (StringUtils.hasText(dataformat)) {
            List<Map<String, Object>> data = (List<Map<String, Object>>) dimensionInterval.get("data");
            String interval = (String) data.get(0).get("interval");
            data.get(0).put("interval", DateTimeUtil.convertDateString(interval, dataformat));
        }
    }


    /**
     * 构建统计类指标的语义标签
     *
     * @param newSolutionSteps
     * @param context
     */
    private void buildMetricStepAnalysis(List<Map<String, Object>> newSolutionSteps, Context context, AdeRequest request,Boolean lastStep) {
        // The explanation text is used only for the debug semantic output below.
        String gptExplain = request.getExplain4Gpt();
        SolutionStepConvertToSql solutionStepConvertToSql = new SolutionStepConvertToSql(newSolutionSteps);
        Map<String, Object> dataModels = new HashMap<>();
        // Builds the local title map. Each metric id maps to its sceneTitle in the request locale,
        // or to the metric name when there is no sceneTitle, and each field name maps to its
        // localised title. metricList is round-tripped through JSON to bind it to MetricListItem.
        Optional.ofNullable(context.getBizParams().getMetricList()).ifPresent(metricList -> {
            List<MetricListItem> metricListItems = JSON.parseArray(JSON.toJSONString(context.getBizParams().getMetricList()), MetricListItem.class);
            metricListItems.stream().forEach(metricItem -> {
                String metricName;
                if (CollectionUtils.isEmpty(metricItem.getLang()) || Objects.isNull(metricItem.getLang().get("sceneTitle"))) {
                    metricName = metricItem.getMetricName();
                } else {
                    metricName = metricItem.getLang().get("sceneTitle").getTitleByLocale(request.getLocale());
                }
                dataModels.put(metricItem.getMetricId(), metricName);
                if (CollectionUtil.isEmpty(metricItem.getFieldSchema())) {
                    return;
                }
                metricItem.getFieldSchema().stream().forEach(filed -> {
                    // zh_CN (ignoring case) picks the zh_CN title and any other locale the zh_TW
                    // title. A missing language, title or chosen translation falls back to the
                    // field's plain title.
                    String localeTitle = Optional.ofNullable(filed.getLanguage()).map(LangItem::getTitle).map(title -> request.getLocale().equalsIgnoreCase("zh_CN") ? title.getZh_CN() : title.getZh_TW()).orElse(filed.getTitle());
                    dataModels.put(filed.getName(), localeTitle);
                });
            });
        });
        // Cleared before conversion so that elements gathered for an earlier step are not reused.
        elementsTL.set(new LinkedHashMap<>(8));
        //获取每一步的解析
        //构造语义标签
        String sqlExpression = solutionStepConvertToSql.solutionStepConvert();
        // Debug output is produced only when debugMode equals the METRIC mode, ignoring case. It
        // replaces context.debug with a single entry holding the semantic text, the app code and
        // the question.
        if (DebugMode.METRIC.getMode().equalsIgnoreCase(request.getDebugMode())) {
            context.setDebug(Arrays.asList(MetricDebugInfo.builder().semantic(
                    solutionStepConvertToSql.convertSemantic(sqlExpression, dataModels, request.getLocale(), gptExplain))
                            .applicationCode(context.getBizParams().getAppCode())
                    .question(context.getBizParams().getQuestion())
                    .build()));
        }
        // Guarantees an item at index 0 of stepFilterAnalysis. The list must be mutable for this
        // add, which converDynamicTime ensures.
        if(CollectionUtils.isEmpty(context.getStepFilterAnalysis())){
            context.getStepFilterAnalysis().add(new AnalysisFilterItem());
        }
        // One GroupAnalysis is appended per call, so stepAnalysis grows by one entry per solution
        // step.
        context.getStepAnalysis().add(GroupAnalysis.build(solutionStepConvertToSql.convertStepAnalysis(dataModels, request.getLocale())));
    }

    /**
     * 构建单步语义标签
     *
     * @param solutionSteps 步骤数据
     * @param context   上下文对象
     * @param kmData    km接口返回结果,可为null
     * @param request  请求
     * @param dataModels 数据来源
     */
    private void buildDatasetStepAnalysis(List<Map<String, Object>> solutionSteps, Context context, KMMetricData kmData, AdeRequest request, Map<String, Object> dataModels,Boolean lastStep) {

        // Any exception is printed and logged and the step is skipped, so one failing step does
        // not stop the caller's loop.
        try {

            SolutionStepConvertToSql solutionStepConvertToSql = new SolutionStepConvertToSql(solutionSteps);
            LOGGER.error("开始解析字段名称");
            // Each dataset in the list adds its id mapped to its name. Field titles come from
            // kmData rather than from the dataset item, so they are the same on each pass. With a
            // null kmData, or with both of its schemas empty, only the id-name pairs are added.
            Optional.ofNullable(context.getBizParams().getDatasetList()).ifPresent(datasetList -> {
                List<DatasetListItem> datasetListItems = JSON.parseArray(JSON.toJSONString(context.getBizParams().getDatasetList()), DatasetListItem.class);
                datasetListItems.stream().forEach(datasetItem -> {
                    dataModels.put(datasetItem.getDatasetId(), datasetItem.getDatasetName());
                    if (kmData == null || (CollectionUtil.isEmpty(kmData.getFieldSchema()) && CollectionUtils.isEmpty(kmData.getDatasetFieldSchema()))) {
                        return;
                    }
                    // V1 datasets read fieldSchema and others datasetFieldSchema; titles follow
                    // the same locale rule as in buildMetricStepAnalysis.
                    if(request.isDataSetV1()){
                        kmData.getFieldSchema().stream().forEach(filed -> {
                            String localeTitle = Optional.ofNullable(filed.getLanguage()).map(LangItem::getTitle).map(title -> request.getLocale().equalsIgnoreCase("zh_CN") ? title.getZh_CN() : title.getZh_TW()).orElse(filed.getTitle());
                            dataModels.put(filed.getName(), localeTitle);
                        });
                    }else{
                        kmData.getDatasetFieldSchema().stream().forEach(filed -> {
                            String localeTitle = Optional.ofNullable(filed.getLanguage()).map(LangItem::getTitle).map(title -> request.getLocale().equalsIgnoreCase("zh_CN") ? title.getZh_CN() : title.getZh_TW()).orElse(filed.getTitle());
                            dataModels.put(filed.getName(), localeTitle);
                        });
                    }

                });
            });
            elementsTL.set(new LinkedHashMap<>(8));
            LOGGER.error("抽取字段要素");
            //构造语义标签
            solutionStepConvertToSql.solutionStepConvert();
            LOGGER.error("构造语义标签");


            // Same placeholder rule as in buildMetricStepAnalysis, giving the index 0 used by the
            // filter building below.
            if (CollectionUtils.isEmpty(context.getStepFilterAnalysis())) {
                context.getStepFilterAnalysis().add(new AnalysisFilterItem());
            }

            context.getStepAnalysis().add(GroupAnalysis.build(solutionStepConvertToSql.convertStepAnalysis(dataModels, request.getLocale())));

            // For non-V1 datasets, the placeholder filter item is extended from the single step in
            // solutionSteps. Every earlier step adds its step and group parts, and the last step
            // builds the final filter using the full context and adeService.
            if(!request.isDataSetV1()){
                if(lastStep) {
                    //最后一步，构造stepfilter，step，group
                    LOGGER.error("开始构造筛选字段");
                    context.getStepFilterAnalysis().get(0).buildLastStep(dataModels, solutionSteps.get(0), request.getLocale(),context,adeService);
                    // After the last step, stepAnalysis is replaced by an immutable empty list, so
                    // no further add may follow. The callers' loops end after the last step.
                    context.setStepAnalysis(Collections.EMPTY_LIST);
                }else{
                    //只构造step和group
                    context.getStepFilterAnalysis().get(0).buildStepAndGroup(dataModels, solutionSteps.get(0), request.getLocale());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LOGGER.error("构造语义标签出错,错误原因:{}", e.getMessage());
        }
    }

    /**
     * 结合权限返回的字段构造schema
     */
    private Object checkColumnPermission(ReportScene reportScene, Map<String, Object> queryColDataPermission, String locale) {
        // When the scene has neither dimensions nor measures but does have a field schema, the
        // fields are split: numeric or number types become measures and everything else a
        // dimension, all with field type 1. The generated entries are added to the scene's own
        // lists.
        List<MetaDataResponseData> dimensions = reportScene.getDimensions();
        List<MetaDataResponseData> measures = reportScene.getMeasures();

        if (CollectionUtils.isEmpty(dimensions) && CollectionUtils.isEmpty(measures) && !CollectionUtils.isEmpty(reportScene.getFieldSchema())) {
            reportScene.getFieldSchema().stream().forEach(filed -> {
                if ("numeric".equals(filed.getDataType()) || "number".equals(filed.getDataType())) {
                    measures.add(buildMetaDataResponseData(filed, locale, "measures", 1));
                } else {
                    dimensions.add(buildMetaDataResponseData(filed, locale, "dimensions", 1));
                }
            });
        }
        // fields stays empty, meaning no restriction, for an empty permission map, a superadmin, a
        // missing colPermission, or more than one entry. Only a single colPermission entry
        // restricts the columns to its fields.
        List<String> fields = new ArrayList<>(8);
        if (!CollectionUtils.isEmpty(queryColDataPermission)) {
            if (!(Boolean) queryColDataPermission.get("superadmin")) {
                if (!Objects.isNull(queryColDataPermission.get("colPermission"))) {
                    List<IAMColPermission> colPermissions = JsonUtil.listMapToListT((List<Map<String, Object>>) queryColDataPermission.get("colPermission"), IAMColPermission.class);
                    if (!CollectionUtils.isEmpty(colPermissions) && colPermissions.size() == 1) {
                        fields = colPermissions.get(0).getFields();
                    }
                }
            }
        }
        return buildTableFieldMetaData(fields, dimensions, measures, locale);
    }

    /**
     * 构建表字段元数据
     *
     * @param filed
     * @param locale
     * @param feature
     * @return
     */
    private MetaDataResponseData buildMetaDataResponseData(FieldSchemaItem filed, String locale, String feature, int fieldType) {
        MetaDataResponseData data = new MetaDataResponseData();
        // number is normalised to numeric; other data types are copied unchanged.
        if ("number".equals(filed.getDataType())) {
            data.setData_type("numeric");
        } else {
            data.setData_type(filed.getDataType());
        }
        // Data key and required are fixed 'true' strings, sorting and filtering are disabled, and
        // the formatting fields are empty strings. Only the type, business key flag, field type,
        // localised description, names and feature vary.
        data.setIs_datakey("true");
        data.setRequired("true");
        if (Objects.nonNull(filed.getBusinessType())) {
            data.setIs_businesskey(true);
        } else {
            data.setIs_businesskey(false);
        }
        data.setFieldType(fieldType);
        data.setDescription(filed.getLanguageByLocale(locale));
        data.setRemark("");
        data.setPrecision("");
        data.setNullStyle("");
        data.setName(filed.getName());
        data.setData_name(filed.getName());
        data.setCan_sort(false);
        data.setCan_filter(false);
        data.setPercent("");
        data.setDecimal("");
        data.setFeature(feature);
        return data;
    }

    /**
     * 构建KM表字段结构
     *
     * @param dimensions
     * @param measures
     * @return
     */
    private Object buildTableFieldMetaData(List<String> fields, List<MetaDataResponseData> dimensions, List<MetaDataResponseData> measures, String locale) {
        // Returns a JSON object whose 'response' key holds the metadata, with dimensions listed
        // before measures.
        JSONObject jsonObject = new JSONObject();
        MetaDataResponse response = MetaDataResponse.buildData();
        MetaDataResponseData data = response.getData();
        List<MetaDataResponseData> dataFields = data.getField();
        for (MetaDataResponseData field : dimensions) {
            // An empty fields list admits every field; otherwise a field is kept only if its
            // data_name appears in fields. Example: fields ['a'] keeps dimension a and drops
            // measure b.
            if (!CollectionUtils.isEmpty(fields) && !fields.contains(field.getData_name())) {
                continue;
            }
            dataFields.add(MetaDataResponseData.buildMetaData(field, locale, "dimensions"));
        }
        for (MetaDataResponseData field : measures) {
            if (!CollectionUtils.isEmpty(fields) && !fields.contains(field.getData_name())) {
                continue;
            }
            dataFields.add(MetaDataResponseData.buildMetaData(field, locale, "measures"));
        }
        jsonObject.put("response", response);
        return jsonObject;
    }

    /**
     * Produces a readable text of the solution steps for a metric or a dataset. The steps are
     * converted, the expression text from analyzerTL is cleaned and renumbered, translated to
     * Traditional Chinese for locales other than zh_CN, and identifiers are replaced by titles.
     * Returns null when KM finds nothing, and an empty string when the request's metric or dataset
     * part or the solution steps are missing.
     */
    @Override
    public String getEssentialFactor(AdeInstantRequest request, String actionId) {


        // The finally block clears all four thread locals on every return path.
        try {
            if (request.isMetric()) {
                List<String> ids = new ArrayList<>(1);
                ids.add(actionId);
                // Only the first entry returned for the single actionId is used. No entry, or an
                // entry without an indicatorId, returns null.
                KMMetricData kmData = Stream.of(themeMapService.queryMetricOrDataSetData(request.getTenantId(), request.getUserToken(), request.getLocale(), ids)).flatMap(Collection::stream).limit(1).findFirst().orElse(null);
                if (kmData == null || !StringUtils.hasLength(kmData.getIndicatorId())) {
                    return null;
                }
                // copyProperties moves the matching properties of the instant request into a plain
                // AdeRequest, which processingRequest takes, with the essentialFactor analyze
                // type.
                AdeRequest adeDataSetRequest = new AdeRequest();
                BeanUtils.copyProperties(request, adeDataSetRequest);
                Context context = Context.processingRequest(adeDataSetRequest, "essentialFactor", null, kmData);
                List<KMMetricData> kmMetricDataList = new ArrayList<>(1);
                kmMetricDataList.add(kmData);
                converDynamicTime(context, kmMetricDataList);
                return Optional.ofNullable(request.getMetric()).map(item -> {
                    String locale = Optional.ofNullable(request.getLocale()).orElse("zh_CN");
                    localeTL.set(locale);
                    List<SolutionStepItem> solutionStepItems = context.getBizParams().getSolutionStepItems();
                    if (CollectionUtils.isEmpty(solutionStepItems)) {
                        return null;
                    }
                    // All steps are converted together into one expression, unlike the per-step
                    // analysis in doAnalyzeMetric.
                    List<Map<String, Object>> newSolutionStepItems = new ArrayList<>(solutionStepItems.size());
                    for(SolutionStepItem item1:solutionStepItems){
                        newSolutionStepItems.add(JsonUtil.json2Map(JsonUtil.getJsonString(item1)));
                    }
                    SolutionStepConvertToSql solutionStepConvertToSql = new SolutionStepConvertToSql(newSolutionStepItems);
                    Map<String, Object> dataModels = new HashMap<>();
                    // Titles come from request.metricList under the same locale rules as in
                    // buildMetricStepAnalysis.
                    Optional.ofNullable(request.getMetricList()).ifPresent(metricList -> {
                        List<MetricListItem> metricListItems = JSON.parseArray(JSON.toJSONString(request.getMetricList()), MetricListItem.class);
                        metricListItems.stream().forEach(metricItem -> {
                            String metricName;
                            if (CollectionUtils.isEmpty(metricItem.getLang()) || Objects.isNull(metricItem.getLang().get("sceneTitle"))) {
                                metricName = metricItem.getMetricName();
                            } else {
                                metricName = metricItem.getLang().get("sceneTitle").getTitleByLocale(locale);
                            }
                            dataModels.put(metricItem.getMetricId(), metricName);
                            if (CollectionUtil.isEmpty(metricItem.getFieldSchema())) {
                                return;
                            }
                            metricItem.getFieldSchema().stream().forEach(filed -> {
                                String localeTitle = Optional.ofNullable(filed.getLanguage()).map(LangItem::getTitle).map(title -> locale.equalsIgnoreCase("zh_CN") ? title.getZh_CN() : title.getZh_TW()).orElse(filed.getTitle());
                                dataModels.put(filed.getName(), localeTitle);
                            });
                        });
                    });
                    elementsTL.set(new LinkedHashMap<>(8));
                    //获取每一步的解析
                    //构造语义标签
                    solutionStepConvertToSql.solutionStepConvert();

                    // Pairs from TemplateReplaceVars are added last and overwrite local titles
                    // with the same key.
                    dataModels.putAll(TemplateReplaceVars.getDataModels());
                    String originExpression = analyzerTL.get();
                    // '<>' is replaced with Chinese wording for not-equal before the text is
                    // shown.
                    if (originExpression.contains("<>")) {
                        originExpression = originExpression.replaceAll("<>", "不等于");
                    }
                    // If the text from the last 'Step' splits into a single part on ':', that step
                    // is cut off together with the character before it. String.split drops
                    // trailing empty strings, so a final 'Step 3:' with nothing after its colon
                    // also counts as one part and is removed.
                    int lastInt = originExpression.lastIndexOf("Step");
                    if (originExpression.substring(lastInt).split(":").length == 1) {
                        originExpression = originExpression.substring(0, lastInt - 1);
                    }
                    // While a step is directly followed by another (':\nStep'), the text is split
                    // on '\nStep ' and parts without a newline are dropped. The remaining parts
                    // are renumbered from 1 by replacing the one character after 'Step ' in the
                    // first part, or the first character in the others. Example: 'Step
                    // 1:x\ny\nStep 2:\nStep 3:z\nw' becomes 'Step 1:x\ny\nStep 2:z\nw'.
                    while (originExpression.contains(":\nStep")) {
                        if (originExpression.split("\nStep ").length > 1) {
                            StringBuilder newOriginExpression = new StringBuilder(4);
                            String[] stepParts = originExpression.split("\nStep ");
                            int i = 0;
                            for (String step : stepParts) {
                                if (step.contains("\n")) {
                                    i++;
                                    if (step.contains("Step ")) {
                                        step = "Step " + i + step.substring(step.indexOf("Step ") + 6);
                                    } else {
                                        step = " " + i + step.substring(1);
                                    }
                                    newOriginExpression.append(step).append("\nStep");
                                }
                            }
                            if ((newOriginExpression.length() - 4) == newOriginExpression.lastIndexOf("Step")) {
                                originExpression = newOriginExpression.toString().substring(0, newOriginExpression.lastIndexOf("\nStep"));
                            }
                        }
                    }

                    // 'is not null' and 'is null' are replaced with Chinese wording for not empty
                    // and empty.
                    if (originExpression.contains("is not null")) {
                        originExpression = originExpression.replace("is not null", "不为空");
                    }
                    if (originExpression.contains("is null")) {
                        originExpression = originExpression.replace("is null", "为空");
                    }

                    // For any locale other than exactly zh_CN, the text is converted to
                    // Traditional Chinese. Identifiers are then replaced using dataModelTL (or an
                    // empty map) merged with the local titles.
                    return StringReplaceUtil.replaceString(org.apache.commons.lang.StringUtils.equals("zh_CN", locale) ? originExpression : ZhTwConverterUtil.toTraditional(originExpression), MapUtils.mergeMaps(dataModelTL.get() == null ? Collections.emptyMap() : dataModelTL.get(), dataModels));
                }).orElse("");
            } else {
                // Dataset ids follow the same '-' rule as getFileDetailUrl: the first part is
                // dropped only when there is more than one part.
                String[] dataSetIdArray = actionId.split("-");
                int from = 1;
                if(dataSetIdArray.length==1){
                    from = 0;
                }
                List<KMMetricData> kmDataSetDataList = themeMapService.queryMetricOrDataSetData(request.getTenantId(), request.getUserToken(), request.getLocale(), Arrays.asList(Arrays.copyOfRange(dataSetIdArray, from, dataSetIdArray.length)));
                // Each entry fills its dataset field schema before the empty check and the context
                // build; the non-V1 title lookup below reads that schema.
                for (KMMetricData kmMetricData : kmDataSetDataList) {
                    kmMetricData.setDatasetFieldSchema();
                }
                if (CollectionUtils.isEmpty(kmDataSetDataList)) {
                    return null;
                }
                AdeRequest adeDataSetRequest = new AdeRequest();
                BeanUtils.copyProperties(request, adeDataSetRequest);
                Context context = Context.processingRequest(adeDataSetRequest, "essentialFactor", null, CollectionUtils.isEmpty(kmDataSetDataList) ? null : kmDataSetDataList.get(0));
                converDynamicTime(context, kmDataSetDataList);

                // A null request.dataset returns an empty string.
                return Optional.ofNullable(request.getDataset()).map(item -> {
                    String locale = Optional.ofNullable(request.getLocale()).orElse("zh_CN");
                    localeTL.set(locale);
                    List<SolutionStepItem> solutionStepItems = context.getBizParams().getSolutionStepItems();
                    if (CollectionUtils.isEmpty(solutionStepItems)) {
                        return null;
                    }
                    List<Map<String, Object>> newSolutionStepItems = new ArrayList<>(solutionStepItems.size());
                    Map<String, Object> dataModels = new HashMap<>();
                    // Steps without a metric are kept as they are. Metric steps pass through
                    // buildStep for the KM entry whose indicatorId matches, or for the first entry
                    // on dual datasets. Dual steps are then left out of the converted list, and
                    // non-dual steps without a match are dropped.
                    for (SolutionStepItem item1 : solutionStepItems) {
                        Map<String, Object> step = JsonUtil.json2Map(JsonUtil.getJsonString(item1));
                        if (item1.getDatasetObject().getMetric() == null) {
                            newSolutionStepItems.add(step);
                            continue;
                        }
                        //判断是否是双数据集
                        boolean isDual = "dual".equals(item1.getDatasetObject().getDatasetType());
                        for (KMMetricData kmData : kmDataSetDataList) {
                            if (!item1.getDatasetObject().getMetric().equals(kmData.getIndicatorId()) && !isDual) {
                                continue;
                            }
                            //构造step
                            buildStep(context.getBizParams().getDatasetList(), step, item1.getDatasetObject().getMetric(), dataModels, isDual);
                            if (!isDual) {
                                newSolutionStepItems.add(step);
                            }
                            break;
                        }
                    }

                    SolutionStepConvertToSql solutionStepConvertToSql = new SolutionStepConvertToSql(newSolutionStepItems);

                    // Only datasets whose id matches a KM entry add their name and field titles.
                    // Titles come from fieldSchema for V1 and from datasetFieldSchema otherwise.
                    Optional.ofNullable(request.getDatasetList()).ifPresent(datasetList -> {
                        List<DatasetListItem> datasetListItems = JSON.parseArray(JSON.toJSONString(request.getDatasetList()), DatasetListItem.class);
                        datasetListItems.stream().forEach(datasetItem -> {
                            for (KMMetricData kmData : kmDataSetDataList) {
                                if (!datasetItem.getDatasetId().equals(kmData.getIndicatorId())) {
                                    continue;
                                }
                                dataModels.put(datasetItem.getDatasetId(), datasetItem.getDatasetName());
                                if (CollectionUtil.isEmpty(kmData.getFieldSchema()) && CollectionUtils.isEmpty(kmData.getDatasetFieldSchema())) {
                                    return;
                                }
                                if(request.isDataSetV1()){
                                    kmData.getFieldSchema().stream().forEach(filed -> {
                                        String localeTitle = Optional.ofNullable(filed.getLanguage()).map(LangItem::getTitle).map(title -> request.getLocale().equalsIgnoreCase("zh_CN") ? title.getZh_CN() : title.getZh_TW()).orElse(filed.getTitle());
                                        dataModels.put(filed.getName(), localeTitle);
                                    });
                                }else{
                                    kmData.getDatasetFieldSchema().stream().forEach(filed -> {
                                        String localeTitle = Optional.ofNullable(filed.getLanguage()).map(LangItem::getTitle).map(title -> request.getLocale().equalsIgnoreCase("zh_CN") ? title.getZh_CN() : title.getZh_TW()).orElse(filed.getTitle());
                                        dataModels.put(filed.getName(), localeTitle);
                                    });
                                }
                                break;
                            }
                        });
                    });
                    elementsTL.set(new LinkedHashMap<>(8));
                    //获取每一步的解析
                    //构造语义标签
                    solutionStepConvertToSql.solutionStepConvert();
                    dataModels.putAll(TemplateReplaceVars.getDataModels());
                    String originExpression = analyzerTL.get();
                    if(originExpression.contains("<>")){
                        originExpression =  originExpression.replaceAll("<>","不等于");
                    }
                    // In this branch the last '\nStep' is searched for instead. When there is
                    // none, nothing is trimmed; an empty last step is cut from its newline on.
                    int lastInt = originExpression.lastIndexOf("\nStep");
                    if(lastInt!=-1){
                        //去掉没有内容的最后一步
                        if(originExpression.substring(lastInt).split(":").length==1){
                            originExpression = originExpression.substring(0,lastInt);
                        }
                    }
                    // Trailing empty steps are then removed one by one. Example: 'Step 1:a\nStep
                    // 2:\nStep 3:' loses 'Step 3:' above and '\nStep 2:' here, leaving 'Step 1:a'.
                    while (originExpression.lastIndexOf(":")==originExpression.length()-1){
                        originExpression = originExpression.substring(0,originExpression.lastIndexOf("\nStep"));
                    }
                    //多步时重新编号各步骤
                    while (originExpression.contains(":\nStep")) {
                        // Same renumbering as in the metric branch.
                        if(originExpression.split("\nStep ").length>1){
                            StringBuilder newOriginExpression = new StringBuilder(4);
                            String[] stepParts = originExpression.split("\nStep ");
                            int i = 0;
                            for(String step:stepParts){
                                if(step.contains("\n")){
                                    i++;
                                    if(step.contains("Step ")){
                                        step = "Step "+i+step.substring(step.indexOf("Step ")+6);
                                    }else{
                                        step = " "+i+step.substring(1);
                                    }
                                    newOriginExpression.append(step).append("\nStep");
                                }
                            }
                            if((newOriginExpression.length()-4) == newOriginExpression.lastIndexOf("Step")){
                                originExpression = newOriginExpression.toString().substring(0,newOriginExpression.lastIndexOf("\nStep"));
                            }
                        }
                    }
                    //把not为空改简体中文
                    if(originExpression.contains("is not null")){
                        originExpression =  originExpression.replace("is not null","不为空");
                    }

                    if(originExpression.contains("is null")){
                        originExpression =  originExpression.replace("is null","为空");
                    }

                    // Same locale conversion and title replacement as in the metric branch.
                    return StringReplaceUtil.replaceString(org.apache.commons.lang.StringUtils.equals("zh_CN",locale) ? originExpression : ZhTwConverterUtil.toTraditional(originExpression), MapUtils.mergeMaps(dataModelTL.get() == null ? Collections.emptyMap() : dataModelTL.get(), dataModels));
                }).orElse("");
            }
        } finally {
            analyzerTL.remove();
            dataModelTL.remove();
            elementsTL.remove();
            localeTL.remove();
        }
    }


    /**
     * Dispatches dataset analysis. instant_table_fields returns field metadata filtered by column
     * permission without pulling data, and V1 datasets go through doAnalyzeMetric. Other requests
     * build a dataset snapshot, optionally with asynchronous filter labelling, then save and
     * announce it as doAnalyzeMetric does.
     */
    @Override
    public Snapshot doAnalyzeDataSet(AdeRequest request, String analyzetype) {
        if("instant_table_fields".equals(analyzetype)){
            //调用km获取
            Snapshot snapshot = new Snapshot();
            try {
                Context context = Context.processingRequest(request, analyzetype, null, null);
                // The snapshot id uses the rule id (an empty string when it is null) and the first
                // EOC map, if any.
                snapshot.setSnapshotId(request.getTenantId(), request.getRuleId() == null ? "" : request.getRuleId(), CollectionUtils.isEmpty(context.getBizParams().getEocMaps()) ? null : context.getBizParams().getEocMaps().get(0));
                String actionId = request.getActionId();
                // Only the segment after the first '-' names the dataset, so 'x-123-456' becomes
                // '123'.
                if(actionId.contains("-")){
                    actionId = actionId.split("-")[1];
                }
                ReportScene reportScene = themeMapService.querySceneMaps(request.getTenantId(), request.getUserToken(),request.getLocale(), actionId);

                // A missing scene, or one without a code, is reported and returned as
                // empty_dataSet.
                if (reportScene == null || !StringUtils.hasLength(reportScene.getCode())) {
                    LOGGER.error("agiledata_adt_请求的回参，问题位置：获取数据集配置，数据集id:" + actionId + "，问题描述：数据集不存在，发生时间：" + DateTimeUtil.getTodayTimeUseDefaultPattern() + "，错误内容：数据集id:" + actionId + "，可能原因及排错指引：请确认当前是否正在发版，或该数据集是否被误删除");
                    agileDataEchoService.exceptionSubmit(request.getUserToken(), request.getTenantId(), request.getLocale(),
                            AgileDataEchoUtil.buildSubmitParams(request.getMessageId(), request.getPinpointId(), "ade",
                                    "ade", "数据拉取组件(ADE)->知识图谱组件(KM),数据集不存在",
                                    "数据集id:" + actionId, "请确认当前是否正在发版，或该数据集是否被误删除"));
                    context.setCode("empty_dataSet");
                    snapshot.setContext(context);
                    return snapshot;
                }
                //处理超管
                Boolean isSuperAdmin = context.dealSuperAdmin(request, iamService);
                context.getBizParams().setSuperAdmin(isSuperAdmin);
                // The metadata goes into the first pull data entry of the request context, so
                // processingRequest must have produced at least one.
                PullData pullData = context.getPullData().get(0);
                Map<String, Object> queryColDataPermission = new HashMap<>(4);
                // For non-superadmins, an empty permission map means no access and returns
                // user_permissions_not_match. Superadmins keep an empty map, which
                // checkColumnPermission treats as no column restriction.
                if (!isSuperAdmin) {
                    queryColDataPermission = iamService.queryColDataPermission(request.getUserToken(), request.getLocale(), request.getTenantId(), request.getUserId(), request.getAppCode(), "dataset", actionId, false);
                    if (CollectionUtils.isEmpty(queryColDataPermission)) {
                        context.setCode("user_permissions_not_match");
                        snapshot.setContext(context);
                        return snapshot;
                    }
                }
                pullData.setMetadata(checkColumnPermission(reportScene, queryColDataPermission, request.getLocale()));
                snapshot.setContext(context);
                return snapshot;
            }catch(Exception e){
                // Any exception on this path returns a snapshot with a new Context carrying only
                // the code empty_dataSet; a snapshot id that was already set stays.
                LOGGER.error("获取数据集异常，错误信息：{}",e.getMessage());
                Context errorContext = new Context();
                errorContext.setCode("empty_dataSet");
                snapshot.setContext(errorContext);
                return snapshot;
            }
        }else if(request.isDataSetV1()){
            // V1 datasets use the metric flow, including its dataset-specific labelling branch.
            return doAnalyzeMetric(request, analyzetype);
        }
        // Same actionId extraction as in doAnalyzeMetric.
        String actionId = (String) Optional.ofNullable(request.getShowDefine()).map(df -> ((Map<String,Object>) df).get("showType")).map(stList -> {
            if (CollectionUtil.isEmpty(((List<Map<String,Object>>) stList))) {
                return "";
            }
            return ((List<Map<String,Object>>) stList).get(0).get("actionId");
        }).orElse("");
        request.setActionId(actionId);
        String[] dataSetIdArray = actionId.split("-");
        // Explicit dataset ids from the request take precedence; otherwise the '-' split rule of
        // getFileDetailUrl applies.
        List<String> dataSetIdList = Context.achieveDataSetIds(request);
        int from = 1;
        if(dataSetIdArray.length==1){
            from = 0;
        }
        List<Map<String, Object>> classifications = Lists.newArrayListWithCapacity(8);
        Snapshot snapshot = null;
        //根据指标id，调用km接口，获取指标数据
        List<KMMetricData> kmDataSetDataList = themeMapService.queryMetricOrDataSetData(request.getTenantId(), request.getUserToken(), request.getLocale(), CollectionUtil.isEmpty(dataSetIdList) ? Arrays.asList(Arrays.copyOfRange(dataSetIdArray, from, dataSetIdArray.length)) : dataSetIdList);
        // Every KM entry fills its dataset field schema before the context is built.
        kmDataSetDataList.forEach(data -> {
            if (Objects.nonNull(data.getClassification())) {
                classifications.add(data.getClassification());
            }
            //单独 处理双数据集的字段
            data.setDatasetFieldSchema();
        });
        //正式拉取前，处理请求数据
        Context context = Context.processingRequest(request, analyzetype, null, CollectionUtils.isEmpty(kmDataSetDataList) ? null : kmDataSetDataList.get(0));
        //处理动态时间
        converDynamicTime(context, kmDataSetDataList);
        context.getBizParams().setBuiltClassifications(classifications);
        // No KM data returns empty_dataSet with a generated snapshot id, after the context has
        // been built and dynamic times resolved.
        if (CollectionUtil.isEmpty(kmDataSetDataList)) {
            snapshot = new Snapshot();
            //生成数据标识
            snapshot.setSnapshotId(request.getTenantId(), null, CollectionUtils.isEmpty(context.getBizParams().getEocMaps()) ? null : context.getBizParams().getEocMaps().get(0));
            context.setCode("empty_dataSet");
            snapshot.setContext(context);
            LogUtils.buildAgileDataEngineLog("queryDataSet","U.ADE.501.2000",JSON.toJSONString(dataSetIdList),"未查询到符合条件的数据集",
                    "1.重新执行的发版切版操作。\n" +
                            "2.等待30秒后重新测试。\n" +
                            "3.若不解决，联系平台技术支持人员。");
            return snapshot;
        }

        //处理locale
        String locale = Optional.ofNullable(request.getLocale()).orElse("zh_CN");
        localeTL.set(locale);
        CompletableFuture<Void> asynCf = null;
        // The caller's service context is captured here and set inside the worker, so code run
        // there sees it; whenComplete sets it back to null.
        DWServiceContext dwServiceContext = DWServiceContext.getContext();
        LOGGER.error("异步请求开始前，看看为啥老是报空指针异常：{}", request.getActionId());
        // Labelling runs only when createFilterAnalysis is set; otherwise asynCf stays null and
        // the wait below is skipped.
        if (request.getCreateFilterAnalysis()) {
            //异步处理语义标签，提升效率
            asynCf = CompletableFuture.runAsync(() -> {
                DWServiceContext.setContext(dwServiceContext);
                localeTL.set(locale);
                List<SolutionStepItem> solutionStepItems = context.getBizParams().getSolutionStepItems();
                LOGGER.error("异步请求开始：solutionStepItems：{}", JsonUtil.getJsonString(solutionStepItems));
                Map<String, Object> dataModels = new HashMap<>();
                // i only numbers the log lines; z drives the loop and the last-step test.
                int i = 1;
                Boolean lastStep = false;
                for (int z = 0; z < solutionStepItems.size(); z++) {
                    SolutionStepItem item = solutionStepItems.get(z);
                    List<Map<String, Object>> newSolutionSteps = new ArrayList<>(1);
                    // A failing step is logged with its 1-based number, and the loop goes on with
                    // the next step.
                    try {
                        Map<String, Object> step = JsonUtil.json2Map(JsonUtil.getJsonString(item));
                        LOGGER.error("开始构造第{}步语义标签", i++);
                        //判断是否是最后一步,构造final信息
                        if (z == solutionStepItems.size() - 1) {
                            lastStep = true;
                        }
                        //判断是否是双数据集
                        if (Objects.nonNull(item.getDatasetObject().getMetric())) {
                            boolean isDual = "dual".equals(item.getDatasetObject().getDatasetType());
                            for (KMMetricData kmData : kmDataSetDataList) {
                                if (!item.getDatasetObject().getMetric().equals(kmData.getIndicatorId()) && !isDual) {
                                    continue;
                                }
                                //构造step
                                buildStep(context.getBizParams().getDatasetList(), step, item.getDatasetObject().getMetric(), dataModels, isDual);
                                if (!isDual) {
                                    newSolutionSteps.add(step);
                                    //新增每一步的语义标签
                                    buildDatasetStepAnalysis(newSolutionSteps, context, kmData, request, dataModels, lastStep);
                                }
                                break;
                            }
                        } else {
                            newSolutionSteps.add(step);
                            buildDataModels(step, dataModels);
                            buildDatasetStepAnalysis(newSolutionSteps, context, null, request, dataModels, lastStep);
                        }

                    } catch (Exception e1) {
                        LOGGER.error("构造第{}步语义标签异常", z + 1, e1);
                    }
                }
            }).whenComplete((res, e1) -> {
                // Clears the service context and all thread locals after the labelling loop, and
                // logs any failure with the actionId. res is always null for this Void future.
                LOGGER.error("开始清理缓存的筛选条件数据");
                if (!Objects.isNull(e1)) {
                    JSONObject jsonObject = new JSONObject(4);
                    jsonObject.put("actionId", actionId);
                    LogUtils.buildAgileDataEngineLog("convertSemantic","U.ADE.501.2001",jsonObject.toJSONString(),
                            "组装调试信息报错，可能是语义分析出的字段存在特殊字符。失败原因:" + LogUtils.appendBracket(e1.getMessage()),
                            "可尝试排查问句中存在类似.*#特殊符号，如有疑问，请联系平台管理员。");
                }
                DWServiceContext.setContext(null);
                analyzerTL.remove();
                dataModelTL.remove();
                elementsTL.remove();
                localeTL.remove();
                LOGGER.error("异步构建筛选条件结束：{}", JsonUtil.getJsonString(res));
            });
        }
        try {
            // The snapshot build overlaps with the labelling future, which writes into the same
            // context.
            LOGGER.error("构建快照开始");
            //构建快照,对数据准备计算信息
            snapshot = adeService.buildDataSetContext(context, request.getSnapshotId(), actionId, kmDataSetDataList);
            LOGGER.error("构建快照结束，snapshot：{}", snapshot == null ? "snapshot is null" : "snapshot is not null");
            try {
                // Waits only when a future was started. Failures are logged, and the snapshot is
                // still evaluated.
                if (Objects.nonNull(asynCf)) {
                    asynCf.get();
                }
            } catch (InterruptedException interrupted) {
                LOGGER.error("Interrupted! ：", interrupted);
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                LOGGER.error("数据集异步请求异常,error:", e);
            }

            // 如果快照为空或没有拉取到数据
            if (Objects.isNull(snapshot) || Objects.isNull(snapshot.getContext()) || CollectionUtil.isEmpty(snapshot.getContext().getPullData()) || StringUtil.isNotBlank(snapshot.getContext().getCode())) {
                // A null snapshot, a missing context, empty pull data or any code ends the call
                // without saving.
                LOGGER.error("构建快照报错了，snapshot：{}", JsonUtil.getJsonString(snapshot));
                return snapshot;
            }

            if (StringUtils.hasLength(request.getSnapshotId())) {
                //使用历史快照id，则快照id不变
                snapshot.setSnapshotId(request.getSnapshotId());
            }
            //处理是否有数据的标记
            snapshot.hasData(snapshot);
            LOGGER.error("构建数据标识结束");

            // With createSnap false, the method returns before saving or publishing.
            if (!request.getCreateSnap()) {
                //如果不需要生成快照，则结束
                return snapshot;
            }

            String snapshotId = adeService.saveDataSnapshot(request.getTenantId(), snapshot.getContext().getBizParams().getLocale(), request.getUserToken(), snapshot);
            LOGGER.error("存储快照成功，snapshotId：{}", snapshotId);
            // Same publish rule as doAnalyze: a reused id, or a returned id containing
            // ADE_Snapshot, leads to a message. Otherwise the returned id is assigned and the
            // snapshot returned.
            if (StringUtils.hasLength(request.getSnapshotId()) || snapshotId.contains("ADE_Snapshot")) {
                //记录历史快照时间
                context.getBizParams().setSnapshotTime(DateTimeUtil.getTodayTimeUseDefaultPattern());
                //设置消息对象
                Map<String, Object> params = new HashMap<>(4);
                params.put("snapshotId", snapshot.getSnapshotId());
                params.put("tenantId", request.getTenantId());
                params.put("isMock", request.getMock());
                params.put("token", request.getUserToken());
                //发送消息队列
                if ("local".equals(xxlJobConfig.getDeployCloud())) {
                    // A 'local' deployCloud passes the params map to the two-argument sendMessage.
                    // Other deployments send it as JSON text with the 'direct' argument, as the
                    // other methods do.
                    sendService.sendMessage(params, "athena.event.message.adt");
                } else {
                    sendService.sendMessage(JsonUtil.getJsonString(params), "direct", "athena.event.message.adt");
                }
                LOGGER.error("推送快照队列成功");
            } else {
                return snapshot.setSnapshotId(snapshotId);
            }

        } catch (Exception e) {
            // Exceptions are logged with the snapshot id and swallowed, so the method returns
            // whatever snapshot was assigned, possibly null.
            JSONObject logJson = new JSONObject(4);
            logJson.put("snapshotId", Objects.nonNull(snapshot) ? snapshot.getSnapshotId() : null);
            LogUtils.buildAgileDataEngineLog("doAnalyzeDataSet","U.ADE.501.2003",logJson.toJSONString(),
                    "数据集数据解析报错，可能是文档中心服务和mq中间件异常。失败原因:" + LogUtils.appendBracket(e.getMessage()),
                    "请等待30秒再重试，如果仍没有恢复，请联系系统管理员。");
            LOGGER.error("构建快照失败：", e);
        } finally {
            localeTL.remove();
        }
        return snapshot;
    }

    /**
     * Looks up the KM data of the request's datasets and hands it to adeService together with the
     * grouped solution steps, the typed dataset list and the pull data. No KM data returns a
     * response with code empty_dataSet.
     */
    @Override
    public AttributionDimensionResponse getAttributionDimension(AttributionDimensionRequest request) {
        BizParams bizParams = BizParams.build(request);
        List<KMMetricData> kmDataSetDataList = themeMapService.queryMetricOrDataSetData(request.getTenantId(), request.getUserToken(), request.getLocale(), bizParams.getDatasetIds());

        AttributionDimensionResponse response = null;
        if (CollectionUtil.isEmpty(kmDataSetDataList)) {
            response = new AttributionDimensionResponse();
            response.setCode("empty_dataSet");
            LogUtils.buildAgileDataEngineLog("getAttributionDimension","U.ADE.501.2000",JSON.toJSONString(bizParams.getDatasetIds()),"未查询到符合条件的数据集",
                    "1.重新执行的发版切版操作。\n" +
                            "2.等待30秒后重新测试。\n" +
                            "3.若不解决，联系平台技术支持人员。");
            return response;
        }
        // datasetList is round-tripped through JSON to bind it to DatasetListItem.
        return adeService.buildAttributionDimensionResponse(bizParams, request.getGroupedSolutionSteps(), JsonUtil.getList(JsonUtil.getJsonString(request.getDatasetList()), DatasetListItem.class), request.getPullData(), kmDataSetDataList);
    }

    /**
     * Same download flow and status strings as getFileDetailUrl, with three differences: the
     * actionId comes from showDefine, explicit dataset ids take precedence over the split
     * actionId, and the rows come from getDatasetV2Data across all KM entries.
     */
    @Override
    public String getFileDetailUrlV2(AdeRequest data) {
        String actionId = (String) Optional.ofNullable(data.getShowDefine()).map(df -> ((Map) df).get("showType")).map(stList -> {
            if (CollectionUtil.isEmpty(((List<?>) stList))) {
                return "";
            }
            return ((List<Map>) stList).get(0).get("actionId");
        }).orElse("");
        data.setActionId(actionId);
        String[] dataSetIdArray = actionId.split("-");
        List<String> dataSetIdList = Context.achieveDataSetIds(data);
        int from = 1;
        if(dataSetIdArray.length==1){
            from = 0;
        }
        //根据指标id，调用km接口，获取指标数据
        List<KMMetricData> kmDataSetDataList = themeMapService.queryMetricOrDataSetData(data.getTenantId(), data.getUserToken(), data.getLocale(), CollectionUtil.isEmpty(dataSetIdList) ? Arrays.asList(Arrays.copyOfRange(dataSetIdArray, from, dataSetIdArray.length)) : dataSetIdList);

        if (CollectionUtils.isEmpty(kmDataSetDataList)) {
            return null;
        }

        Context context = Context.processingRequest(data, "instant", null, CollectionUtils.isEmpty(kmDataSetDataList) ? null : kmDataSetDataList.get(0));

        //处理动态时间
        converDynamicTime(context, kmDataSetDataList);

        List<ExcelPullingResonseModel> dataList;
        try {
            dataList = adeService.getDatasetV2Data(context, data.getActionId(), kmDataSetDataList);
        } catch (Exception e) {
            LOGGER.error("获取指标或数据集明细数据异常{}", e.getMessage());
            return "download_error";
        }

        // A null or empty row list is reported as download_quantity_limit.
        if (CollectionUtils.isEmpty(dataList)) {
            return "download_quantity_limit";
        }

        if (dataList instanceof ErrorCodeDto) {
            return "download_error";
        }


        String fileName = ExcelUtil.createExcel(StringUtils.hasText(data.getChartTitle()) ? data.getChartTitle() : data.getQuestion(), dataList, data.getLocale());
        if (!StringUtils.hasLength(fileName)) {
            return "download_error";
        }

        String token = dmcService.getDMCUserToken(data.getTenantId(), ModuleProperty.DMC_USER, ModuleProperty.DMC_PASSWORD);
        if (!StringUtils.hasLength(token)) {
            return "download_error";
        }


        // Upload and sharing work as in getFileDetailUrl, with allowCount 1 and deleteFile set.
        DmcFileResponse fileResponse = dmcService.uploadFile(token, data.getLocale(), data.getTenantId(), DmcFileRequest.build(fileName, data.getQuestion(), data.getTenantId()), "file");
        if (!Objects.isNull(fileResponse)) {
            DmcShareFileRequest fileRequest = new DmcShareFileRequest();
            fileRequest.setAllowCount(1);
            fileRequest.setDeleteFile(true);
            fileRequest.setFileId(fileResponse.getId());
            String url = dmcService.getShareUrl(token, data.getLocale(), data.getTenantId(), fileRequest);
            if (StringUtils.hasLength(url)) {
                return url;
            }
        }
        return "download_error";
    }


    /**
     * Works on each dataset whose datasetId equals metric, or on every dataset when dual. For each
     * one it records the step's select titles into dataModels and rewrites filter values from enum
     * codes to their descriptions, using that dataset's field schema.
     */
    private void buildStep(List<Map<String,Object>> datasetList,Map<String,Object> step, String metric,Map<String,Object> dataModels,boolean isDual){
        for(Map<String,Object> dataset : datasetList){
            if (!metric.equals(dataset.get("datasetId")) && !isDual) {
                continue;
            }
            DatasetListItem item = JsonUtil.getObject(JsonUtil.getJsonString(dataset),DatasetListItem.class);
            // Content and alias both map to the title, as in buildDataModels. An alias containing
            // '#' is stored both with and without it, so '#a1' adds '#a1' and 'a1'.
            if(!CollectionUtils.isEmpty((Collection<?>) step.get("select")) && Objects.nonNull(dataModels)){
                List<Map<String, Object>> selects = (List<Map<String, Object>>) step.get("select");
                for (Map<String, Object> select : selects) {
                    Map<String, Object> dataObject = (Map<String, Object>) select.get("dataObject");
                    if (!CollectionUtils.isEmpty(dataObject)) {
                        String alias = (String) dataObject.get("alias");
                        String title = (String) dataObject.get("title");
                        String content = (String) dataObject.get("content");
                        if (!StringUtils.isEmpty(content) && !StringUtils.isEmpty(title)) {
                            dataModels.put(content, title);
                        }
                        if (!StringUtils.isEmpty(alias) && !StringUtils.isEmpty(title)) {
                            if(alias.contains("#")){
                                dataModels.put(alias.replace("#", ""), title);
                            }
                            dataModels.put(alias, title);
                        }
                    }
                }
            }

            // For each filter child, the schema fields are searched for one named like the left
            // operand. Within that field, the enum whose value equals the first right operand's
            // content replaces the content with its description. Example: value '1' with
            // description 'Open' turns the filter's right side into 'Open'.
            if(Objects.nonNull(item) && !CollectionUtils.isEmpty(item.getFieldSchema())) {
                if (!CollectionUtil.isEmpty((Map<?, ?>) step.get("filter"))) {
                    FilterItem filterItem = JsonUtil.getObject(JsonUtil.getJsonString(step.get("filter")), FilterItem.class);
                    for (FilterItem.FilterPart filterPart : filterItem.getChildren()) {
                        for (FieldSchemaItem schemaItem : item.getFieldSchema()) {
                            // isFind resets for every schema field and stops the field search
                            // after the first replacement; with no match, the content is left as
                            // it is.
                            Boolean isFind = false;
                            if (schemaItem.getName().equals(filterPart.getLeft().getContent())) {
                                for(DataEnum dataEnum:schemaItem.getEnums()){
                                    if(dataEnum.getValue().equals(filterPart.getRight().get(0).getDataObject().getContent())){
                                        filterPart.getRight().get(0).getDataObject().setContent(dataEnum.getDescription());
                                        isFind = true;
                                        break;
                                    }
                                }
                            }
                            if (isFind) {
                                break;
                            }
                        }
                    }
                    // The rewritten filter replaces the step's filter map, so on dual steps each
                    // later dataset reads the filter as already rewritten by the earlier ones.
                    step.put("filter",JsonUtil.json2Map(JsonUtil.getJsonString(filterItem)));
                }
            }
        }
    }
}
