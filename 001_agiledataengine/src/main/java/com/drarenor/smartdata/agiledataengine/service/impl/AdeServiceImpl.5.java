package com.drarenor.smartdata.agiledataengine.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.app.common.DWApplicationPropertiesUtils;
import com.drarenor.smartdata.agiledataengine.metric.model.KMMetricData;
import com.drarenor.smartdata.agiledataengine.metric.model.MetricDebugInfo;
import com.drarenor.smartdata.agiledataengine.metric.model.SolutionStepItem;
import com.drarenor.smartdata.agiledataengine.model.Context;
import com.drarenor.smartdata.agiledataengine.model.ErrorCodeDto;
import com.drarenor.smartdata.agiledataengine.model.Snapshot;
import com.drarenor.smartdata.agiledataengine.pojo.BizParams;
import com.drarenor.smartdata.agiledataengine.pojo.PullData;
import com.drarenor.smartdata.agiledataengine.service.AdeService;
import com.drarenor.smartdata.agiledataengine.service.DmcService;
import com.drarenor.smartdata.agiledataengine.service.IamService;
import com.drarenor.smartdata.agiledataengine.util.ChartConvertUtil;
import com.drarenor.smartdata.agiledataengine.util.CollectionUtil;
import com.drarenor.smartdata.agiledataengine.util.ColumnPermissionValidatorUtil;
import com.drarenor.smartdata.agiledataengine.util.LogUtils;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import java.util.Collections;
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
import org.springframework.util.StringUtils;

@Service("adeService")
public class AdeServiceImpl implements AdeService {
    private final static Logger LOGGER = LoggerFactory.getLogger(AdeServiceImpl.class);

    @Autowired
    private IamService iamService;

    @Autowired
    private DmcService dmcService;

    /**
     * Read once when the class loads. Boolean.parseBoolean gives false for a missing property or
     * any value other than "true" in any case, so the scene permission check below is then off.
     */
    private static final boolean SCENE_FN_SWITCH = Boolean.parseBoolean(DWApplicationPropertiesUtils.getProperty("application", "scene.fn.switch"));

    @Override
    public Snapshot buildMetricContext(Context context, String snapshotId, String actionId, List<KMMetricData> kmMetricDataList) {
        // Stays null if snapshotParamsPreprocessing throws, and the catch block then returns null.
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
            // The last step is taken from the original list before the dataset branch may swap in
            // the detail list. Metadata is built from this item, while the query uses the swapped
            // list.
            SolutionStepItem solutionStepItem = solutionStepItems.get(solutionStepItems.size() - 1);
            // 针对混合分组检验权限
            if(bizParams.isMultiDataSource()){
                // A multi-data-source request with no EOC maps is refused, and the log carries the
                // missing product line names.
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
                // This is reached only for a dcp (or unset) data source with no product line info
                // and not dataset v1. An empty missing list gives the general code. Otherwise the
                // missing names become one pattern argument joined by "/", e.g. ["A","B"] ->
                // ["A/B"].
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
                // The check runs only when the switch is on and the user is neither super admin
                // nor authorized.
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
                ColumnPermissionValidatorUtil.validateColumnPermissions(iamService,context,kmMetricDataList,
                        bizParams,solutionStepItems,snapshot);
                // The validator reports a denial only by setting the context code, so any
                // non-empty code ends here. This branch does not call snapshot.setContext itself.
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
                    // The detail list replaces the steps only when it is non-empty.
                    solutionStepItems = detailSolutionStepItems;
                }
            }
            Object metricData = queryTransDataByMetric(context, solutionStepItems, actionId, "getData");
            // 取数失败或无数据时，设置对应的错误码并返回
            if (Objects.isNull(metricData) || metricData instanceof ErrorCodeDto
                    || (metricData instanceof Map && CollectionUtils.isEmpty((Map<?,?>)metricData))
                    || CollectionUtil.isEmpty(ChartConvertUtil.parseDataList(metricData))
                    || ((Map<?, ?>) ChartConvertUtil.parseDataList(metricData).get(0)).isEmpty()) {
                // Branch order matters. Null is checked first. An empty data list comes next and
                // is answered with no code set, so it is not treated as an error. Only an
                // ErrorCodeDto carrying P.EE.500.0011 gets the over-limit code. Every other case
                // gets the generic engine error. In the condition, a first row that is not a Map
                // throws, and the catch block below handles it.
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
                Optional.ofNullable(context.getDebug())
                        .filter(CollectionUtil::isNotEmpty)
                        .ifPresent(debugInfos -> {
                            // The debug node is removed from metricData before it is stored as
                            // data and cube, so it stays out of them. This happens only when the
                            // context already has a debug list, and only its first entry is
                            // filled.
                            if (((Map<?,?>) metricData).containsKey("debug")) {
                                // remove "debug" node
                                Map<String, Object> debugInfoMap = (Map<String, Object>) ((Map<?, ?>) metricData).remove("debug");
                                ((MetricDebugInfo) debugInfos.get(0)).setMetricRunningList(
                                        this.postProcessMetricName((List<Map<String, Object>>)debugInfoMap.get("metricRunningInfo"), bizParams.getMetricList())
                                );
                                ((MetricDebugInfo) debugInfos.get(0)).setMetricRunningDetail(
                                        (Map<String, Object>) debugInfoMap.get("metricRunningDetail")
                                );
                            }
                        });
            }
            // 精简指标信息，仅保留指标ID和名称
            if (CollectionUtil.isNotEmpty(bizParams.getMetricList())) {
                // Trimming runs after the debug step, which still needs the full metric entries
                // for postProcessMetricName.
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
            newPullData.setDataTag(buildDatatagParam(context));
            Object metadata = buildMetaData(solutionStepItem, kmMetricDataList, context, actionId);
            newPullData.setMetadata(metadata);
            newPullData.setData(metricData);
            // A JSON round trip gives a JSONObject whatever the Map type of metricData. The cube
            // is null when the key is absent.
            newPullData.setCube(JSONObject.parseObject(JSONObject.toJSONString(metricData)).get("cube"));
            newPullData.setActionId(actionId);
            newPullData.setMetricList(bizParams.getMetricList());
            // Titles in showDefine are localized in place. Each type item takes
            // language.title[locale]. With no language entry, or no title for the locale, it keeps
            // its own title. A language entry without a title map throws, and the catch block
            // handles it.
            Optional.ofNullable((List<Map<String, List<Map<String, Object>>>>) ((Map<?, ?>) bizParams.getShowDefine()).get("showType"))
                    .ifPresent(sts -> sts.stream().forEach(st -> Optional.ofNullable(st.get("type"))
                    .ifPresent(m -> m.stream().forEach(mchild -> mchild.put("title", Optional.ofNullable(mchild.get("language"))
                    .map(lchild -> ((Map<String, Map<String, Object>>) lchild).get("title").get(bizParams.getLocale())).orElse(mchild.get("title")))))));
            // The pull data must be on the context before chart conversion, which reads the
            // context, newPullData and the snapshot.
            context.setPullData(Collections.singletonList(newPullData));
            snapshot.setContext(context);

            // 处理图表信息
            ChartConvertUtil.handleChartConvert(dmcService, context, bizParams, newPullData, snapshot);
        } catch (Exception e) {
            // Both branches only log. The method then returns the snapshot in whatever state it
            // reached, possibly null.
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
                // Only this branch logs the full stack trace.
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
}
