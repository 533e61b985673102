package com.drarenor.smartdata.agiledataengine.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.app.common.DWApplicationPropertiesUtils;
import com.drarenor.smartdata.agiledataengine.metric.model.ColDataPermissionField;
import com.drarenor.smartdata.agiledataengine.metric.model.FilterItem;
import com.drarenor.smartdata.agiledataengine.metric.model.KMMetricData;
import com.drarenor.smartdata.agiledataengine.metric.model.SelectItem;
import com.drarenor.smartdata.agiledataengine.metric.model.SolutionStepItem;
import com.drarenor.smartdata.agiledataengine.model.Context;
import com.drarenor.smartdata.agiledataengine.model.ErrorCodeDto;
import com.drarenor.smartdata.agiledataengine.model.ExcelPullingResonseModel;
import com.drarenor.smartdata.agiledataengine.model.Snapshot;
import com.drarenor.smartdata.agiledataengine.pojo.BizParams;
import com.drarenor.smartdata.agiledataengine.pojo.PullData;
import com.drarenor.smartdata.agiledataengine.service.AdeService;
import com.drarenor.smartdata.agiledataengine.service.DmcService;
import com.drarenor.smartdata.agiledataengine.service.IamService;
import com.drarenor.smartdata.agiledataengine.util.ChartConvertUtil;
import com.drarenor.smartdata.agiledataengine.util.CollectionUtil;
import com.drarenor.smartdata.agiledataengine.util.ColumnPermissionValidatorUtil;
import com.drarenor.smartdata.agiledataengine.util.JsonUtil;
import com.drarenor.smartdata.agiledataengine.util.LogUtils;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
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
    private DmcService dmcService;


    /**
     * 应用场景功能开关
     */
    private static final boolean SCENE_FN_SWITCH = Boolean.parseBoolean(DWApplicationPropertiesUtils.getProperty("application","scene.fn.switch"));

    @Override
    public Snapshot buildDataSetContext(Context context, String snapshotId, String actionId, List<KMMetricData> kmMetricDataList){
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
            // The last step is captured before detail steps may replace solutionStepItems, so
            // metadata is always built from the last original step.
            SolutionStepItem solutionStepItem = solutionStepItems.get(solutionStepItems.size() - 1);


            LOGGER.error("开始校验数据集权限");
            //使用场景资源权限校验,非管理员才校验权限
            if (!bizParams.isSuperAdmin() && !bizParams.isHasAuthorized() && SCENE_FN_SWITCH) {
                context.setCode("user_dataset_permission_error");
                List<String> patternArguments = Lists.newArrayList();
                // All pattern arguments are joined into one element, e.g. ["A","B"] becomes
                // ["A/B"].
                patternArguments.add(String.join("/", bizParams.getPatternArguments()));
                context.setPatternArguments(patternArguments);
                snapshot.setContext(context);
                LogUtils.buildAgileDataEngineLog("user_dataset_permission_error", "U.ADE.501.2005", JSON.toJSONString(bizParams.getMissingProductLineInfos()),
                        "权限校验不通过，可能是未配置对应数据集", "请登录鼎捷云平台，配置对应指标，如还未解决，则联系系统管理员处理");
                return snapshot;
            }

            //列权限校验

            ColumnPermissionValidatorUtil.validateColumnPermissions(iamService, context, kmMetricDataList, bizParams, solutionStepItems, snapshot);

            // The column check reports failure only by setting a code on the context. Any
            // non-empty code here ends the build.
            if (!StringUtils.isEmpty(context.getCode())) {
                LogUtils.buildAgileDataEngineLog("userColPermissionsBeyond", "U.ADE.501.2007", "", "列权限校验不通过，可能是没有在鼎捷云配置部门或者公司别",
                        "请登录鼎捷云平台，配置列权限，如还未解决，则联系系统管理员处理");
                return snapshot;
            }

            /* 存在明细步骤时使用明细步骤取数 */
            List<SolutionStepItem> detailSolutionStepItems = bizParams.getDetailSolutionStepItems();
            // When detail steps exist, they replace the query steps. The data query and
            // rebuildDataSet then use them instead of the semantic steps.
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
                    // Error code P.EE.500.0011 means the row limit was exceeded. Its message is
                    // appended to the log text below.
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
                    // The title is looked up as language.title[locale]. A missing locale keeps the
                    // existing title. A language map without a "title" entry throws and ends in
                    // the catch below.
                    m.stream().forEach(mchild -> mchild.put("title", Optional.ofNullable((Map<String, Map<String, Object>>) mchild.get("language")).map(lchild -> lchild.get("title").get(bizParams.getLocale())).orElse(mchild.get("title"))));
                }));
            });
            context.setPullData(Collections.singletonList(newPullData));
            context.setStepAnalysis(Collections.EMPTY_LIST);
            snapshot.setContext(context);

            /* 非表格预览或需要创建快照时进行图表转换 */
            if (Boolean.FALSE.equals(bizParams.getTablePreviewIf()) || bizParams.getCreateSnap()) {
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
     * For each dataset entry, the stored steps are replaced by the current steps. Datetime filter
     * children from stored steps with the same alias are carried over.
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
                                                // Time filters are matched by position. With old
                                                // children [a(datetime), b] and new [x, y, z], the
                                                // result is [a, y, z]. When the new list is shorter,
                                                // the old child is inserted at index i instead of
                                                // replacing one.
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
                // Every dataset key is overwritten with the same solutionStepItems list, including
                // keys whose value was null. The time-filter merge above changes the new steps'
                // filter lists in place.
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
        List<ExcelPullingResonseModel> excelData = new ArrayList<>(2);
        if(context.getSysParam() == null){
            context.setSysParam(new HashMap<>(2));
        }
        // The download flag is set before the dataset count check, so it stays on the context even
        // when an empty list is returned.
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

            // Each step is changed in place: select, filter, groupby, sort and limit are rewritten
            // or cleared. These are the same step objects that bizParams holds.
            for (SolutionStepItem solutionStepItem : solutionStepItems) {
                String dataSetId = solutionStepItem.getDatasetObject().getMetric();
                /* 如果当前取数步骤的数据集id为空，即直接忽略此步骤 */
                if (!StringUtils.hasText(dataSetId)){
                    continue;
                }
                ExcelPullingResonseModel resonseModel;
                if(CollectionUtils.isEmpty(excelData)){
                    resonseModel = new ExcelPullingResonseModel();
                    resonseModel.setActionId(dataSetId);
                    // The datasetId must be present in datasetList. Otherwise get(0) throws, the
                    // catch below logs it, and the rows gathered so far are returned.
                    resonseModel.setActionName(datasetList.stream().filter(a -> a.get("datasetId").equals(dataSetId)).collect(Collectors.toList()).get(0).get("datasetName"));
                }else{
                    // Steps that share a dataset id reuse one response model, so their rows end up
                    // in a single sheet.
                    List<ExcelPullingResonseModel> models = excelData.stream().filter(a -> a.getActionId().equals(dataSetId)).collect(Collectors.toList());
                    if(!CollectionUtils.isEmpty(models)){
                        resonseModel = models.get(0);
                    }else{
                        resonseModel = new ExcelPullingResonseModel();
                        resonseModel.setActionId(dataSetId);
                        resonseModel.setActionName(datasetList.stream().filter(a -> a.get("datasetId").equals(dataSetId)).collect(Collectors.toList()).get(0).get("datasetName"));
                    }
                }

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
                        // Only filter children whose first right operand is a const data object
                        // survive. Children with no data object are dropped, and a filter left
                        // with no children is cleared entirely.
                        solutionStepItem.getFilter().getChildren().removeIf(solutionStepItemChild -> {
                            if (((FilterItem.ConditionItemWrap) solutionStepItemChild.getRight().get(0)).getDataObject() == null) {
                                return true;
                            }
                            String contentType = ((FilterItem.ConditionItemWrap) solutionStepItemChild.getRight().get(0)).getDataObject().getContentType();
                            return !"const".equalsIgnoreCase(contentType);
                        });

                        if(solutionStepItem.getFilter().getChildren().isEmpty()){
                            solutionStepItem.setFilter(null);
                        }
                    }

                    // 数据集groupBy的过滤
                    if (!CollectionUtils.isEmpty(solutionStepItem.getGroupby())) {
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
                    Object datasetData = queryTransDataByMetric(context, newStep, actionId, "getData");
                    /*取数结果不为空时进一步处理，否则返回空列表*/
                    if (datasetData != null && !(datasetData instanceof ErrorCodeDto) &&
                            (!(datasetData instanceof Map) || !CollectionUtils.isEmpty((Map) datasetData)) &&
                            !CollectionUtil.isEmpty(ChartConvertUtil.parseDataList(datasetData)) &&
                            !((Map) ChartConvertUtil.parseDataList(datasetData).get(0)).isEmpty() || datasetData != null) {
                            /* 如果是map数据类型，取出其中的data列表 */
                            if (datasetData instanceof Map){
                                // For a Map result, only its "data" entry is kept. An empty entry
                                // makes the whole method return an empty list, which drops
                                // datasets already collected.
                                datasetData = ((Map) datasetData).get("data");
                                if (ObjectUtils.isEmpty(datasetData)){
                                    return Collections.EMPTY_LIST;
                                }
                                // Metadata comes from the first step that fills a dataset's model.
                                // Later steps for the same dataset only append rows, so their
                                // select lists must produce the same columns.
                                if(CollectionUtils.isEmpty(resonseModel.getData())){
                                    resonseModel.setData((List<Map<String, Object>>) datasetData);
                                    List<Map<String, Object>> metadata = buildExcelMetaData(solutionStepItem);
                                    resonseModel.setMetadata(metadata);
                                }else{
                                    /* 若重复的数据集，将data进行追加 */
                                    resonseModel.getData().addAll((Collection<? extends Map<String, Object>>) datasetData);
                                }
                            }
                            // This stops a reused model from being added a second time.
                            if (!excelData.contains(resonseModel)) {
                                excelData.add(resonseModel);
                            }

                    }else {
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
        // One metadata entry is made per select column, after the select list was rewritten by
        // buildNewSelectForV2. LinkedHashMap keeps columnName before columnComment.
        List<Map<String, Object>> metadatas = new ArrayList<>(stepItem.getSelect().size());
        for (SelectItem item : stepItem.getSelect()) {
            Map<String, Object> metadata = new LinkedHashMap<>(2);
            metadata.put("columnName", item.getDataObject().getContent());
            metadata.put("columnComment",item.getDataObject().getTitle());
            metadatas.add(metadata);
        }
        return metadatas;
    }


}
