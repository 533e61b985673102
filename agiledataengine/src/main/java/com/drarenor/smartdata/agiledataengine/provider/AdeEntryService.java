/*
 * Serves the agile data engine's request entry points as one Spring bean. Most methods follow the
 * same path: read token, locale and messageId from the DWServiceContext request headers, write
 * them into the request, hand the request to IAnalyzer, and map the returned Snapshot or string to
 * a ResultDto. The locale falls back to getLocale, which asks IamService for the tenant's
 * language. Detection requests go to a queue through SendService, and board configuration is
 * filtered by IAM permissions. Chart conversion loads a snapshot inline or from DMC and reshapes
 * its first PullData with the chart utilities.
 */
package com.drarenor.smartdata.agiledataengine.provider;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.drarenor.app.resource.DWModuleMessageResourceBundleUtils;
import com.drarenor.app.service.DWServiceContext;
import com.drarenor.smartdata.agiledataengine.anylaze.IAnalyzer;
import com.drarenor.smartdata.agiledataengine.aop.InitTraceId;
import com.drarenor.smartdata.agiledataengine.dto.ResultDto;
import com.drarenor.smartdata.agiledataengine.metric.model.MetadataItem;
import com.drarenor.smartdata.agiledataengine.model.AdeBaseRequest;
import com.drarenor.smartdata.agiledataengine.model.AdeInstantRequest;
import com.drarenor.smartdata.agiledataengine.model.AdeRequest;
import com.drarenor.smartdata.agiledataengine.model.AdeSnapshotRequest;
import com.drarenor.smartdata.agiledataengine.model.AttributionDimensionRequest;
import com.drarenor.smartdata.agiledataengine.model.AttributionDimensionResponse;
import com.drarenor.smartdata.agiledataengine.model.ChartConvertRequest;
import com.drarenor.smartdata.agiledataengine.model.ChartTypeEnum;
import com.drarenor.smartdata.agiledataengine.model.Context;
import com.drarenor.smartdata.agiledataengine.model.DmcFileResponse;
import com.drarenor.smartdata.agiledataengine.model.KMQueryDataRequest;
import com.drarenor.smartdata.agiledataengine.model.Snapshot;
import com.drarenor.smartdata.agiledataengine.model.StructureModel;
import com.drarenor.smartdata.agiledataengine.pojo.BizParams;
import com.drarenor.smartdata.agiledataengine.pojo.DrarenorIamUserRole;
import com.drarenor.smartdata.agiledataengine.pojo.PullData;
import com.drarenor.smartdata.agiledataengine.property.ModuleProperty;
import com.drarenor.smartdata.agiledataengine.service.BmdService;
import com.drarenor.smartdata.agiledataengine.service.DataSnapshotService;
import com.drarenor.smartdata.agiledataengine.service.DcpService;
import com.drarenor.smartdata.agiledataengine.service.IamService;
import com.drarenor.smartdata.agiledataengine.service.SendService;
import com.drarenor.smartdata.agiledataengine.service.ThemeMapService;
import com.drarenor.smartdata.agiledataengine.service.client.IAdeEntryService;
import com.drarenor.smartdata.agiledataengine.service.impl.DmcServiceImpl;
import com.drarenor.smartdata.agiledataengine.util.ChartConvertDataCompletionUtil;
import com.drarenor.smartdata.agiledataengine.util.ChartConvertUtil;
import com.drarenor.smartdata.agiledataengine.util.CollectionUtil;
import com.drarenor.smartdata.agiledataengine.util.DateTimeUtil;
import com.drarenor.smartdata.agiledataengine.util.JsonUtil;
import com.drarenor.smartdata.agiledataengine.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;

/**
 * Registered under the bean name "AdeEntryService". The injected fields are collaborators only.
 * Per-request data lives in the request objects and locals, so one instance serves every call.
 */
@Service("AdeEntryService")
public class AdeEntryService implements IAdeEntryService {

    /**
     * Entry and exit lines are tagged with the messageId header where one is read, so the two
     * lines of one call can be matched in the logs.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(AdeEntryService.class);
    @Autowired
    private IAnalyzer analyzer;
    @Autowired
    private SendService sendService;
    @Autowired
    private IamService iamService;

    @Autowired
    private DataSnapshotService dataSnapshotService;

    @Autowired
    private ThemeMapService themeMapService;

    @Autowired
    private BmdService bmdService;

    @Autowired
    private DcpService dcpService;

    @Autowired
    private DmcServiceImpl dmcService;

    /**
     * Instant analysis entry. It prepares token, locale, messageId and request time, dispatches on
     * StructureModel.of(request.getMethod()) with request type "instant", then classifies the
     * returned Snapshot by its id and its context error fields.
     */
    @InitTraceId
    @Override
    public ResultDto<Snapshot> postInstantAgileData(AdeInstantRequest request) {
        // Taken before validation, so the logged cost covers header handling and analysis
        // together.
        Long start = System.currentTimeMillis();
        String  token = (String) DWServiceContext.getContext().getRequestHeader().get("token");
        String  messageId = (String) DWServiceContext.getContext().getRequestHeader().get("messageId");
        LOGGER.error("agiledata_adt_{}_请求的入参为：{}", messageId, JsonUtil.getJsonString(request));
        request.setRequestTime(DateTimeUtil.getTodayTimeUseDefaultPattern());
        // A token is required here; without one the call ends before locale resolution or
        // analysis.
        if (StringUtil.isEmpty(token)) {
            return ResultDto.buildError("token is empty");
        }
        request.setUserToken(token);
        // A header locale wins. Otherwise getLocale keeps a locale already in the body or asks IAM
        // for the tenant's language.
        String locale = (String) DWServiceContext.getContext().getRequestHeader().get("locale");
        if (!StringUtil.isEmpty(locale)) {
            request.setLocale(locale);
        } else {
            request.setLocale(getLocale(request));
        }

        // If neither the header, the body nor IAM yields a locale, the request is rejected rather
        // than analysed without a language.
        if(StringUtil.isBlank(request.getLocale())){
            return ResultDto.buildError("locale is empty");
        }
        // Set before the property copies below, so the copies carry it into the AdeRequest.
        request.setMessageId(messageId);
        Snapshot response;
        // METRIC and DATASET copy the request into a fresh AdeRequest. Every other method value
        // goes through AdeRequest.buildAdeRequest and generic doAnalyze.
        switch (StructureModel.of(request.getMethod())) {
            case METRIC:
                AdeRequest adeMetricRequest = new AdeRequest();
                // BeanUtils.copyProperties copies matching getter/setter properties, which is why
                // token, locale and messageId were written onto the request first.
                BeanUtils.copyProperties(request, adeMetricRequest);
                response = analyzer.doAnalyzeMetric(adeMetricRequest,"instant");
                break;
            case DATASET:
                AdeRequest adeDataSetRequest = new AdeRequest();
                BeanUtils.copyProperties(request, adeDataSetRequest);
                response = analyzer.doAnalyzeDataSet(adeDataSetRequest,"instant");
                break;
            default:
                response = analyzer.doAnalyze(AdeRequest.buildAdeRequest(request),"instant");
        }
        Long end = System.currentTimeMillis();
        // A null snapshot is reported with the localized "empty_dataSet" message.
        if (response == null) {
            return ResultDto.buildError(DWModuleMessageResourceBundleUtils.getString("empty_dataSet"));
        }
        // If the analyzer returns the same snapshotId the caller sent (for example both "S1"), the
        // snapshot is returned as success without inspecting its context.
        if (response != null && response.getSnapshotId() != null &&response.getSnapshotId().equals(request.getSnapshotId())) {
            Long time = end - start;
            LOGGER.error("agiledata_adt_请求的回参耗时" + time + "毫秒，回参为：" + JsonUtil.getJsonString(response));
            return ResultDto.buildOK().setData(response);
        }
        // Otherwise only an id containing "ADE_Snapshot" counts as a generated snapshot whose
        // context is checked. Any other id, including a blank one, is itself returned as the error
        // text.
        if (!StringUtil.isBlank(response.getSnapshotId()) && response.getSnapshotId().contains("ADE_Snapshot")) {
            if (!StringUtil.isEmpty(response.getContext().getCode())) {
                // The context code is a message resource key. Its pattern arguments fill the
                // placeholders, and when there are none a single "Undefined" argument is passed.
                return ResultDto.buildError(DWModuleMessageResourceBundleUtils.getString(response.getContext().getCode(),Optional.ofNullable(response.getContext().getPatternArguments()).map(List::toArray).orElse(new String[]{"Undefined"})));
            }
            // Checked only after code. The errorMessage is returned as is, without localization.
            if (!StringUtil.isEmpty(response.getContext().getErrorCode())) {
                return ResultDto.buildError(response.getContext().getErrorMessage());
            }
        } else {
            return ResultDto.buildError(response.getSnapshotId());
        }
        // Reached only for an ADE_Snapshot id whose context has neither code nor errorCode.
        Long time = end - start;
        LOGGER.error("agiledata_adt_{}_请求的回参耗时" + time + "毫秒，回参为：" + JsonUtil.getJsonString(response), messageId);
        return ResultDto.buildOK().setData(response);
    }

    /**
     * Returns a dataset's field list. The header preparation matches postInstantAgileData, but it
     * always runs dataset analysis with request type "instant_table_fields" and judges the result
     * only by context code and errorCode.
     */
    @InitTraceId
    @Override
    public ResultDto<Snapshot> getDataSetFieldList(AdeInstantRequest request) {
        String messageId = (String) DWServiceContext.getContext().getRequestHeader().get("messageId");
        Long start = System.currentTimeMillis();
        LOGGER.error("agiledata_adt_{}_获取数据集字段_请求的入参为："+JsonUtil.getJsonString(request),messageId);
        request.setRequestTime(DateTimeUtil.getTodayTimeUseDefaultPattern());
        String  token = (String) DWServiceContext.getContext().getRequestHeader().get("token");
        if (StringUtil.isEmpty(token)) {
            return ResultDto.buildError("token is empty");
        }
        request.setUserToken(token);
        String locale = (String) DWServiceContext.getContext().getRequestHeader().get("locale");
        if (!StringUtil.isEmpty(locale)) {
            request.setLocale(locale);
        } else {
            request.setLocale(getLocale(request));
        }

        if(StringUtil.isBlank(request.getLocale())){
            return ResultDto.buildError("locale is empty");
        }
        request.setMessageId(messageId);

        AdeRequest adeRequest = new AdeRequest();
        BeanUtils.copyProperties(request, adeRequest);
        Snapshot snapshot = analyzer.doAnalyzeDataSet(adeRequest,"instant_table_fields");
        Long end = System.currentTimeMillis();
        long time = end - start;
        LOGGER.error("agiledata_adt_{}_获取数据集字段_请求的回参耗时"+time+"毫秒，回参为："+JsonUtil.getJsonString(snapshot),messageId);
        // Reads the context straight off the snapshot, so the analyzer is expected to return a
        // snapshot that carries one.
        if (!StringUtil.isEmpty(snapshot.getContext().getCode())) {
            return ResultDto.buildError(DWModuleMessageResourceBundleUtils.getString(snapshot.getContext().getCode(),Optional.ofNullable(snapshot.getContext().getPatternArguments()).map(List::toArray).orElse(new String[]{"Undefined"})));
        }
        if (!StringUtil.isEmpty(snapshot.getContext().getErrorCode())) {
            return ResultDto.buildError(snapshot.getContext().getErrorMessage());
        }
        return ResultDto.buildOK().setData(snapshot);
    }

    /**
     * Builds a detail download link through analyzer.getFileDetailUrl after the same token and
     * locale preparation. The analyzer returns either a URL or a message key in one string.
     */
    @Override
    public ResultDto<String> postDownLoadDetail(AdeInstantRequest request) {
        Long start = System.currentTimeMillis();
        String  messageId = (String) DWServiceContext.getContext().getRequestHeader().get("messageId");
        LOGGER.error("agiledata_adt_{}_请求的入参为："+JsonUtil.getJsonString(request),messageId);
        request.setRequestTime(DateTimeUtil.getTodayTimeUseDefaultPattern());
        String  token = (String) DWServiceContext.getContext().getRequestHeader().get("token");
        if (StringUtil.isEmpty(token)) {
            return ResultDto.buildError("token is empty");
        }
        request.setUserToken(token);
        String locale = (String) DWServiceContext.getContext().getRequestHeader().get("locale");
        if (!StringUtil.isEmpty(locale)) {
            request.setLocale(locale);
        } else {
            request.setLocale(getLocale(request));
        }

        if(StringUtil.isBlank(request.getLocale())){
            return ResultDto.buildError("locale is empty");
        }
        request.setMessageId(messageId);
        AdeRequest adeDataSetRequest = new AdeRequest();
        BeanUtils.copyProperties(request, adeDataSetRequest);
        String fileDetailUrl = analyzer.getFileDetailUrl(adeDataSetRequest);
        Long end = System.currentTimeMillis();
        Long time = end - start;
        LOGGER.error("agiledata_adt_{}_请求的回参耗时" + time + "毫秒，回参为：" + fileDetailUrl,messageId);

        // A result containing "/api/dmc/v2/" is a DMC file URL and is returned as data. Any other
        // string is looked up as a resource key, and the localized text becomes the error.
        if(!fileDetailUrl.contains("/api/dmc/v2/")) {
            return ResultDto.buildError(DWModuleMessageResourceBundleUtils.getString(fileDetailUrl));
        }
        return ResultDto.buildOK().setData(fileDetailUrl);
    }

    /**
     * Dataset download variant. It differs from postDownLoadDetail only in calling
     * getFileDetailUrlV2, and it uses the same "/api/dmc/v2/" test to tell a URL from an error
     * key.
     */
    @Override
    public ResultDto<String> postDownLoadDetailDataset(AdeInstantRequest request) {

        Long start = System.currentTimeMillis();
        String  messageId = (String) DWServiceContext.getContext().getRequestHeader().get("messageId");
        LOGGER.error("agiledata_adt_{}_请求的入参为："+JsonUtil.getJsonString(request),messageId);
        request.setRequestTime(DateTimeUtil.getTodayTimeUseDefaultPattern());
        String  token = (String) DWServiceContext.getContext().getRequestHeader().get("token");
        if (StringUtil.isEmpty(token)) {
            return ResultDto.buildError("token is empty");
        }
        request.setUserToken(token);
        String locale = (String) DWServiceContext.getContext().getRequestHeader().get("locale");
        if (!StringUtil.isEmpty(locale)) {
            request.setLocale(locale);
        } else {
            request.setLocale(getLocale(request));
        }

        if(StringUtil.isBlank(request.getLocale())){
            return ResultDto.buildError("locale is empty");
        }
        request.setMessageId(messageId);
        AdeRequest adeDataSetRequest = new AdeRequest();
        BeanUtils.copyProperties(request, adeDataSetRequest);
        String fileDetailUrl = analyzer.getFileDetailUrlV2(adeDataSetRequest);
        Long end = System.currentTimeMillis();
        Long time = end - start;
        LOGGER.error("agiledata_adt_{}_请求的回参耗时" + time + "毫秒，回参为：" + fileDetailUrl,messageId);

        if(!fileDetailUrl.contains("/api/dmc/v2/")) {
            return ResultDto.buildError(DWModuleMessageResourceBundleUtils.getString(fileDetailUrl));
        }
        return ResultDto.buildOK().setData(fileDetailUrl);
    }

    /**
     * Generic analysis whose request type comes from request.getRequestType() rather than a fixed
     * value. The result is classified by the same snapshotId and "ADE_Snapshot" rules as
     * postInstantAgileData.
     */
    @Override
    public ResultDto<Snapshot> postInstantHasAnswerAgileData(AdeInstantRequest request) {
        Long start = System.currentTimeMillis();
        String  messageId = (String) DWServiceContext.getContext().getRequestHeader().get("messageId");
        LOGGER.error("agiledata_adt_lite_{}_请求的入参为：{}", messageId, JsonUtil.getJsonString(request));
        request.setRequestTime(DateTimeUtil.getTodayTimeUseDefaultPattern());
        String  token = (String) DWServiceContext.getContext().getRequestHeader().get("token");
        if (StringUtil.isEmpty(token)) {
            return ResultDto.buildError("token is empty");
        }
        request.setUserToken(token);
        String locale = (String) DWServiceContext.getContext().getRequestHeader().get("locale");
        if (!StringUtil.isEmpty(locale)) {
            request.setLocale(locale);
        } else {
            request.setLocale(getLocale(request));
        }

        if(StringUtil.isBlank(request.getLocale())){
            return ResultDto.buildError("locale is empty");
        }

        Snapshot response = analyzer.doAnalyze(AdeRequest.buildAdeRequest(request),request.getRequestType());

        Long end = System.currentTimeMillis();
        if (response.getSnapshotId() != null && response.getSnapshotId().equals(request.getSnapshotId())) {
            Long time = end - start;
            LOGGER.error("agiledata_adt_lite_{}_请求的回参耗时" + time + "毫秒，回参为：" + JsonUtil.getJsonString(response), messageId);
            return ResultDto.buildOK().setData(response);
        }
        if (!StringUtil.isBlank(response.getSnapshotId()) && response.getSnapshotId().contains("ADE_Snapshot")) {
            if (!StringUtil.isEmpty(response.getContext().getCode())) {
                // The code is localized here without pattern arguments, so placeholders in that
                // message stay unfilled.
                return ResultDto.buildError(DWModuleMessageResourceBundleUtils.getString(response.getContext().getCode()));
            }
            if (!StringUtil.isEmpty(response.getContext().getErrorCode())) {
                return ResultDto.buildError(response.getContext().getErrorMessage());
            }
        } else {
            return ResultDto.buildError(response.getSnapshotId());
        }
        Long time = end - start;
        LOGGER.error("agiledata_adt_lite_{}_请求的回参耗时" + time + "毫秒，回参为：" + JsonUtil.getJsonString(response), messageId);
        return ResultDto.buildOK().setData(response);
    }

    /**
     * Detection entry that queues work instead of analysing inline. It validates tenantId and
     * actionId, resolves the locale, sends the built AdeRequest as JSON, and returns empty data
     * once the send reports success.
     */
    @Override
    public ResultDto<Object> postSnapshotAgileData(AdeSnapshotRequest request) {


        LOGGER.info("进入侦测获取数据进行处理，数据请求内容：" + JsonUtil.getJsonString(request));
        // Both ids are required and are checked before any header is read. Either one empty yields
        // the "missing_params" message.
        if (StringUtil.isEmpty(request.getTenantId()) || StringUtil.isEmpty(request.getActionId())) {
            LOGGER.error("侦测数据不齐，tenantId为[{}],actionId为[{}]", request.getTenantId(), request.getActionId());
            return ResultDto.buildError(DWModuleMessageResourceBundleUtils.getString("missing_params"));
        }
        String token = (String) DWServiceContext.getContext().getRequestHeader().get("token");
        // Unlike the instant entries, a token is optional here. The header only overrides the body
        // when it is non-empty, so a token already in the body survives.
        if (!StringUtil.isEmpty(token)) {
            request.setUserToken(token);
        }
        String locale = (String) DWServiceContext.getContext().getRequestHeader().get("locale");
        if (!StringUtil.isEmpty(locale)) {
            request.setLocale(locale);
        } else {
            request.setLocale(getLocale(request));
        }

        if(StringUtil.isBlank(request.getLocale())){
            return ResultDto.buildError("locale is empty");
        }
        LOGGER.info("开始发送侦测数据到队列中....");
        // IgnoreNonFieldGetter makes fastjson skip getters that have no backing field, so computed
        // getter values stay out of the queued message.
        Boolean flag = sendService.sendMessage(JsonUtil.getJsonString(AdeRequest.buildAdeRequest(request), SerializerFeature.IgnoreNonFieldGetter), "direct", "");
        // Boolean.TRUE.equals treats a null send result the same as false, which yields the
        // "send_error" message.
        if (Boolean.TRUE.equals(flag)) {
            return ResultDto.buildOK().setData("");
        }
        return ResultDto.buildError(DWModuleMessageResourceBundleUtils.getString("send_error"));
    }

    /**
     * Keeps the request's own locale when it has length. Otherwise it asks IAM using the request's
     * token and tenant and stores the answer back into the request. Callers then set the returned
     * value again, so the request ends with the same locale either way.
     */
    private <T extends AdeBaseRequest> String getLocale(T request) {
        String locale = request.getLocale();
        if (!StringUtils.hasLength(locale)) {
            locale = iamService.getLanguageByTenantId(request.getUserToken(), request.getTenantId(), request.getLocale());
            request.setLocale(locale);
        }
        return locale;
    }

    // 边侦测边分析MS入口
    @InitTraceId
    @Override
    public ResultDto<Snapshot> postScreenInstantAgileData(AdeInstantRequest request) {
        // Same preparation as postInstantAgileData, plus a tenant fallback from the profile and
        // sceneCode/recast defaults taken from the screen map before generic analysis.
        Long start = System.currentTimeMillis();
        String  messageId = (String) DWServiceContext.getContext().getRequestHeader().get("messageId");
        LOGGER.error("agiledata_adt_{}_请求的入参为：" +JsonUtil.getJsonString(request),messageId);
        request.setRequestTime(DateTimeUtil.getTodayTimeUseDefaultPattern());
        String  token = (String) DWServiceContext.getContext().getRequestHeader().get("token");
        if (StringUtil.isEmpty(token)) {
            return ResultDto.buildError("token is empty");
        }
        request.setUserToken(token);
        // The profile map may be absent. Its tenantId fills the request only when the body's
        // tenantId is blank, so a body value always wins.
        Optional.ofNullable(DWServiceContext.getContext().getProfile()).ifPresent(profiles -> {
            if(StringUtil.isBlank(request.getTenantId())) {
                request.setTenantId((String) DWServiceContext.getContext().getProfile().get("tenantId"));
            }
        });
        String locale = (String) DWServiceContext.getContext().getRequestHeader().get("locale");
        if (!StringUtil.isEmpty(locale)) {
            request.setLocale(locale);
        } else {
            request.setLocale(getLocale(request));
        }

        if(StringUtil.isBlank(request.getLocale())){
            return ResultDto.buildError("locale is empty");
        }
        request.setMessageId(messageId);
        // 未传sceneCode时，从screen中补充sceneCode及recast字段
        if(request.getSceneCode() == null) {
            // If screen is missing or has no sceneCode, sceneCode becomes "". Recast maps the
            // sceneCode to a one-element list holding an empty JSONObject; for example screen
            // {sceneCode:"A"} gives recast {"A":[{}]}.
            request.setSceneCode((String) Optional.ofNullable(request.getScreen()).map(m -> m.get("sceneCode")).orElse(""));
            List<Object> objects = new ArrayList<>(1);
            objects.add(new JSONObject());
            Map<String, Object> childMap = new HashMap<>(1);
            childMap.put(request.getSceneCode(), objects);
            request.setRecast(childMap);
        }
        // The request type is read from screen["requestType"] and defaults to "sync-instant" when
        // the screen or the key is missing.
        Snapshot response = analyzer.doAnalyze(AdeRequest.buildAdeRequest(request),(String) Optional.ofNullable(request.getScreen()).map(m -> m.get("requestType")).orElse("sync-instant"));
        Long end = System.currentTimeMillis();
        if (response.getSnapshotId() != null && response.getSnapshotId().equals(request.getSnapshotId())) {
            Long time = end - start;
            LOGGER.error("agiledata_adt_{}_请求的回参耗时"+time+"毫秒，回参为："+JsonUtil.getJsonString(response),messageId);
            return ResultDto.buildOK().setData(response);
        }
        if (!StringUtil.isBlank(response.getSnapshotId()) && response.getSnapshotId().contains("ADE_Snapshot")) {
            if (!StringUtil.isEmpty(response.getContext().getCode())) {
                // Here missing pattern arguments are passed as null rather than the "Undefined"
                // placeholder used in postInstantAgileData.
                return ResultDto.buildError(DWModuleMessageResourceBundleUtils.getString(response.getContext().getCode(),Optional.ofNullable(response.getContext().getPatternArguments()).map(List::toArray).orElse(null)));
            }
            if (!StringUtil.isEmpty(response.getContext().getErrorCode())) {
                return ResultDto.buildError(response.getContext().getErrorMessage());
            }
        } else {
            return ResultDto.buildError(response.getSnapshotId());
        }
        Long time = end - start;
        LOGGER.error("agiledata_adt_{}_请求的回参耗时"+time+"毫秒，回参为："+JsonUtil.getJsonString(response),messageId);
        return ResultDto.buildOK().setData(response);

    }

    /**
     * Returns board configuration for the profile's tenant and user. Superadmins get sysData
     * unchanged; other users see only the sysData entries whose groupId they hold a granted
     * "board" permission for.
     */
    @InitTraceId
    @Override
    public Object queryDataCollectGroupConfig(KMQueryDataRequest request) {
        request.setTenantId((String) DWServiceContext.getContext().getProfile().get("tenantId"));
        request.setUserId((String) DWServiceContext.getContext().getProfile().get("userId"));
        // 未传locale时默认使用中文zh_CN
        String locale = Optional.ofNullable(String.class.cast(DWServiceContext.getContext().getRequestHeader().get("locale"))).orElse("zh_CN");
        String token = (String) DWServiceContext.getContext().getRequestHeader().get("token");
        // Because of the "zh_CN" default, the getLocale fallback runs only when the header holds
        // an empty string. The local locale, not the request's, is passed to ThemeMapService and
        // the permission lookups.
        if (!StringUtil.isEmpty(locale)) {
            request.setLocale(locale);
        } else {
            request.setLocale(getLocale(request));
        }
        Map<String, Object> reqMap = new HashMap<>();
        reqMap.put("config", request.getConfig());
        Map<String, Object> boardList = themeMapService.queryDataCollectGroupConfig(request.getTenantId(), token, locale, reqMap);
        // A missing sysData key gives an empty list, so the permission filter is skipped and
        // boardList is returned as the service produced it.
        List<Map<String, Object>> sysDataList = boardList.containsKey("sysData") ? (List<Map<String, Object>>) boardList.get("sysData") : new ArrayList<>(4);
        List<DrarenorIamUserRole> roleListByUser = iamService.getRoleListByUser(request.getTenantId(), request.getLocale(), token, request.getUserId());
        // An AtomicBoolean lets the lambda record the result. Any single role whose id is
        // "superadmin" makes the user an admin.
        AtomicBoolean isAdmin = new AtomicBoolean(false);
        if (CollectionUtil.isNotEmpty(roleListByUser)) {
            roleListByUser.forEach(role -> {
                if ("superadmin".equals(role.getId())) {
                    isAdmin.set(true);
                }
            });
        }
        if (!isAdmin.get() && CollectionUtil.isNotEmpty(sysDataList)) {
            // Collects the distinct non-blank appCodes in sysData, queries IAM permissions once
            // per appCode, flattens them, and keeps entries with an empty denyReason as the
            // granted ones.
            List<Map<String, Object>> userPermissionList = sysDataList.stream().map(item -> {
                        return (String) item.get("appCode");
                    }).filter(org.apache.commons.lang3.StringUtils::isNotBlank).distinct()
                    .map(appCode -> iamService.getUserPermission(request.getTenantId(), locale, token, request.getUserId(), appCode))
                    .flatMap(Collection::stream).filter(item -> StringUtils.isEmpty(item.get("denyReason"))).collect(Collectors.toList());
            //获取有权限的看板groupId集合
            List<String> groupIds = (List) Optional.ofNullable(userPermissionList).map((perList) ->
                    {
                        // Only granted entries whose moduleId equals "board" (ignoring case)
                        // contribute their id as an allowed groupId.
                        return perList.stream().filter(item -> {
                            return "board".equalsIgnoreCase((String) item.get("moduleId"));
                        }).collect(Collectors.mapping(item -> item.get("id"), Collectors.toList()));
                    }
            ).orElse(Collections.emptyList());
            //按groupIds条件获取有权限的系统数据
            List<Map<String, Object>> permissionList = sysDataList.stream().filter(item -> groupIds.contains(item.get("groupId"))).collect(Collectors.toList());
            // Replaces sysData in the returned map. For example, items in groups g1 and g2 with
            // board permission only for g1 leave just the g1 item, and no board permission leaves
            // an empty list.
            boardList.put("sysData", permissionList);
        }
        return boardList;
    }

    /**
     * Fills locale and token straight from the headers without checks or IAM fallback. It derives
     * an actionId from the first showType entry of showDefine and returns the analyzer's string as
     * success data.
     */
    @InitTraceId
    @Override
    public ResultDto<Object> getEssentialFactor(AdeInstantRequest request) {
        String messageId = (String) DWServiceContext.getContext().getRequestHeader().get("messageId");
        request.setLocale((String) DWServiceContext.getContext().getRequestHeader().get("locale"));
        request.setUserToken((String) DWServiceContext.getContext().getRequestHeader().get("token"));
        LOGGER.error("agiledata_adt_{}_流式请求的入参为：{}",messageId, JsonUtil.getJsonString(request));
        // Yields "" when showDefine is null, showType is missing or empty, or the first entry has
        // no actionId.
        String actionId = Optional.ofNullable(request.getShowDefine()).map(df -> (List<Map<String, Object>>) ((Map<String, Object>) df).get("showType")).map(stList -> {
            if(CollectionUtil.isEmpty(stList)) {
                return "";
            }
            return String.class.cast(stList.get(0).get("actionId"));
        }).orElse("");
        // For metric requests a hyphenated actionId is cut down to its second segment. For example
        // "m-123-x" becomes "123", while "m123" stays unchanged.
        if(request.isMetric() && actionId.split("-").length > 1) {
            actionId = actionId.split("-")[1];
        }
        String result = analyzer.getEssentialFactor(request, actionId);
        LOGGER.error("agiledata_adt_{}_流式请求的出参为：{}",messageId, result);
        return ResultDto.buildOK().setData(result);
    }

    /**
     * Converts a snapshot's first PullData to another chart type. Validation runs first; the
     * snapshot comes inline or from DMC; then time-unit completion, data compensation, dimension
     * relationships and the transform run in that order. The snapshot is returned with the
     * transformed data.
     */
    @InitTraceId
    @Override
    public ResultDto<Snapshot> postChartConvert(ChartConvertRequest request) {
        String messageId = (String) DWServiceContext.getContext().getRequestHeader().get("messageId");
        // Returns null when the request is valid, so any non-null value is the error to return.
        ResultDto<Snapshot> validationError = validateRequestParams(request);
        if (validationError != null) return validationError;

        // Falls back to an empty header map so that locale and tenantId become null instead of
        // failing.
        Map<String, Object> headers = Optional.ofNullable(DWServiceContext.getContext())
                .map(DWServiceContext::getRequestHeader)
                .orElseGet(Collections::emptyMap);

        String locale = (String) headers.get("locale");
        // The tenant id for DMC calls is taken from the routerKey header.
        String tenantId = (String) headers.get("routerKey");

        try {
            Snapshot snapshot;
            Snapshot requestSnapshot = request.getSnapshot();
            LOGGER.error("agiledata_adt_{}_图表切换请求的入参为：{}", messageId, JsonUtil.getJsonString(request));
            // With no inline snapshot, logs into DMC with the configured module user and password
            // and downloads the file named by originalSnapshotDataFileId.
            if (ObjectUtils.isEmpty(requestSnapshot)) {
                String token = dmcService.getDMCUserToken(tenantId, ModuleProperty.DMC_USER, ModuleProperty.DMC_PASSWORD);
                if (!StringUtils.hasLength(token)) {
                    return ResultDto.buildError("DMC Service Failed");
                }
                // 从DMC下载分析快照
                snapshot = dmcService.downloadDmcFile(token, locale, tenantId, ModuleProperty.DMC_USER, request.getOriginalSnapshotDataFileId());
                // If the download yields nothing, the file's metadata is serialized to JSON and
                // parsed as a Snapshot. This works only when the metadata has the Snapshot's
                // shape.
                if(snapshot == null) {
                    DmcFileResponse dmcFileInfo = dmcService.getDmcFileInfo(token, locale, tenantId, request.getOriginalSnapshotDataFileId());
                    if(dmcFileInfo == null || dmcFileInfo.getMetadata() == null) {
                        return ResultDto.buildError("DMC Service Failed");
                    }
                    String jsonStr = JSON.toJSONString(dmcFileInfo.getMetadata());
                    snapshot = JSON.parseObject(jsonStr, Snapshot.class);
                }
            } else {
                snapshot = requestSnapshot;
            }
            LOGGER.error("agiledata_adt_图表切换DMC返回的快照ID：{}",snapshot.getSnapshotId());
            // A missing context or bizParams is replaced with a new instance so the steps below
            // never dereference null.
            Context context = Optional.ofNullable(snapshot.getContext()).orElseGet(Context::new);
            BizParams bizParams = Optional.ofNullable(context.getBizParams()).orElseGet(BizParams::new);
            // The header locale overrides any locale stored in the snapshot's bizParams for this
            // conversion.
            bizParams.setLocale(locale);
            List<PullData> pullDataList = Optional.ofNullable(context.getPullData()).orElseGet(Collections::emptyList);
            if (pullDataList.isEmpty()) {
                return ResultDto.buildError("PullData is empty");
            }
            // Only the first PullData is converted. The list is later replaced by a single-element
            // list holding the transformed result.
            PullData pullData = pullDataList.get(0);
            Object data = pullData.getData();
            Object metadata = pullData.getMetadata();
            // ObjectUtils.isEmpty treats null and empty strings, collections, maps and arrays as
            // empty, so an empty data list also fails here.
            if (ObjectUtils.isEmpty(pullData) || ObjectUtils.isEmpty(data) || ObjectUtils.isEmpty(metadata)) {
                return ResultDto.buildError("PullData is empty");
            }
            List<Map<String,Object>> dataList = ChartConvertUtil.parseDataList(data);
            MetadataItem metadataItem = ChartConvertUtil.parseMetadata(metadata);
            // 补全维度
            if (!ObjectUtils.isEmpty(metadataItem)) {
                List<MetadataItem.MetadataRespData> dimensionFields = ChartConvertUtil.getFieldsByType(metadataItem, "string", "date", "datetime");
                // Time units are completed on the data rows unless the target is an indicator card
                // with exactly one string, date or datetime field.
                if(!(dimensionFields.size() == 1 && ChartTypeEnum.INDICATOR_CARD.getChartType().equals(request.getChartType()))){
                    ChartConvertUtil.completeTimeUnit(dataList,bizParams);
                }
            }
            // 补数
            ChartConvertDataCompletionUtil.compensateData(pullData);
            // 维度关系计算
            pullData.setDimensionRelationShip(ChartConvertUtil.buildDimensionRelationShip(JsonUtil.getObject(JsonUtil.getJsonString(pullData.getMetadata()), MetadataItem.class),JsonUtil.getObject(JsonUtil.getJsonString(pullData.getData()))));
            // Set after the dimension relationships are built and before transform, so the
            // transform and the later condition check see it in bizParams.
            bizParams.setChartConvertHttp(true);
            // 图表转换
            PullData transform = ChartConvertUtil.transform(bizParams, pullData, ChartTypeEnum.of(request.getChartType()));

            // 图表转换后补数
            if (ChartConvertUtil.conditionCheck(pullData,bizParams.getChartType())) {
                // A second compensation runs on the transformed data only when conditionCheck,
                // given the original pullData and bizParams' chart type, accepts it.
                ChartConvertDataCompletionUtil.compensateData(transform);
            }

            // The context's PullData list is replaced, so the returned snapshot holds only the
            // converted series.
            context.setPullData(Collections.singletonList(transform));
            snapshot.setContext(context);
            LOGGER.error("agiledata_adt_{}_图表切换请求的出参为：{}",messageId, JsonUtil.getJsonString(snapshot));
            return ResultDto.buildOK().setData(snapshot);
        } catch (Exception e) {
            // Any exception is logged with its message only, and control falls through to the
            // generic conversion error below.
            LOGGER.error("agiledata_adt_图表切换异常,入参：{}, \n error:{}", JsonUtil.getJsonString(request), e.getMessage());
        }
        return ResultDto.buildError("Chart Conversion Error");
    }



    /**
     * 根据快照进行图表转换，获取快照生成的图表类型列表
     * @param request 请求体
     * @return ResultDto<List<String>>
     */
    @InitTraceId
    @Override
    public ResultDto<List<String>> postSnapshotConvertChart(ChartConvertRequest request) {
        // Every invalid input and every exception yields success with an empty list rather than an
        // error. Callers therefore read an empty list as "no convertible charts".
        LOGGER.error("agiledata_adt_根据快照进行图表转换接口请求的入参为：{}", JsonUtil.getJsonString(request));
        Snapshot snapshot = request.getSnapshot();
        if (ObjectUtils.isEmpty(snapshot)) {
            LOGGER.error("agiledata_adt_根据快照进行图表转换接口请求的入参快照为空");
            return ResultDto.buildOK().setData(new ArrayList<>());
        }
        Context context = snapshot.getContext();
        // The context is null-checked before getBizParams is called, so a snapshot without a
        // context reaches the empty-list branch instead of throwing.
        BizParams bizParams = context == null ? null : context.getBizParams();
        if (ObjectUtils.isEmpty(context)||ObjectUtils.isEmpty(bizParams)) {
            LOGGER.error("agiledata_adt_根据快照进行图表转换接口请求的入参错误：{},入参为:{}", "context/bizParams is null", JSONObject.toJSONString(request));
            return ResultDto.buildOK().setData(new ArrayList<>());
        }
        List<PullData> pullDataList = context.getPullData();
        PullData pullData = CollectionUtils.isEmpty(pullDataList) ? null : pullDataList.get(0);
        Object metadata = pullData == null ? null : pullData.getMetadata();
        if (ObjectUtils.isEmpty(pullData) || ObjectUtils.isEmpty(metadata)) {
            LOGGER.error("agiledata_adt_根据快照进行图表转换接口请求的入参错误：{},入参为:{}", "pullData/metadata is null", JSONObject.toJSONString(request));
            return ResultDto.buildOK().setData(new ArrayList<>());
        }
        try {
            List<Map<String,Object>> dataList = ChartConvertUtil.parseDataList(pullData.getData());
            // With no data rows, the transIds already stored in bizParams are returned without
            // running handleChartType.
            if(CollectionUtils.isEmpty(dataList)){
                LOGGER.error("agiledata_adt_根据快照进行图表转换接口请求的入参错误：{},入参为:{}", "pullData.data is null", JSONObject.toJSONString(request));
                return ResultDto.buildOK().setData(bizParams.getTransIds());
            }
            // The result is read back from bizParams.getTransIds afterwards, so handleChartType
            // produces its answer through bizParams.
            ChartConvertUtil.handleChartType(bizParams,metadata,dataList,bizParams.getChartType());
        }catch (Exception e){
            LOGGER.error("agiledata_adt_根据快照进行图表转换接口异常：入参:{} \n 错误信息：{}", JSONObject.toJSONString(request),e.getMessage());
            return ResultDto.buildOK().setData(new ArrayList<>());
        }
        LOGGER.error("agiledata_adt_根据快照进行图表转换接口请求的出参为：{}", JSONObject.toJSONString(bizParams.getTransIds()));
        return ResultDto.buildOK().setData(bizParams.getTransIds());
    }



    /**
     * 维度归因接口
     * @param request 入参
     * @return 出参
     */
    @Override
    public ResultDto<AttributionDimensionResponse> postAttributionDimension(AttributionDimensionRequest request){

        // Unlike the other entries, the locale has no IAM fallback. A missing header means the
        // body must already carry a locale, or the call is rejected.
        Long start = System.currentTimeMillis();
        String  messageId = (String) DWServiceContext.getContext().getRequestHeader().get("messageId");
        LOGGER.error("agiledata_adt_{}_维度归因_请求的入参为："+JsonUtil.getJsonString(request),messageId);
        String  token = (String) DWServiceContext.getContext().getRequestHeader().get("token");
        if (StringUtil.isEmpty(token)) {
            return ResultDto.buildError("token is empty");
        }
        request.setUserToken(token);
        String locale = (String) DWServiceContext.getContext().getRequestHeader().get("locale");
        if (!StringUtil.isEmpty(locale)) {
            request.setLocale(locale);
        }
        if(StringUtil.isBlank(request.getLocale())){
            return ResultDto.buildError("locale is empty");
        }

        // 入参校验
        if(CollectionUtils.isEmpty(request.getDatasetList())){
            // Rejected with the same localized "empty_dataSet" message used for empty analysis
            // results.
            return ResultDto.buildError(DWModuleMessageResourceBundleUtils.getString("empty_dataSet"));
        }

        AttributionDimensionResponse response = null;
        // An analyzer exception becomes the generic "Attribution Dimension Error", with only the
        // exception message logged.
        try {
            response =  analyzer.getAttributionDimension(request);

        }catch (Exception e){
            LOGGER.error("agiledata_adt_维度归因_请求出错，错误信息为：{}", JSONObject.toJSONString(e.getMessage()));
            return ResultDto.buildError("Attribution Dimension Error");
        }
        // A response code is a resource key localized with its pattern arguments, or with null
        // when there are none. A response without a code is returned as success.
        if(response != null && !StringUtil.isEmpty(response.getCode())) {
            return ResultDto.buildError(DWModuleMessageResourceBundleUtils.getString(response.getCode(),Optional.ofNullable(response.getPatternArguments()).map(List::toArray).orElse(null)));
        }
        Long costTime = System.currentTimeMillis() - start;
        LOGGER.error("agiledata_adt_{}_维度归因_请求的回参耗时{}毫秒，回参为：{}", messageId,costTime, JSONObject.toJSONString(response));
        return ResultDto.buildOK().setData(response);
    }

    // 请求参数校验
    private ResultDto<Snapshot> validateRequestParams(ChartConvertRequest request) {
        // Checks in order and returns the first failure or null. Either an inline snapshot or an
        // originalSnapshotDataFileId must be present, and chartType must be non-empty.
        if (request == null) {
            return ResultDto.buildError("request cannot be null");
        }
        if (ObjectUtils.isEmpty(request.getSnapshot()) && StringUtil.isEmpty(request.getOriginalSnapshotDataFileId())) {
            return ResultDto.buildError("originalSnapshotDataFileId is null");
        }
        if(StringUtil.isEmpty(request.getChartType())) {
            return ResultDto.buildError("chartType is null");
        }
        return null;
    }

}
