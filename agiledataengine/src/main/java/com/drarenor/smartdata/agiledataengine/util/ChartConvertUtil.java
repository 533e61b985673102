package com.drarenor.smartdata.agiledataengine.util;

import cn.hutool.json.JSONUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.drarenor.app.common.DWApplicationPropertiesUtils;
import com.drarenor.app.resource.DWModuleMessageResourceBundleUtils;
import com.drarenor.smartdata.agiledataengine.constant.BusinessConstant;
import com.drarenor.smartdata.agiledataengine.constant.CommonConstant;
import com.drarenor.smartdata.agiledataengine.metric.model.AliasGrain;
import com.drarenor.smartdata.agiledataengine.metric.model.MetadataItem;
import com.drarenor.smartdata.agiledataengine.metric.model.TimeGrain;
import com.drarenor.smartdata.agiledataengine.model.CharMultiMeasureData;
import com.drarenor.smartdata.agiledataengine.model.ChartTypeEnum;
import com.drarenor.smartdata.agiledataengine.model.Context;
import com.drarenor.smartdata.agiledataengine.model.DmcFileRequest;
import com.drarenor.smartdata.agiledataengine.model.DmcFileResponse;
import com.drarenor.smartdata.agiledataengine.model.GroupResult;
import com.drarenor.smartdata.agiledataengine.model.Snapshot;
import com.drarenor.smartdata.agiledataengine.model.StructureModel;
import com.drarenor.smartdata.agiledataengine.pojo.BizParams;
import com.drarenor.smartdata.agiledataengine.pojo.PullData;
import com.drarenor.smartdata.agiledataengine.pojo.vo.ShowDefineVo;
import com.drarenor.smartdata.agiledataengine.property.ModuleProperty;
import com.drarenor.smartdata.agiledataengine.service.DataSnapshotService;
import com.drarenor.smartdata.agiledataengine.service.DmcService;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.logging.log4j.util.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;

public class ChartConvertUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(ChartConvertUtil.class);
    /**
     * Read once, when the class loads, through DWApplicationPropertiesUtils with the keys
     * "application" and "interceptSize". getInterceptSize turns it into the row limit used when
     * truncating converted data.
     */
    private static final String INTERCEPT_SIZE = DWApplicationPropertiesUtils.getProperty("application", "interceptSize");
    /**
     * Accepts an unsigned decimal written either as plain digits or with comma thousands groups,
     * plus an optional fraction. "1234", "1,234" and "1,234,567.89" match; "1234,567", ".5", "-5"
     * and "12a" do not.
     */
    private static final Pattern PURE_NUM_OR_GROUPING = Pattern.compile("^(?:\\d+|\\d{1,3}(?:,\\d{3})+)(?:\\.\\d+)?$");

    /**
     * The steps depend on their order. The chart type and trans ids chosen in step 2 feed the
     * pre-conversion in step 6. Context.dealData runs before any transform, so every chart type
     * starts from the processed data. Truncation in step 8 comes after the transform, so grouping
     * and summing see all rows and only the converted rows are cut. The result replaces the
     * Context's pull data and the Snapshot's context, and the snapshot is then slimmed.
     */
    public static void handleChartConvert(DmcService dmcService, Context context, BizParams bizParams, PullData newPullData, Snapshot snapshot) {
        // 0. Check if there is data
        List<Map<String, Object>> dataList = parseDataList(newPullData.getData());
        // With no rows (null data, no "data" list, or an empty first row, see parseDataList)
        // nothing is converted and the Context and Snapshot are left as they were.
        if (CollectionUtils.isEmpty(dataList)) {
            return;
        }

        // 1. Keep a copy of the original metadata
        PullData pullData = new PullData();
        // Serializing and parsing again gives an independent copy of the metadata, so later steps
        // that rewrite the field list of newPullData's metadata in place do not reach it. Step 9
        // checks dimension and measure counts against this copy.
        String metadataJson = JSON.toJSONString(newPullData.getMetadata());
        Object copiedMetadata = JSON.parseObject(metadataJson, Object.class);
        pullData.setMetadata(copiedMetadata);

        // 2.Set chart type
        if (StringUtils.isEmpty(bizParams.getChartType())) {
            // Runs only when the caller gave no chart type; passing null makes handleChartType
            // read the type from showDefine. This call also fills bizParams' trans ids, which step
            // 6 uses. With a preset chart type, the trans ids stay as the caller set them.
            handleChartType(bizParams, newPullData.getMetadata(), dataList, null);
        }

        // 3.Data completion
        ChartConvertDataCompletionUtil.compensateData(newPullData);

        // 4.Set dimension relationship
        newPullData.setDimensionRelationShip(ChartConvertUtil.buildDimensionRelationShip(JsonUtil.getObject(JsonUtil.getJsonString(newPullData.getMetadata()), MetadataItem.class),
                JsonUtil.getObject(JsonUtil.getJsonString(newPullData.getData()))));

        // 5.Data processing before conversion
        context.dealData(newPullData, bizParams, context.getStepAnalysis());

        // 6.Pre-convert and save snapshots for the other chart types
        ChartConvertUtil.preposeChartConvert(context, bizParams, newPullData, snapshot);

        // 7.Chart conversion
        PullData transformPullData = ChartConvertUtil.transform(bizParams, newPullData, ChartTypeEnum.of(bizParams.getChartType()));

        // 8.Data interception and data completion
        ChartConvertUtil.processDataWithInterceptionAndCompletion(bizParams, transformPullData, false);

        // 9.Dimension non-product check
        if (ChartConvertUtil.conditionCheck(pullData, bizParams.getChartType())) {
            // conditionCheck reads the copied pre-conversion metadata, not the converted output.
            // The second completion therefore runs only when the original field counts fit the
            // chosen type: one dimension and one measure for an indicator card, or INT_TWO
            // dimensions and one measure for line, histogram and bar.
            ChartConvertDataCompletionUtil.compensateData(transformPullData);
        }

        // 10.Set data total
        transformPullData.setData(ChartConvertUtil.setDataTotal(transformPullData.getData()));
        // The converted PullData becomes the Context's only pull data before the Context is
        // attached to the snapshot.
        context.setPullData(Collections.singletonList(transformPullData));
        snapshot.setContext(context);
        SnapshotSlimUtil.slimSnapshot(snapshot);

    }

    /**
     * Set data total
     *
     * @param datasetData
     * @return
     */
    public static Object setDataTotal(Object datasetData) {
        // Round-trips through fastjson with WriteMapNullValue, so keys holding null survive, and
        // returns the new JSONObject instead of the input. Example: a wrapper with three rows gets
        // total 3; a wrapper without a list under "data" comes back without total.
        JSONObject datasetDataJson = JSONObject.parseObject(JSONObject.toJSONString(datasetData, SerializerFeature.WriteMapNullValue));
        if (datasetDataJson != null &&
                datasetDataJson.get("data") != null &&
                datasetDataJson.get("data") instanceof List && datasetDataJson.getJSONArray("data") != null) {
            // fastjson's JSONArray implements List, which is why the List test above passes after
            // parsing.
            int total = datasetDataJson.getJSONArray("data").size();
            datasetDataJson.put("total", total);
        }

        return datasetDataJson;

    }

    /**
     * Runs only when saving is enabled and trans ids exist. Each distinct, non-empty trans id is
     * converted in its own CompletableFuture.runAsync task on the default async pool and saved as
     * a chart snapshot under the same snapshot id. The method blocks until every task ends. The
     * main conversion that follows rewrites bizParams' chart type and showDefine, so it cannot
     * start while tasks are still serializing bizParams.
     */
    private static void preposeChartConvert(Context context, BizParams bizParams, PullData newPullData, Snapshot snapshot) {
        // Obtain DataSnapshotService
        if (bizParams.getSaveTransResult() && !CollectionUtils.isEmpty(bizParams.getTransIds())) {
            try {
                DataSnapshotService dataSnapshotService = ContextUtils.getBean(DataSnapshotService.class);
                String tenantId = bizParams.getTenantId();
                String locale = bizParams.getLocale();
                String userToken = bizParams.getUserToken();
                String snapshotId = snapshot.getSnapshotId();
                // Drops null and empty ids and duplicates, so a repeated id is converted and saved
                // once.
                List<String> targetTransIds = Optional.ofNullable(bizParams.getTransIds())
                        .orElse(Collections.emptyList())
                        .stream()
                        .filter(Objects::nonNull)
                        .filter(StringUtils::hasLength)
                        .distinct()
                        .collect(Collectors.toList());

                List<CompletableFuture<Void>> futures = targetTransIds.stream().map(transType -> CompletableFuture.runAsync(() -> {
                    try {
                        // The BizParams, PullData and Context a task converts are its own copies,
                        // made by serializing with fastjson and reading back with Hutool.
                        // userGraph is cleared so that barChartDeterminationCondition skips the
                        // userGraph branch for this type.
                        BizParams copyBizParams = JSONUtil.toBean(JSON.toJSONString(bizParams), BizParams.class);
                        PullData copyPullData = JSONUtil.toBean(JSON.toJSONString(newPullData), PullData.class);
                        Context copyContext = JSONUtil.toBean(JSON.toJSONString(context), Context.class);
                        copyBizParams.setChartType(transType);
                        copyBizParams.setUserGraph("");
                        PullData converted = ChartConvertUtil.transform(copyBizParams, copyPullData, ChartTypeEnum.of(transType));
                        ChartConvertUtil.processDataWithInterceptionAndCompletion(copyBizParams, converted, false);
                        // As in step 9 of handleChartConvert, the count check reads the pullData
                        // as copied before conversion, not the converted result.
                        if (ChartConvertUtil.conditionCheck(copyPullData, copyBizParams.getChartType())) {
                            ChartConvertDataCompletionUtil.compensateData(converted);
                        }
                        // The showDefine stored on the copy is built by ShowDefineVo.from from the
                        // original bizParams' showDefine, with its single type value set to the
                        // trans id. This replaces whatever value transform wrote into the copy's
                        // showDefine.
                        ShowDefineVo from = ShowDefineVo.from(bizParams.getShowDefine());
                        ShowDefineVo.Type singleType = from.getSingleType();
                        singleType.setValue(transType);
                        copyBizParams.setShowDefine(from);
                        copyContext.setPullData(Collections.singletonList(converted));
                        copyContext.setBizParams(copyBizParams);
                        // newPullData already went through dealData in step 5 before it was
                        // copied; here the Context copy processes the converted result once more
                        // with the copied BizParams.
                        copyContext.dealData(converted, copyBizParams, copyContext.getStepAnalysis());

                        Snapshot chartSnapshot = new Snapshot();
                        chartSnapshot.setSnapshotId(snapshotId);
                        chartSnapshot.setContext(copyContext);
                        SnapshotSlimUtil.slimSnapshot(chartSnapshot);
                        // Saved with the copy's temporary-snapshot flag. Any exception in this
                        // task, including one from saving, is logged with the type id and
                        // swallowed, so the other types and the main conversion continue.
                        dataSnapshotService.saveChartSnapshot(tenantId, locale, userToken, snapshotId, transType, chartSnapshot, copyBizParams.getIsTempSnap());
                    } catch (Exception ex) {
                        LOGGER.error("pre-convert saveChartSnapshot error for type {}: {}", transType, ex.getMessage());
                    }
                })).collect(Collectors.toList());
                if (!futures.isEmpty()) {
                    // allOf completes once every task has finished. Tasks catch their own
                    // exceptions, and anything raised by join is only logged.
                    CompletableFuture<Void> all = CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]));
                    try {
                        all.join();
                    } catch (Exception e) {
                        LOGGER.error("pre-convert parallel execution error: {},{}", e.getMessage(), e);
                    }
                }

            } catch (Exception e) {
                LOGGER.error("pre-convert saveChartSnapshot error: {},{}", e.getMessage(), e);
            }
        }
    }

    /**
     * Calculate the dimension relationship: the number of the two dimensions that have repeated values
     *
     * @param metadata
     * @param datasetData
     */
    public static Integer buildDimensionRelationShip(Object metadata, Object datasetData) {
        // Returns null unless the metadata is a MetadataItem with more than two fields and the
        // data is a map with a non-empty "data" list. Non-numeric fields count as dimensions, and
        // a count is computed only when exactly two of them exist; any other dimension count also
        // yields null.
        if (metadata instanceof MetadataItem && ((MetadataItem) metadata).getResponse() != null && ((MetadataItem) metadata).getResponse().getData() != null && !CollectionUtils.isEmpty(((MetadataItem) metadata).getResponse().getData().getField()) &&
                datasetData instanceof Map && ((Map<?, ?>) datasetData).get("data") instanceof List && !CollectionUtil.isEmpty((Collection<?>) ((Map<?, ?>) datasetData).get("data")) && ((MetadataItem) metadata).getResponse().getData().getField().size() > 2) {
            List<String> dimensions = getDimesnsionsByMetadata(((MetadataItem) metadata).getResponse().getData().getField());
            try {
                if (dimensions.size() == 2) {
                    List<Map<String, Object>> datas = (List<Map<String, Object>>) ((Map<?, ?>) datasetData).get("data");
                    List<Map<String, Object>> newDatas = new ArrayList<>(datas.size());
                    for (Map<String, Object> data : datas) {
                        Map<String, Object> newData = new HashMap(2);
                        for (String d : dimensions) {
                            newData.put(d, data.get(d));
                        }
                        newDatas.add(newData);
                    }
                    // Counts rows per distinct value of each dimension. String.valueOf makes a
                    // null or missing value group under the text "null".
                    Map<String, Long> dim1Counts = newDatas.stream().collect(Collectors.groupingBy(map -> String.valueOf(map.get(dimensions.get(0))), Collectors.counting()));
                    Map<String, Long> dim2Counts = newDatas.stream().collect(Collectors.groupingBy(map -> String.valueOf(map.get(dimensions.get(1))), Collectors.counting()));
                    List<Long> d1v = dim1Counts.values().stream().distinct().collect(Collectors.toList());
                    List<Long> d2v = dim2Counts.values().stream().distinct().collect(Collectors.toList());
                    // relationCount rises by one for each dimension that has some value on more
                    // than one row, giving 0, 1 or 2. Example: rows (A,x), (A,y), (B,x) repeat A
                    // and x, so 2; rows (A,x), (B,y) repeat nothing, so 0. transformForChart sends
                    // a histogram with count 0 to the fallback.
                    int relationCount = 0;
                    for (Long value : d1v) {
                        if (value > 1) {
                            // Dimension association
                            relationCount++;
                            break;
                        }
                    }
                    for (Long value : d2v) {
                        if (value > 1) {
                            // Dimension association
                            relationCount++;
                            break;
                        }
                    }
                    return relationCount;
                }
            } catch (Exception e) {
                LOGGER.error("计算维度关系出错，错误信息{}",e.getMessage());
                // Any exception, such as a ClassCastException from rows that are not maps, is
                // logged and gives null, the same value as the unsupported cases.
                return null;
            }
        }
        return null;

    }

    /**
     * Obtain the dimension name by metadata
     *
     * @param metadata
     * @return
     */
    public static List<String> getDimesnsionsByMetadata(List<MetadataItem.MetadataRespData> metadata) {
        // Keeps metadata order. Every field whose data_type is not exactly "numeric" is a
        // dimension, including one with a null type. A null list throws NullPointerException.
        List<String> dimensions = new ArrayList<>(4);
        for (MetadataItem.MetadataRespData respData : metadata) {
            if (!"numeric".equals(respData.getData_type())) {
                dimensions.add(respData.getData_name());
            }
        }
        return dimensions;
    }

    /**
     * Dimension non-product:
     * 1. Indicator card must be 1 dimension, 1 measure
     * 2. Line chart must be 2 dimensions, 1 measure
     * 3. Histogram must be 2 dimensions, 1 measure
     * 4. Bar chart must be 2 dimensions, 1 measure
     *
     * @param transformPullData
     * @param chartType
     * @return
     */
    public static boolean conditionCheck(PullData transformPullData, String chartType) {
        // handleChartType treats every non-numeric field as a dimension; this check counts only
        // string, date and datetime fields, so fields of other types count toward neither side.
        // Any chart type other than the four listed yields false.
        MetadataItem metadataItem = parseMetadata(transformPullData.getMetadata());
        List<MetadataItem.MetadataRespData> dimensionFields = getFieldsByType(metadataItem, "string", "date", "datetime");
        List<MetadataItem.MetadataRespData> measureFields = getFieldsByType(metadataItem, "numeric");

        if (ChartTypeEnum.INDICATOR_CARD.getChartType().equals(chartType)) {
            return dimensionFields.size() == 1 && measureFields.size() == 1;
        } else if (ChartTypeEnum.LINE_CHART.getChartType().equals(chartType) || ChartTypeEnum.HISTOGRAM.getChartType().equals(chartType) || ChartTypeEnum.BAR_CHART.getChartType().equals(chartType)) {
            return dimensionFields.size() == CommonConstant.INT_TWO.intValue() && measureFields.size() == 1;
        }
        return false;
    }

    /**
     * Data interception and data completion
     * Main functions:
     * 1. Data interception: If the data volume exceeds a certain size, only retain the specified number of records
     * 2. Data completion: complete the time unit in the data
     * 3. Handle dimension relationships: If dimension relationships have not been calculated, recalculate them
     * Exception handling:
     * - Log the error when exceptions occur, without interrupting the main process
     *
     * @param bizParams
     * @param pullData
     */
    private static void processDataWithInterceptionAndCompletion(BizParams bizParams, PullData pullData, boolean truncationFlag) {
        // Works in place on the map under pullData's data. Returns early when data is not a map or
        // its "data" list is empty. Any exception is logged under code U.ADE.501.2011 and not
        // rethrown, so conversion continues with whatever was done so far. truncationFlag only
        // controls whether step 5 recomputes the dimension relationship.
        try {
            // 1. Get data
            Object datasetData = pullData.getData();
            if (!(datasetData instanceof Map)) {
                return; // Parameter validation failed
            }

            Map<String, Object> dataMap = (Map<String, Object>) datasetData;
            Object dataListObj = dataMap.get("data");
            if (!(dataListObj instanceof List<?>) || CollectionUtil.isEmpty((List<?>) dataListObj)) {
                return; // Data is empty
            }

            List<Map<String, Object>> dataList = (List<Map<String, Object>>) dataListObj;

            // 2. Data interception
            int interceptSize = getInterceptSize();
            // Example: with the default limit 1000 and 1500 rows, the first 1000 rows are copied
            // into a new ArrayList that replaces the list under "data". bizParams records the
            // action "interception", the flag and the limit. Copying keeps the stored list
            // independent of the original, which subList would only view.
            if (dataList.size() > interceptSize) {
                // Create intercepted data and replace original data
                List<Map<String, Object>> subList = new ArrayList<>(dataList.subList(0, interceptSize));
                dataMap.put("data", subList);
                bizParams.setDataProcessAction("interception");
                bizParams.setDataIntercepted(true);
                bizParams.setInterceptSize(interceptSize);
                dataList = subList;
            }
            // 3. Time unit completion on the intercepted data
            completeTimeUnit(dataList, bizParams);
            // 4. Set intercepted data back to pullData
            pullData.setData(datasetData);

            // 5. Handle dimension relationships: If dimension relationships have not been calculated, recalculate them
            if (pullData.getDimensionRelationShip() == null && truncationFlag) {
                // Reached only when truncationFlag is true and no relationship is stored yet. The
                // count is then computed from the truncated rows, using JSON round-tripped copies
                // of the metadata and data.
                pullData.setDimensionRelationShip(ChartConvertUtil.buildDimensionRelationShip(JsonUtil.getObject(JsonUtil.getJsonString(pullData.getMetadata()), MetadataItem.class),
                        JsonUtil.getObject(JsonUtil.getJsonString(pullData.getData()))));
            }
        } catch (Exception e) {
            // Error handling: log without interrupting the main process
            LogUtils.buildAgileDataEngineLog(
                    "DataTruncation",
                    "U.ADE.501.2011",
                    "",
                    "数据截取异常",
                    "请联系系统管理员处理"
            );
        }
    }

    /**
     * Get interception size
     *
     * @return Interception size, default is 1000
     */
    private static int getInterceptSize() {
        // A missing, empty or "0" setting, or one that is not an integer, gives the default 1000;
        // any other integer is used as given. The constant is read once, so a changed property
        // only applies after the class is loaded again.
        if (StringUtils.isEmpty(INTERCEPT_SIZE) || "0".equals(INTERCEPT_SIZE)) {
            return 1000;
        }
        try {
            return Integer.parseInt(INTERCEPT_SIZE);
        } catch (NumberFormatException e) {
            // If configuration is invalid, use default value
            return 1000;
        }
    }

    /**
     * Set chart type
     *
     * @param bizParams
     * @param metadata
     * @param dataList
     * @param chartType
     */
    public static void handleChartType(BizParams bizParams, Object metadata, List<Map<String, Object>> dataList, String chartType) {
        // Sets the chart type and the list of types the data could also be shown as. Without an
        // explicit type, it comes from showDefine: for the DATAFLOW method from the first entry of
        // its "type" list, otherwise from ShowDefineVo's single type, which may also carry a
        // userGraph. The candidate checks called from here can, through
        // barChartDeterminationCondition, rewrite bizParams' chart type and showDefine type value
        // after this first assignment.
        List<String> transIds = new ArrayList<>();
        // 1. Get user selection type
        if (StringUtils.isEmpty(chartType)) {
            // String.valueOf turns a missing "value" into the text "null". A missing showDefine or
            // an empty "type" list leaves chartType null.
            if (StructureModel.DATAFLOW.getModel().equals(bizParams.getMethod())) {
                chartType = Optional.ofNullable(bizParams.getShowDefine())
                        .map(showDefine -> (Map<?, ?>) showDefine)
                        .map(showType -> (List<Map<String, Object>>) showType.get("type"))
                        .filter(types -> !types.isEmpty())
                        .map(types -> types.get(0))
                        .map(type -> String.valueOf(type.get("value")))
                        .orElse(null);
            } else { // Take the chart type from showDefine.type.value
                // The userGraph from ShowDefineVo is copied to bizParams only when non-empty, so
                // an existing value is otherwise kept.
                ShowDefineVo.Type singleType = ShowDefineVo.from(bizParams.getShowDefine()).getSingleType();
                chartType = singleType.getValue();
                String userGraph = singleType.getUserGraph();
                if (!StringUtils.isEmpty(userGraph)) {
                    bizParams.setUserGraph(userGraph);
                }
            }
        }
        // Stored before the candidate checks run, because barChartDeterminationCondition reads
        // bizParams' chart type when deciding whether to rewrite the showDefine type value.
        bizParams.setChartType(chartType);

        // 2.Differentiate between dimensions and measures
        MetadataItem metadataItem = parseMetadata(metadata);
        // Here every field whose data_type is not "numeric" is a dimension. The parsed metadata
        // must have its response, data and field list set.
        List<MetadataItem.MetadataRespData> field = metadataItem.getResponse().getData().getField();
        List<MetadataItem.MetadataRespData> measures = field.stream()
                .filter(f -> "numeric".equals(f.getData_type()))
                .collect(Collectors.toList());
        List<MetadataItem.MetadataRespData> dimensions = field.stream()
                .filter(f -> !"numeric".equals(f.getData_type()))
                .collect(Collectors.toList());

        // 3.Process different chart types
        ChartTypeEnum chartTypeEnum = ChartTypeEnum.of(chartType);
        // Only the listed chart types get candidates; for any other type the trans id list stays
        // empty. For listed types, TABLE always comes first.
        switch (chartTypeEnum) {
            case TABLE:
            case INDICATOR_CARD:
            case HISTOGRAM:
            case LINE_CHART:
            case PIE_CHART:
            case BAR_CHART:
            case SCATTER_PLOT:
            case BUBBLE_CHART:
                transIds.add(ChartTypeEnum.TABLE.getChartType());
                addCommonTransIds(transIds, dimensions, measures, dataList, bizParams);
                break;
            default:
                break;
        }
        // 4. Set Transition Type
        bizParams.setTransIds(transIds);
    }

    /**
     * The call order fixes the order of trans ids after TABLE: indicator card, histogram, line,
     * pie, bar, scatter, bubble. Each helper adds its type at most once, since the one-dimension
     * and two-dimension branches exclude each other.
     */
    private static void addCommonTransIds(List<String> transIds,
                                          List<MetadataItem.MetadataRespData> dimensions,
                                          List<MetadataItem.MetadataRespData> measures,
                                          List<Map<String, Object>> dataList,
                                          BizParams bizParams) {
        addIndicatorCard(transIds, measures, dimensions);
        addHistogram(transIds, measures, dimensions, dataList, bizParams);
        addLineChart(transIds, measures, dimensions, dataList);
        addPieChart(transIds, measures, dimensions, dataList);
        addBarChart(transIds, measures, dimensions, dataList, bizParams);
        addScatterPlot(transIds, measures, dimensions, dataList);
        addBubbleChart(transIds, measures, dimensions, dataList);
    }

    /**
     * Bubble is added when there are exactly INT_THREE measures and one or INT_TWO dimensions,
     * because its grouping step always passes. No bizParams is passed, so this check leaves
     * showDefine and the chart type alone. Any other dimension count adds nothing.
     */
    private static void addBubbleChart(List<String> transIds,
                                       List<MetadataItem.MetadataRespData> measures,
                                       List<MetadataItem.MetadataRespData> dimensions,
                                       List<Map<String, Object>> dataList) {
        if (CollectionUtil.isEmpty(measures) || CollectionUtil.isEmpty(dimensions)) {
            return;
        }
        // Bubble chart needs to add the following types
        // 1.1 One dimension, three measures
        if (dimensions.size() == 1) {
            boolean result = checkOneDimension(dimensions, dataList, measures, ChartTypeEnum.BUBBLE_CHART.getChartType(), null);
            if (result) {
                transIds.add(ChartTypeEnum.BUBBLE_CHART.getChartType());
            }
        }
        // 1.2 Two dimensions, three measures
        if (dimensions.size() == CommonConstant.INT_TWO.intValue()) {
            boolean result = checkTwoDimension(dimensions, dataList, measures, ChartTypeEnum.BUBBLE_CHART.getChartType(), null);
            if (result) {
                transIds.add(ChartTypeEnum.BUBBLE_CHART.getChartType());
            }
        }
    }

    /**
     * Scatter follows the bubble rule but needs exactly INT_TWO measures; it also passes no
     * bizParams and adds nothing for other dimension counts.
     */
    private static void addScatterPlot(List<String> transIds,
                                       List<MetadataItem.MetadataRespData> measures,
                                       List<MetadataItem.MetadataRespData> dimensions,
                                       List<Map<String, Object>> dataList) {
        if (CollectionUtil.isEmpty(measures) || CollectionUtil.isEmpty(dimensions)) {
            return;
        }
        // Scatter plot needs to add the following types
        // 1.1 One dimension, two measures
        if (dimensions.size() == 1) {
            boolean result = checkOneDimension(dimensions, dataList, measures, ChartTypeEnum.SCATTER_PLOT.getChartType(), null);
            if (result) {
                transIds.add(ChartTypeEnum.SCATTER_PLOT.getChartType());
            }
        }
        // 1.2 Two dimensions, two measures
        if (dimensions.size() == CommonConstant.INT_TWO.intValue()) {
            boolean result = checkTwoDimension(dimensions, dataList, measures, ChartTypeEnum.SCATTER_PLOT.getChartType(), null);
            if (result) {
                transIds.add(ChartTypeEnum.SCATTER_PLOT.getChartType());
            }
        }
    }

    /**
     * Bar follows the histogram rules. With one dimension it allows at most INT_TWO measures; with
     * INT_TWO dimensions, exactly one measure. The grouping dimension may hold at most 50 distinct
     * values. bizParams is passed, so a passing check may also rewrite the selected chart type and
     * showDefine type value (see barChartDeterminationCondition).
     */
    private static void addBarChart(List<String> transIds,
                                    List<MetadataItem.MetadataRespData> measures,
                                    List<MetadataItem.MetadataRespData> dimensions,
                                    List<Map<String, Object>> dataList, BizParams bizParams) {
        if (CollectionUtil.isEmpty(measures) || CollectionUtil.isEmpty(dimensions)) {
            return;
        }
        // Bar charts need to add the following types
        // 1.1 One dimension, at most two measures (at most 50 groups)
        if (dimensions.size() == 1) {
            boolean result = checkOneDimension(dimensions, dataList, measures, ChartTypeEnum.BAR_CHART.getChartType(), bizParams);
            if (result) {
                transIds.add(ChartTypeEnum.BAR_CHART.getChartType());
            }
        }
        // 1.2 Two dimensions, one measure (at most 50 groups)
        if (dimensions.size() == CommonConstant.INT_TWO.intValue()) {
            boolean result = checkTwoDimension(dimensions, dataList, measures, ChartTypeEnum.BAR_CHART.getChartType(), bizParams);
            if (result) {
                transIds.add(ChartTypeEnum.BAR_CHART.getChartType());
            }
        }
    }

    /**
     * Pie needs exactly one measure and exactly one dimension; the rows are not inspected.
     */
    private static void addPieChart(List<String> transIds,
                                    List<MetadataItem.MetadataRespData> measures,
                                    List<MetadataItem.MetadataRespData> dimensions,
                                    List<Map<String, Object>> dataList) {
        if (CollectionUtil.isEmpty(measures) || measures.size() > 1) {  // Check if multiple measures exist
            return;
        }
        if (CollectionUtils.isEmpty(dimensions) || dimensions.size() > 1) {
            return;
        }
        transIds.add(ChartTypeEnum.PIE_CHART.getChartType());
    }

    /**
     * Line needs one or INT_TWO dimensions. With one dimension, that dimension must be flagged as
     * time and there may be at most four measures, which must share a business type when there are
     * more than INT_TWO. With INT_TWO dimensions, one must be a time dimension and there must be
     * exactly one measure. The grouping dimension may hold at most 50 distinct values.
     */
    private static void addLineChart(List<String> transIds,
                                     List<MetadataItem.MetadataRespData> measures,
                                     List<MetadataItem.MetadataRespData> dimensions,
                                     List<Map<String, Object>> dataList) {
        if (CollectionUtil.isEmpty(measures) || CollectionUtil.isEmpty(dimensions) || dimensions.size() > CommonConstant.INT_TWO.intValue()) {
            return;
        }
        // Line charts need to add the following types
        // 1.1 One dimension, which is a time dimension (at most 50 groups)
        if (dimensions.size() == 1) {
            boolean result = checkOneDimension(dimensions, dataList, measures, ChartTypeEnum.LINE_CHART.getChartType(), null);
            if (result) {
                transIds.add(ChartTypeEnum.LINE_CHART.getChartType());
            }

        }

        // 1.2 Two dimensions, one measure, grouped by the time dimension (at most 50 groups), that is, multi-line charts
        if (dimensions.size() == CommonConstant.INT_TWO.intValue()) {
            boolean result = checkTwoDimension(dimensions, dataList, measures, ChartTypeEnum.LINE_CHART.getChartType(), null);
            if (result) {
                transIds.add(ChartTypeEnum.LINE_CHART.getChartType());
            }
        }
    }

    /**
     * Histogram allows one dimension with at most INT_TWO measures, or INT_TWO dimensions with one
     * measure. The rows are grouped by the main dimension, or else the first one, and may have at
     * most 50 distinct values there.
     */
    private static void addHistogram(List<String> transIds,
                                     List<MetadataItem.MetadataRespData> measures,
                                     List<MetadataItem.MetadataRespData> dimensions,
                                     List<Map<String, Object>> dataList,
                                     BizParams bizParams) {
        if (CollectionUtil.isEmpty(measures) || CollectionUtil.isEmpty(dimensions) || dimensions.size() > CommonConstant.INT_TWO.intValue()) {
            return;
        }
        // Histograms need to add the following types
        // 1.1 One dimension, at most two measures (at most 50 groups)
        if (dimensions.size() == 1) {
            boolean result = checkOneDimension(dimensions, dataList, measures, ChartTypeEnum.HISTOGRAM.getChartType(), bizParams);
            if (result) {
                transIds.add(ChartTypeEnum.HISTOGRAM.getChartType());
            }

        }
        // 1.2 Two dimensions, one measure (at most 50 groups), multi-bar graph
        if (dimensions.size() == CommonConstant.INT_TWO.intValue()) {
            boolean result = checkTwoDimension(dimensions, dataList, measures, ChartTypeEnum.HISTOGRAM.getChartType(), bizParams);
            if (result) {
                transIds.add(ChartTypeEnum.HISTOGRAM.getChartType());
            }
        }
    }

    /**
     * Measure count rules for a single dimension: scatter exactly INT_TWO, bubble exactly
     * INT_THREE, histogram and bar at most INT_TWO, every other type at most four. A line chart
     * also needs its dimension flagged as time. The group-count check and any showDefine update
     * happen in barChartDeterminationCondition.
     */
    private static boolean checkOneDimension(List<MetadataItem.MetadataRespData> dimensions, List<Map<String, Object>> dataList, List<MetadataItem.MetadataRespData> measures, String chartType, BizParams bizParams) {
        if (ChartTypeEnum.SCATTER_PLOT.getChartType().equals(chartType)) {
            // Scatter plot requires exactly 2 measures
            if (measures.size() != CommonConstant.INT_TWO.intValue()) {
                return false;
            }
        } else if (ChartTypeEnum.BUBBLE_CHART.getChartType().equals(chartType)) {
            // Bubble chart requires exactly 3 measures
            if (measures.size() != CommonConstant.INT_THREE.intValue()) {
                return false;
            }
        } else {
            // Example: a line chart with five measures is rejected here and one with four passes
            // this step.
            int measureSize = ChartTypeEnum.HISTOGRAM.getChartType().equals(chartType) || ChartTypeEnum.BAR_CHART.getChartType().equals(chartType) ? CommonConstant.INT_TWO.intValue() : 4;
            if (measures.size() > measureSize) {
                return false;
            }
        }
        if (ChartTypeEnum.LINE_CHART.getChartType().equals(chartType)) {
            // isTime must be exactly Boolean.TRUE; null counts as not time.
            if (!Boolean.TRUE.equals(dimensions.get(0).getIsTime())) {
                return false;
            }
            // When the number of indicators > 2, the multi-line chart requires measures to be of the same business_type type.
            if (measures.size() > CommonConstant.INT_TWO.intValue()) {
                // Only measures with a business type take part, so measures without one never make
                // the set inconsistent. Example: three measures typed amount, amount and none
                // pass; amount, count and amount fail.
                List<MetadataItem.MetadataRespData> bizMeasures = measures.stream()
                        .filter(item -> !StringUtils.isEmpty(item.getBusinessType()))
                        .collect(Collectors.toList());
                if (!isBusinessTypeConsistent(bizMeasures)) {
                    return false;
                }
            }
        }
        return barChartDeterminationCondition(dataList, dimensions, measures, chartType, bizParams);
    }

    /**
     * Measure count rules for two dimensions: scatter exactly INT_TWO, bubble exactly INT_THREE,
     * every other type exactly one. The dimensions used for grouping are then picked per type:
     * main dimensions for histogram and bar, time dimensions for line, all dimensions for scatter
     * and bubble.
     */
    private static boolean checkTwoDimension(List<MetadataItem.MetadataRespData> dimensions, List<Map<String, Object>> dataList, List<MetadataItem.MetadataRespData> measures, String chartType, BizParams bizParams) {
        if (ChartTypeEnum.SCATTER_PLOT.getChartType().equals(chartType)) {
            // Scatter plot must have exactly 2 measures
            if (measures.size() != CommonConstant.INT_TWO.intValue()) {
                return false;
            }
        } else if (ChartTypeEnum.BUBBLE_CHART.getChartType().equals(chartType)) {
            // Bubble chart must have exactly 3 measures
            if (measures.size() != CommonConstant.INT_THREE.intValue()) {
                return false;
            }
        } else if (measures.size() != 1) {
            return false;
        }
        List<MetadataItem.MetadataRespData> filteredDimensions = new ArrayList<>();
        boolean isBarOrHistogram = ChartTypeEnum.HISTOGRAM.getChartType().equals(chartType) || ChartTypeEnum.BAR_CHART.getChartType().equals(chartType);
        if (isBarOrHistogram) {
            // Select the main dimension from the dimension list
            filteredDimensions = dimensions.stream()
                    .filter(item -> Boolean.TRUE.equals(item.getIsMainDimension()))
                    .collect(Collectors.toList());
        }

        // Line chart: use the time dimensions
        if (ChartTypeEnum.LINE_CHART.getChartType().equals(chartType)) {
            filteredDimensions = dimensions.stream()
                    .filter(item -> Boolean.TRUE.equals(item.getIsTime()))
                    .collect(Collectors.toList());
        }
        // Scatter plot and Bubble chart use all dimensions
        if (ChartTypeEnum.SCATTER_PLOT.getChartType().equals(chartType) || ChartTypeEnum.BUBBLE_CHART.getChartType().equals(chartType)) {
            // This adds to the initial empty ArrayList, since scatter and bubble skip both
            // branches above.
            filteredDimensions.addAll(dimensions);
        }

        // When no dimension was picked, histogram and bar fall back to the first dimension. All
        // other types are rejected, including a line chart without a time dimension and types with
        // no rule here, such as pie or indicator card.
        if (CollectionUtils.isEmpty(filteredDimensions)) {
            if (!isBarOrHistogram) {
                return false;
            }
            // If no main dimension is found, the first dimension is used as the main dimension
            filteredDimensions = Collections.singletonList(dimensions.get(0));
        }
        return barChartDeterminationCondition(dataList, filteredDimensions, measures, chartType, bizParams);
    }

    /**
     * For histogram, line and bar, rows are grouped by the first given dimension and at most 50
     * distinct values are accepted. Scatter and bubble always pass, and every other type fails.
     * Without bizParams or its chart type, the result is returned as is. Otherwise a passing
     * result may change showDefine: a userGraph is written as the type value. For a selected bar
     * or histogram, when getChartConvertHttp is false, the value becomes 7 if some group key is
     * longer than 20 characters and INT_THREE otherwise.
     */
    private static boolean barChartDeterminationCondition(List<Map<String, Object>> dataList, List<MetadataItem.MetadataRespData> dimensions, List<MetadataItem.MetadataRespData> measures, String chartType, BizParams bizParams) {
        List<String> dataNameList = dimensions.stream().map(MetadataItem.MetadataRespData::getData_name).collect(Collectors.toList());
        Map<String, Map<String, Object>> groupedData = new LinkedHashMap<>();
        boolean withinLimit = false;
        // Process different chart types according to business logic
        ChartTypeEnum chartTypeEnum = ChartTypeEnum.of(chartType);
        switch (chartTypeEnum) {
            case HISTOGRAM:
            case LINE_CHART:
            case BAR_CHART:
                // Example: 51 distinct values in the first dimension give 51 groups, so the type
                // is rejected. A null dimension value groups under "-".
                groupBySingleDimension(groupedData, dataList, dataNameList.get(0), measures);
                // At most 50 groups are allowed
                withinLimit = groupedData.size() <= 50;
                break;
            case SCATTER_PLOT:
            case BUBBLE_CHART:
                withinLimit = true;
                break;
            default:
                break;
        }
        if (ObjectUtils.isEmpty(bizParams) || ObjectUtils.isEmpty(bizParams.getChartType())) {
            return withinLimit;
        }
        if (withinLimit) {
            // From here the decision uses the chart type stored in bizParams, not the candidate
            // type being checked. That stored type may already have been rewritten by an earlier
            // check.
            chartType = bizParams.getChartType();
            String userGraph = bizParams.getUserGraph();
            // When isMetric is true and no userGraph is set, the showDefine value is left alone.
            if (bizParams.isMetric() && StringUtils.isEmpty(userGraph)) {
                return withinLimit;
            }
            if (!StringUtils.isEmpty(userGraph)) {
                // userGraph must be an integer string, otherwise parseInt throws
                // NumberFormatException. updateShowDefineTypeValue also overwrites bizParams'
                // chart type with this number.
                updateShowDefineTypeValue(bizParams, Integer.parseInt(userGraph));
                return withinLimit;
            }
            if (ChartTypeEnum.BAR_CHART.getChartType().equals(chartType) || ChartTypeEnum.HISTOGRAM.getChartType().equals(chartType)) {
                if (bizParams.getChartConvertHttp()) {
                    return withinLimit;
                }
                // Example: a group key of 21 characters selects value 7; keys of 20 characters or
                // fewer select INT_THREE. Either way, bizParams' chart type becomes that number as
                // text.
                boolean hasLongKey = groupedData.keySet().stream().anyMatch(key -> key.length() > 20);
                if (hasLongKey) {
                    updateShowDefineTypeValue(bizParams, 7);
                } else {
                    updateShowDefineTypeValue(bizParams, CommonConstant.INT_THREE);
                }
            }
        }
        return withinLimit;
    }

    public static boolean isBusinessTypeConsistent(List<MetadataItem.MetadataRespData> measures) {
        if (measures == null || measures.size() <= 1) {
            return true;  // Empty list or single element list is considered consistent
        }

        // Take the business_type of the first element as the standard value
        String firstBusinessType = measures.get(0).getBusinessType();

        // Check if the business_type of other elements is the same as the first one
        for (int i = 1; i < measures.size(); i++) {
            String currentType = measures.get(i).getBusinessType();
            // Objects.equals makes nulls equal to each other but different from any value.
            if (!Objects.equals(firstBusinessType, currentType)) {
                return false;  // Found inconsistent type
            }
        }

        return true;
    }

    /**
     * An indicator card fits when there is at least one measure and either no dimension at all,
     * with any number of measures, or exactly one dimension with exactly one measure.
     */
    private static void addIndicatorCard(List<String> transIds,
                                         List<MetadataItem.MetadataRespData> measures,
                                         List<MetadataItem.MetadataRespData> dimensions) {
        if (CollectionUtil.isNotEmpty(measures)) {
            boolean shouldAdd = CollectionUtil.isEmpty(dimensions) || (dimensions.size() == 1 && measures.size() == 1);

            if (shouldAdd) {
                transIds.add(ChartTypeEnum.INDICATOR_CARD.getChartType());
            }
        }
    }

    /**
     * Uploads the snapshot's data set to DMC as a stream and keeps the returned file id in
     * bizParams. An empty token stops before uploading; it records "download_error" and a
     * localized message on the context, which is then attached to the snapshot. Only IOException
     * is caught and logged under U.ADE.501.2010; other exceptions reach the caller.
     */
    public static void saveOriginalSnapshotData(DmcService dmcService, Context context, BizParams bizParams, Snapshot snapshot) {
        try {
            String token = dmcService.getDMCUserToken(
                    bizParams.getTenantId(),
                    ModuleProperty.DMC_USER,
                    ModuleProperty.DMC_PASSWORD
            );
            if (!StringUtils.hasLength(token)) {
                context.setErrorCode("download_error");
                context.setErrorMessage(DWModuleMessageResourceBundleUtils.getString("获取DMC Token失败", new Object[0]));
                snapshot.setContext(context);
                return;
            }
            DmcFileResponse fileResponse = dmcService.uploadFile(token, bizParams.getLocale(), bizParams.getTenantId(), DmcFileRequest.buildDataSet(snapshot, bizParams.getTenantId()), "stream");
            String id = fileResponse.getId();
            // Save the file ID into bizParams
            bizParams.setOriginalSnapshotDataFileId(id);
            LogUtils.buildAgileDataEngineLog(
                    "saveOriginalSnapshotData",
                    LogUtils.SUCCESS,
                    "",
                    "存储快照原始数据成功,文件id：" + id,
                    ""
            );
        } catch (IOException e) {
            // Exception handling
            LogUtils.buildAgileDataEngineLog(
                    "saveOriginalSnapshotData",
                    "U.ADE.501.2010",
                    "",
                    "存储快照原始数据失败,可能是DMC服务异常",
                    "请检查DMC服务是否正常，如还未解决，则联系系统管理员处理"
            );
        }
    }

    /**
     * Builds a new PullData, copies over the action, model, scene, timing, error, metric, dataset,
     * summary, relationship and cube values, then fills data, metadata and tags for the given
     * type. Without numeric measures, or for types without a conversion, the original data passes
     * through and showDefine's type value and bizParams' chart type become 0. Any exception gives
     * the same pass-through, logged under U.ADE.501.2012. A null input or type returns the input
     * itself.
     */
    public static PullData transform(BizParams bizParams, PullData pullData, ChartTypeEnum chartType) {
        if (pullData == null || chartType == null) {
            return pullData;
        }
        PullData transformedData = new PullData();
        try {
            // 1. Copy basic properties
            transformedData.setActionId(pullData.getActionId());
            transformedData.setModelId(pullData.getModelId());
            transformedData.setSceneCode(pullData.getSceneCode());
            transformedData.setStartTime(pullData.getStartTime());
            transformedData.setEndTime(pullData.getEndTime());
            transformedData.setErrorCodeDto(pullData.getErrorCodeDto());
            transformedData.setMetricList(pullData.getMetricList());
            transformedData.setDatasetList(pullData.getDatasetList());

            // 2. Copy summary data and dimension relationship
            transformedData.setSummarizeData(pullData.getSummarizeData());
            transformedData.setDimensionRelationShip(pullData.getDimensionRelationShip());

            // 3. Copy cube
            transformedData.setCube(pullData.getCube());
            // Measures are fields whose data_type is exactly "numeric". If the metadata cannot be
            // parsed, the list is empty and the data passes through.
            MetadataItem metadataItem = parseMetadata(pullData.getMetadata());
            List<MetadataItem.MetadataRespData> measureFields = getFieldsByType(metadataItem, "numeric");
            if (CollectionUtils.isEmpty(measureFields)) {
                transformedData.setData(pullData.getData());
                transformedData.setMetadata(pullData.getMetadata());
                transformedData.setDataTag(pullData.getDataTag());
                updateShowDefineTypeValue(bizParams, 0);
                return transformedData;
            }
            // 4. Set chart type
            bizParams.setChartType(chartType.getChartType());
            // bizParams' chart type was set to the requested type just above because the
            // conversions below and the checks they call read it from bizParams.
            switch (chartType) {
                case INDICATOR_CARD:
                    transformForIndicatorCard(bizParams, pullData, transformedData);
                    break;
                case HISTOGRAM:
                case LINE_CHART:
                case BAR_CHART:
                    transformForChart(bizParams, pullData, transformedData);
                    break;
                case PIE_CHART:
                    transformForPieChart(bizParams, pullData, transformedData);
                    break;
                case SCATTER_PLOT:
                case BUBBLE_CHART:
                    // Scatter and bubble keep the original rows. Data is set before the check, so
                    // transformForScatterPlotChart only has to replace it when the shape does not
                    // fit.
                    transformedData.setData(pullData.getData());
                    transformedData.setMetadata(pullData.getMetadata());
                    transformedData.setDataTag(pullData.getDataTag());
                    transformForScatterPlotChart(bizParams, pullData, transformedData);
                    break;
                default:
                    transformedData.setData(pullData.getData());
                    transformedData.setMetadata(pullData.getMetadata());
                    transformedData.setDataTag(pullData.getDataTag());
                    updateShowDefineTypeValue(bizParams, 0);
                    break;
            }
        } catch (Exception e) {
            // On failure the caller receives transformedData with the original data, metadata and
            // data tag, shown as a table.
            LOGGER.error("chart convert error: {}", e.getMessage(), e);
            transformedData.setData(pullData.getData());
            transformedData.setMetadata(pullData.getMetadata());
            transformedData.setDataTag(pullData.getDataTag());
            updateShowDefineTypeValue(bizParams, 0);
            LogUtils.buildAgileDataEngineLog(
                    "chartMetadataConvert",
                    "U.ADE.501.2012",
                    "",
                    "图表元数据转换失败",
                    "请联系系统管理员处理"
            );
        }
        return transformedData;
    }

    /**
     * Converts for histogram, line and bar. With one dimension, the measures are summed per
     * dimension value into one row per group, and metadata and tags are kept as they are. With
     * INT_TWO dimensions and one measure, the rows become one row per top-level group with a
     * generated column per second-level value, and metadata and tags are rebuilt to match. Any
     * other shape, a failed check, or a histogram whose relationship is 0 falls back to the
     * original rows with type value 0.
     */
    private static void transformForChart(BizParams bizParams, PullData originalData, PullData transformedData) {
        // Get data, metadata, and data tag
        List<Map<String, Object>> dataList = parseDataList(originalData.getData());
        MetadataItem metadataItem = parseMetadata(originalData.getMetadata());
        Map<String, Object> dataTagMap = parseDataTag(originalData.getDataTag());

        // Obtain Dimensional Field and Metric Field
        List<MetadataItem.MetadataRespData> dimensionFields = getFieldsByType(metadataItem, "string", "date", "datetime");
        if (CollectionUtils.isEmpty(dimensionFields)) {
            getResultData(bizParams, transformedData, dataList, metadataItem, dataTagMap, 0);
            return;
        }
        List<MetadataItem.MetadataRespData> measureFields = getFieldsByType(metadataItem, "numeric");
        // One label per input row (A, B, ..., Z, AA, ...). Labels prefix the generated column
        // names, so every index used must stay below the row count.
        List<String> alphabetSequence = generateAlphabetSequence(dataList.size());
        List<Map<String, Object>> dataMapList = new ArrayList<>();
        List<MetadataItem.MetadataRespData> metaMapList = new ArrayList<>();
        List<Map<String, Object>> tagMapList = new ArrayList<>();
        Map<String, String> fieldMap;
        // Single dimension processing
        if (dimensionFields.size() == 1) {
            // checkOneDimension receives bizParams, so a passing check may also rewrite the
            // showDefine type value and bizParams' chart type before the rows are built.
            boolean result = checkOneDimension(dimensionFields, dataList, measureFields, bizParams.getChartType(), bizParams);
            if (result) {
                handelChartSingleMeasureFields(dataMapList, bizParams, dimensionFields, dataList, measureFields);
            } else {
                getResultData(bizParams, transformedData, dataList, metadataItem, dataTagMap, 0);
                return;
            }
        } else if (dimensionFields.size() == CommonConstant.INT_TWO.intValue()) {
            // Only a single measure can be spread across generated columns, so several measures
            // fall back to the original rows.
            if (measureFields.size() > 1) {
                getResultData(bizParams, transformedData, dataList, metadataItem, dataTagMap, 0);
                return;
            }
            boolean result = checkTwoDimension(dimensionFields, dataList, measureFields, bizParams.getChartType(), bizParams);
            if (result) {
                // Independent dimensions are shown as a table for histograms
                if (Objects.equals(originalData.getDimensionRelationShip(), 0) && bizParams.getChartType().equals(ChartTypeEnum.HISTOGRAM.getChartType())) {
                    // A relationship of 0 means neither dimension repeats a value on several rows
                    // (see buildDimensionRelationShip); a histogram then keeps the original rows.
                    getResultData(bizParams, transformedData, dataList, metadataItem, dataTagMap, 0);
                    return;
                }
                // Collects every generated dimension and measure column name.
                // handleMultiMeasureData keeps these keys in the rows when it trims the output.
                fieldMap = new HashMap<>();
                handleChartMultiMeasureFields(bizParams, measureFields, dimensionFields, dataList, alphabetSequence, dataMapList, metaMapList, tagMapList, metadataItem, dataTagMap, fieldMap);
                // isShort is true here, so unless the chart type is "2" and when the metadata
                // carries a sort value, the generated fields are ordered by the number in their
                // description.
                CharMultiMeasureData charMultiMeasureData = handleMultiMeasureData(bizParams, measureFields, metaMapList, tagMapList, dataMapList, true, dimensionFields, fieldMap);
                // Update metadata and data tag fields
                updateMetadataAndDataTag(metadataItem, dataTagMap, charMultiMeasureData.getMetaMapList(), charMultiMeasureData.getTagMapList());
            } else {
                getResultData(bizParams, transformedData, dataList, metadataItem, dataTagMap, 0);
                return;
            }
        } else {
            getResultData(bizParams, transformedData, dataList, metadataItem, dataTagMap, 0);
            return;
        }

        // The shape shared by all conversions: rows under "data" and an empty "debug" map. The
        // metadata object and tag map are the same ones changed above.
        Map<String, Object> dataWrapper = new LinkedHashMap<>();
        // Build transform results
        dataWrapper.put("data", dataMapList);
        dataWrapper.put("debug", Collections.emptyMap());
        transformedData.setData(dataWrapper);
        transformedData.setMetadata(metadataItem);
        transformedData.setDataTag(dataTagMap);
    }

    /**
     * Only checks the shape. transform has already placed the original rows, metadata and tags,
     * and a failing check writes the same rows again with type value 0.
     */
    private static void transformForScatterPlotChart(BizParams bizParams, PullData originalData, PullData transformedData) {
        // Get data, metadata, and data tag
        List<Map<String, Object>> dataList = parseDataList(originalData.getData());
        MetadataItem metadataItem = parseMetadata(originalData.getMetadata());
        Map<String, Object> dataTagMap = parseDataTag(originalData.getDataTag());

        // Obtain Dimensional Field and Metric Field
        List<MetadataItem.MetadataRespData> dimensionFields = getFieldsByType(metadataItem, "string", "date", "datetime");
        if (CollectionUtils.isEmpty(dimensionFields)) {
            getResultData(bizParams, transformedData, dataList, metadataItem, dataTagMap, 0);
            return;
        }
        List<MetadataItem.MetadataRespData> measureFields = getFieldsByType(metadataItem, "numeric");

        // Single dimension processing
        if (dimensionFields.size() == 1) {
            boolean result = checkOneDimension(dimensionFields, dataList, measureFields, bizParams.getChartType(), bizParams);
            if (!result) {
                getResultData(bizParams, transformedData, dataList, metadataItem, dataTagMap, 0);
            }
        } else if (dimensionFields.size() == CommonConstant.INT_TWO.intValue()) {
            boolean result = checkTwoDimension(dimensionFields, dataList, measureFields, bizParams.getChartType(), bizParams);
            if (!result) {
                getResultData(bizParams, transformedData, dataList, metadataItem, dataTagMap, 0);
            }
        } else {
            getResultData(bizParams, transformedData, dataList, metadataItem, dataTagMap, 0);
        }
    }

    /**
     * Sums each measure per distinct dimension value, in order of first appearance, and emits one
     * row per group holding the dimension value and each measure's sum. A measure with no usable
     * value in a group gets null in its row. The size check counts the measure sums held for one
     * group, not the number of groups; reaching 10 sets a tip and stops adding rows.
     */
    private static void handelChartSingleMeasureFields(List<Map<String, Object>> dataMapList, BizParams bizParams, List<MetadataItem.MetadataRespData> dimensionFields, List<Map<String, Object>> dataList, List<MetadataItem.MetadataRespData> measureFields) {
        MetadataItem.MetadataRespData dimensionField = dimensionFields.get(0);
        String dimensionName = dimensionField.getData_name();
        // Group by the dimension and calculate the sum of each measure
        Map<String, Map<String, Object>> groupedData = new LinkedHashMap<>(); // Use LinkedHashMap to maintain order
        groupBySingleDimension(groupedData, dataList, dimensionName, measureFields);
        for (Map.Entry<String, Map<String, Object>> entry : groupedData.entrySet()) {
            Map<String, Object> row = new LinkedHashMap<>();
            String dimensionValueStr = entry.getKey();
            Map<String, Object> measures = entry.getValue();
            if (measures.size() >= 10) {
                addWarning(bizParams);
                break;
            }
            row.put(dimensionName, dimensionValueStr);
            for (MetadataItem.MetadataRespData measureField : measureFields) {
                row.put(measureField.getData_name(), measures.get(measureField.getData_name()));
            }
            dataMapList.add(row);
        }
    }

    /**
     * Spreads one measure, always the first, over columns. For histogram and bar, string
     * dimensions lead the grouping order and date dimensions follow; for line, dates lead. Each
     * top-level group becomes one row holding its own value plus, per leaf group, the dimension
     * value and the summed measure under generated names. Metadata and tag entries for those
     * columns are appended to metaMapList and tagMapList, followed by the entries of the top-level
     * grouping field.
     */
    private static void handleChartMultiMeasureFields(BizParams bizParams, List<MetadataItem.MetadataRespData> measureFields, List<MetadataItem.MetadataRespData> dimensionFields,
                                                      List<Map<String, Object>> dataList, List<String> alphabetSequence, List<Map<String, Object>> dataMapList,
                                                      List<MetadataItem.MetadataRespData> metaMapList, List<Map<String, Object>> tagMapList,
                                                      MetadataItem metadataItem, Map<String, Object> dataTagMap, Map<String, String> fieldMap) {
        MetadataItem.MetadataRespData measureFieldModel = measureFields.get(0);
        String measureFieldName = measureFieldModel.getData_name();
        // Classified as string and date
        List<MetadataItem.MetadataRespData> dateFields = dimensionFields.stream().filter(f -> "date".equalsIgnoreCase(f.getData_type()) || "datetime".equalsIgnoreCase(f.getData_type())).collect(Collectors.toList());
        List<MetadataItem.MetadataRespData> stringFields = dimensionFields.stream().filter(f -> "string".equalsIgnoreCase(f.getData_type())).collect(Collectors.toList());

        List<GroupResult<Map<String, Object>>> groupList = new ArrayList<>();

        // Obtain a nested list of dimensions and measure values (first dimension first)
        ChartTypeEnum chartTypeEnum = ChartTypeEnum.of(bizParams.getChartType());
        // addAll changes the filtered lists themselves, so stringFields or dateFields then holds
        // all dimensions in the chosen order.
        switch (chartTypeEnum) {
            case HISTOGRAM:
            case BAR_CHART:
                if (!stringFields.isEmpty()) {
                    stringFields.addAll(dateFields);
                    groupList = DataGrouperUtil.group(dataList, stringFields);
                } else if (!dateFields.isEmpty()) {
                    dateFields.addAll(stringFields);
                    groupList = DataGrouperUtil.group(dataList, dateFields);
                }
                break;
            case LINE_CHART:
                if (!dateFields.isEmpty()) {
                    dateFields.addAll(stringFields);
                    groupList = DataGrouperUtil.group(dataList, dateFields);
                } else if (!stringFields.isEmpty()) {
                    stringFields.addAll(dateFields);
                    groupList = DataGrouperUtil.group(dataList, stringFields);
                }
                break;
            default:
                break;
        }

        // Nothing was grouped, for example for an unsupported chart type. dataMapList, metaMapList
        // and tagMapList stay empty, and transformForChart then writes that empty field list into
        // the metadata.
        if (CollectionUtil.isEmpty(groupList)) {
            return;
        }
        // Shared across all top-level groups: a display key maps to the column name first created
        // for it, so the same second-level value lands in the same column in every row. index is
        // shared as well, giving each new leaf group the next letter label.
        Map<String, String> chineseKeyMap = new HashMap<>();
        int index = 0;
        for (GroupResult<Map<String, Object>> mapGroupResult : groupList) {
            String groupValue = String.valueOf(mapGroupResult.getGroupValue());
            String groupField = String.valueOf(mapGroupResult.getGroupField());
            List<GroupResult<Map<String, Object>>> childrenList = mapGroupResult.getChildren();
            // A top-level group without children ends the loop, so the groups after it are not
            // converted either.
            if (CollectionUtil.isEmpty(childrenList)) {
                break;
            }
            // Traverse the child list and repeat recursively for each node
            Map<String, Object> dataMap = new LinkedHashMap<>();
            index = handleChildrenList(bizParams, groupField, groupValue, childrenList, alphabetSequence, index,
                    measureFieldName, dataMapList, dataMap, metaMapList, tagMapList, metadataItem, dataTagMap, "", "",
                    chineseKeyMap, fieldMap);
            // The group's own value is written after the generated columns, under the top-level
            // field name.
            dataMap.put(groupField, groupValue);
            dataMapList.add(dataMap);
        }
        // Taken from the first top-level group. The grouping field's metadata and tag entries are
        // appended so the output still describes that column. The tag map's "fields" value is
        // copied through fastjson into a list of maps before filtering.
        String groupField = groupList.get(0).getGroupField();
        metadataItem.getResponse().getData().getField().stream().filter(metadataRespData -> groupField.equals(metadataRespData.getData_name())).forEach(metaMapList::add);
        if (!ObjectUtils.isEmpty(dataTagMap)) {
            List<Map<String, Object>> mapList = JSONObject.parseObject(JSONObject.toJSONString(dataTagMap.get("fields")), new TypeReference<List<Map<String, Object>>>() {
            });
            if (mapList != null) {
                mapList.stream().filter(map -> groupField.equals(map.get("field"))).forEach(tagMapList::add);
            }
        }
    }

    /**
     * Visits the children of one top-level group, recursing into deeper levels with the current
     * field and value as parent, and writes generated columns into dataMap. A node with children
     * is recursed into first and is processed itself only when it also carries rows. Returns the
     * next unused letter index, which the caller passes on to the next top-level group.
     */
    private static int handleChildrenList(BizParams bizParams,
                                          String groupField,
                                          String groupValue,
                                          List<GroupResult<Map<String, Object>>> childrenList,
                                          List<String> alphabetSequence,
                                          int index,
                                          String measureFieldName,
                                          List<Map<String, Object>> dataMapList,
                                          Map<String, Object> dataMap,
                                          List<MetadataItem.MetadataRespData> metaMapList,
                                          List<Map<String, Object>> tagMapList,
                                          MetadataItem metadataItem,
                                          Map<String, Object> oldDataTagMap,
                                          String parentFiled,
                                          String parentValue,
                                          Map<String, String> chineseKeyMap,
                                          Map<String, String> fieldMap) {
        // The measure's metadata supplies the description in the display key and serves as the
        // template for generated fields, so the measure must be present in the metadata.
        MetadataItem.MetadataRespData oldMetadata = getMetadata(metadataItem, measureFieldName);
        // Traverse the child list and repeat recursively for each node
        for (GroupResult<Map<String, Object>> childrenResult : childrenList) {
            Map<String, Object> map = new HashMap<>();
            List<GroupResult<Map<String, Object>>> childrenResultChildren = childrenResult.getChildren();
            String currentField = String.valueOf(childrenResult.getGroupField());
            String currentValue = String.valueOf(childrenResult.getGroupValue());
            // If there are still child nodes, the recursion continues
            if (!CollectionUtils.isEmpty(childrenResultChildren)) {
                // The recursion passes the top-level group on unchanged and makes the current node
                // the parent of the next level.
                index = handleChildrenList(bizParams, groupField, groupValue, childrenResultChildren, alphabetSequence, index,
                        measureFieldName, dataMapList, dataMap, metaMapList, tagMapList, metadataItem, oldDataTagMap,
                        currentField, currentValue, chineseKeyMap, fieldMap);
                if (CollectionUtils.isEmpty(childrenResult.getData())) {
                    continue;
                }
            }
            String childrenField = childrenResult.getGroupField();
            List<Map<String, Object>> data = childrenResult.getData();
            // Example at the first level, where parentFiled is "": index 0, field region and
            // measure amount give "A__region_amount". extractPrefix turns that into "A_" when the
            // key is reused.
            String newKey = alphabetSequence.get(index) + "_" + (parentFiled != null ? parentFiled + "_" : "") + childrenField + "_" + measureFieldName;

            // Build the display key from the group values and the measure description
            String chineseKey;
            // The display key joins parent value, current value and measure description; for an
            // indicator card the top-level group value is prepended. Leaf groups with the same
            // values therefore share one key and one column.
            if (bizParams.getChartType().equals(ChartTypeEnum.INDICATOR_CARD.getChartType())) {
                chineseKey = groupValue + parentValue + currentValue + oldMetadata.getDescription();
            } else {
                chineseKey = parentValue + currentValue + oldMetadata.getDescription();
            }

            String v1, v2;
            // A key seen before reuses the letter prefix of its registered column, so its
            // dimension and measure columns get the same names in every row. Example: registered
            // "A__region_amount" gives prefix "A_", so v1 is "A_region" and v2 "A_amount". For a
            // new key, the current label produces the same form.
            if (chineseKeyMap.containsKey(chineseKey)) {
                String key = extractPrefix(chineseKeyMap.get(chineseKey));
                v1 = key + childrenField;
                v2 = key + measureFieldName;
            } else {
                v1 = alphabetSequence.get(index) + "_" + childrenField;
                v2 = alphabetSequence.get(index) + "_" + measureFieldName;
            }
            fieldMap.put(v1, "");
            fieldMap.put(v2, "");
            // A copy of the original metadata without the grouping field, with the child field
            // renamed to v1 and the measure to v2. It becomes the originalFields of the generated
            // metadata entry.
            List<MetadataItem.MetadataRespData> fildeList = handleChartOriginalMetadata(metadataItem, v1, childrenField, v2, measureFieldName, groupField);

            // Calculate the sum of values
            for (Map<String, Object> dataItem : data) {
                Object value = dataItem.get(measureFieldName);
                if (value == null || !(value instanceof Number)) {
                    continue;
                }
                // A display key seen before (in an earlier group, or an earlier row of this one)
                // adds onto the column registered for it. Only the first occurrence goes through
                // the summing branch below and registers the key.
                if (chineseKeyMap.containsKey(chineseKey)) {
                    Object stored = dataMap.get(chineseKeyMap.get(chineseKey));
                    // A row that does not yet hold the column starts from zero, so each top-level
                    // row sums only its own values.
                    BigDecimal bigDecimal = new BigDecimal(value.toString()).add(stored == null ? BigDecimal.ZERO : new BigDecimal(stored.toString()));
                    dataMap.put(chineseKeyMap.get(chineseKey), bigDecimal);
                    // Set dimension value and metric value
                    map.put(v1, dataItem.get(childrenField));
                    map.put(v2, bigDecimal);
                    dataMap.putAll(map);
                } else {
                    // The first numeric value for this display key is added to any sum already
                    // under newKey and the key is registered, so later rows take the branch above.
                    BigDecimal sum = dataMap.containsKey(newKey) ? new BigDecimal(dataMap.get(newKey).toString()) : BigDecimal.ZERO;
                    sum = sum.add(new BigDecimal(value.toString()));
                    dataMap.put(newKey, sum);
                    // Set dimension value and metric value
                    map.put(v1, dataItem.get(childrenField));
                    map.put(v2, sum);
                    dataMap.putAll(map);
                    // Cache Chinese key
                    chineseKeyMap.put(chineseKey, newKey);
                }
            }
            // The current row is added to dataMapList only after this call returns. While the
            // first top-level group is processed the list is empty, so its metadata and tag
            // entries are written once here.
            if (CollectionUtils.isEmpty(dataMapList)) {
                updateMetaData(newKey, oldMetadata, currentValue, metaMapList, fildeList);
                updateDataTagField(oldDataTagMap, tagMapList, measureFieldName, newKey);
            }

            // For later groups the entry is offered once per existing row, under the registered
            // column name. updateMetaData and updateDataTagField skip names already present, so no
            // duplicates appear.
            for (Map<String, Object> row : dataMapList) {
                if (chineseKeyMap.containsKey(chineseKey)) {
                    newKey = chineseKeyMap.get(chineseKey);
                }
                updateMetaData(newKey, oldMetadata, currentValue, metaMapList, fildeList);
                updateDataTagField(oldDataTagMap, tagMapList, measureFieldName, newKey);
            }
            // Advances for every child processed, so no two children get the same label.
            index++;
        }
        return index;
    }

    /**
     * Returns the part before the first "__" followed by a single "_". Returns "" when the text is
     * null or empty, has no "__", or starts with it. Example: "B__city_sales" gives "B_";
     * "B_city_sales" gives "".
     */
    public static String extractPrefix(String input) {
        if (input == null || input.isEmpty()) {
            return "";
        }
        // Find the position of the first "__" in the string
        int doubleUnderscoreIndex = input.indexOf("__");
        // If "__" is found, intercept the string from the beginning to that position and add a "_"
        if (doubleUnderscoreIndex > 0) {
            return input.substring(0, doubleUnderscoreIndex) + "_";
        }
        // If "__" is not found, an empty string is returned
        return "";
    }

    // Handle chart original metadata
    private static List<MetadataItem.MetadataRespData> handleChartOriginalMetadata(MetadataItem originalMetadataItem, String v1, String v1OriginalName, String v2, String v2OriginalName, String groupField) {
        // Copies each field's display and type attributes into a new object; field and
        // originalFields get new lists holding the same elements. The group field is left out, so
        // the result describes the leaf dimension, the measure and any other fields. Missing
        // metadata levels give an empty list.
        List<MetadataItem.MetadataRespData> metadataList = new ArrayList<>();
        if (originalMetadataItem == null || originalMetadataItem.getResponse() == null ||
                originalMetadataItem.getResponse().getData() == null || originalMetadataItem.getResponse().getData().getField() == null) {
            return metadataList;
        }

        for (MetadataItem.MetadataRespData field : originalMetadataItem.getResponse().getData().getField()) {
            if (field.getData_name().equals(groupField)) {
                continue;
            }
            MetadataItem.MetadataRespData newField = new MetadataItem.MetadataRespData();
            // Copy field attributes
            newField.setData_name(field.getData_name());
            newField.setData_type(field.getData_type());
            newField.setDescription(field.getDescription());
            newField.setPercent(field.getPercent());
            newField.setDecimal(field.getDecimal());
            newField.setNullStyle(field.getNullStyle());
            newField.setSort(field.getSort());
            newField.setIsTime(field.getIsTime());
            newField.setIsMainDimension(field.getIsMainDimension());
            newField.setBusinessType(field.getBusinessType());
            newField.setOriginalData(field.getOriginalData());
            // Set new field names and original names
            if (field.getData_name().equals(v1OriginalName)) {
                newField.setData_name(v1);
                newField.setOriginalName(v1OriginalName);
            } else if (field.getData_name().equals(v2OriginalName)) {
                newField.setData_name(v2);
                newField.setOriginalName(v2OriginalName);
            }
            // Copy field and originalFields (if they exist)
            if (field.getField() != null) {
                newField.setField(new ArrayList<>(field.getField()));
            }
            if (field.getOriginalFields() != null) {
                newField.setOriginalFields(new ArrayList<>(field.getOriginalFields()));
            }
            metadataList.add(newField);
        }

        return metadataList;
    }

    /**
     * Adds one metadata field for a generated column unless a field of that name is already in
     * metaMapList. Type, percent, decimal and sort come from the measure, and fildeList is set as
     * its originalFields.
     */
    private static void updateMetaData(String newFieldName,
                                       MetadataItem.MetadataRespData oldMetadata,
                                       String groupValue,
                                       List<MetadataItem.MetadataRespData> metaMapList,
                                       List<MetadataItem.MetadataRespData> fildeList) {
        if (metaMapList.stream().anyMatch(field -> newFieldName.equals(field.getData_name()))) {
            return;
        }
        MetadataItem.MetadataRespData newField = new MetadataItem.MetadataRespData();
        newField.setData_name(newFieldName);
        newField.setData_type(oldMetadata.getData_type());
        newField.setPercent(oldMetadata.getPercent());
        newField.setDecimal(oldMetadata.getDecimal());
        // The generated column is described by its group value rather than by the measure's own
        // description.
        newField.setDescription(groupValue);
        newField.setField(new ArrayList<>());
        newField.setSort(oldMetadata.getSort());
        newField.setOriginalFields(fildeList);
        metaMapList.add(newField);
    }

    /**
     * Converts for an indicator card. With one dimension and one measure, all rows collapse into a
     * single row with one column per dimension value. With no dimension, the rows pass through
     * unchanged and showDefine and the chart type stay as transform set them. Every other shape
     * falls back with type value 0.
     */
    private static void transformForIndicatorCard(BizParams bizParams, PullData originalData, PullData transformedData) {
        List<Map<String, Object>> dataList = parseDataList(originalData.getData());
        MetadataItem metadataItem = parseMetadata(originalData.getMetadata());
        Map<String, Object> dataTagMap = parseDataTag(originalData.getDataTag());

        // Extract all dimension fields and metric fields
        List<MetadataItem.MetadataRespData> dimensionFields = getFieldsByType(metadataItem, "string", "date", "datetime");
        List<MetadataItem.MetadataRespData> measureFields = getFieldsByType(metadataItem, "numeric");
        // Labels are counted by input rows, which is at least the number of groups, so the group
        // index never runs past the list.
        List<String> alphabetSequence = generateAlphabetSequence(dataList.size());
        List<MetadataItem.MetadataRespData> metaMapList = new ArrayList<>();
        List<Map<String, Object>> tagMapList = new ArrayList<>();
        List<Map<String, Object>> dataMapList = new ArrayList<>();
        Map<String, Object> dataWrapper = new LinkedHashMap<>();
        boolean isShort = false;

        // Handle different dimension situations
        if (dimensionFields.size() == 1) {
            if (measureFields.size() == 1) {
                handleIndicatorCardSingleMeasureFields(bizParams, dimensionFields, dataList, measureFields, alphabetSequence, dataMapList, metaMapList, dataTagMap, tagMapList);
                isShort = true;
            } else {
                getResultData(bizParams, transformedData, dataList, metadataItem, dataTagMap, 0);
                return;
            }
        } else {
            if (dimensionFields.isEmpty()) {
                Map<String, Object> wrapper = new LinkedHashMap<>();
                // Build transform results
                wrapper.put("data", dataList);
                wrapper.put("debug", Collections.emptyMap());
                transformedData.setData(wrapper);
                transformedData.setMetadata(metadataItem);
                transformedData.setDataTag(dataTagMap);
                return;
            } else {
                getResultData(bizParams, transformedData, dataList, metadataItem, dataTagMap, 0);
                return;
            }
        }
        // isShort is true only on the one-dimension path. fieldMap is null, so
        // handleMultiMeasureData trims rows by tag fields alone.
        CharMultiMeasureData charMultiMeasureData = handleMultiMeasureData(bizParams, measureFields, metaMapList, tagMapList, dataMapList, isShort, dimensionFields, null);
        // Update metadata and data tag fields
        updateMetadataAndDataTag(metadataItem, dataTagMap, charMultiMeasureData.getMetaMapList(), charMultiMeasureData.getTagMapList());
        dataWrapper.put("debug", Collections.emptyMap());
        dataWrapper.put("data", dataMapList);
        transformedData.setData(dataWrapper);
        transformedData.setMetadata(metadataItem);
        transformedData.setDataTag(dataTagMap);
    }


    /**
     * Builds the single output row: for each group in first-appearance order, the measure sum is
     * stored under label plus measure name. Example: groups East 10 and West 5 for measure amount
     * give {A_amount: 10, B_amount: 5}, with metadata A_amount described as East and B_amount as
     * West.
     */
    private static void handleIndicatorCardSingleMeasureFields(BizParams bizParams,
                                                               List<MetadataItem.MetadataRespData> dimensionFields,
                                                               List<Map<String, Object>> dataList,
                                                               List<MetadataItem.MetadataRespData> measureFields,
                                                               List<String> alphabetSequence,
                                                               List<Map<String, Object>> dataMapList,
                                                               List<MetadataItem.MetadataRespData> metaMapList,
                                                               Map<String, Object> dataTagMap,
                                                               List<Map<String, Object>> transformedDataTagFields) {
        Map<String, Object> transformedDataMap = new LinkedHashMap<>();
        MetadataItem.MetadataRespData dimensionField = dimensionFields.get(0);
        String dimensionName = dimensionField.getData_name();
        // Time grain text is appended to the rows first, so group keys and descriptions include
        // it. The input rows are changed in place.
        completeTimeUnit(dataList, bizParams);

        // Group by the dimension and calculate the sum of each measure
        Map<String, Map<String, Object>> groupedData = new LinkedHashMap<>(); // Use LinkedHashMap to maintain order

        groupBySingleDimension(groupedData, dataList, dimensionName, measureFields);
        int index = 0;
        for (Map.Entry<String, Map<String, Object>> entry : groupedData.entrySet()) {
            String dimensionValueStr = entry.getKey();
            Map<String, Object> measures = entry.getValue();
            // As in handelChartSingleMeasureFields, the size counts the measure sums within one
            // group, not the number of groups.
            if (measures.size() >= 10) {
                addWarning(bizParams);
                break;
            }
            for (MetadataItem.MetadataRespData measureField : measureFields) {
                String originalFieldName = measureField.getData_name();
                // Example: the third group with measure amount gives "C_amount".
                String newFieldName = alphabetSequence.get(index) + "_" + originalFieldName;
                Object value = measures.get(originalFieldName);
                transformedDataMap.put(newFieldName, value);
                List<MetadataItem.MetadataRespData> metadataList = new ArrayList<>();
                // originalFields of each generated entry pairs the measure, carrying the summed
                // value, with the dimension, carrying the group key.
                MetadataItem.MetadataRespData metadataRespData = getMetadataRespData(measureField, value);
                MetadataItem.MetadataRespData dimensionRespData = getMetadataRespData(dimensionField, dimensionValueStr);
                metadataList.add(metadataRespData);
                metadataList.add(dimensionRespData);
                updateMetaData(newFieldName, measureField, dimensionValueStr, metaMapList, metadataList);
                // Update data labels
                updateDataTagField(dataTagMap, transformedDataTagFields, originalFieldName, newFieldName);
            }
            index++;
        }
        // Only one row is produced however many groups exist; an empty input still adds one empty
        // row.
        dataMapList.add(transformedDataMap);
    }

    /**
     * Copies display and type attributes of a field and sets originalData to the given value;
     * field and originalFields are not set.
     */
    private static MetadataItem.MetadataRespData getMetadataRespData(MetadataItem.MetadataRespData field, Object originalData) {
        MetadataItem.MetadataRespData metadataRespData = new MetadataItem.MetadataRespData();
        // Copy field attributes
        metadataRespData.setData_name(field.getData_name());
        metadataRespData.setData_type(field.getData_type());
        metadataRespData.setDescription(field.getDescription());
        metadataRespData.setPercent(field.getPercent());
        metadataRespData.setDecimal(field.getDecimal());
        metadataRespData.setNullStyle(field.getNullStyle());
        metadataRespData.setSort(field.getSort());
        metadataRespData.setIsTime(field.getIsTime());
        metadataRespData.setIsMainDimension(field.getIsMainDimension());
        metadataRespData.setBusinessType(field.getBusinessType());
        metadataRespData.setOriginalData(originalData);
        return metadataRespData;
    }

    /**
     * Adds into groupedData, so a non-empty map is extended rather than replaced. Keys keep
     * first-appearance order, and a null dimension value becomes "-". A group is created even when
     * none of its measures has a usable value, leaving an empty measure map.
     */
    private static void groupBySingleDimension(Map<String, Map<String, Object>> groupedData,
                                               List<Map<String, Object>> dataList,
                                               String dimensionName,
                                               List<MetadataItem.MetadataRespData> measureFields) {
        for (Map<String, Object> item : dataList) {
            Object dimensionValue = item.get(dimensionName);
            String dimensionValueStr = dimensionValue != null ? dimensionValue.toString() : "-";
            groupedData.computeIfAbsent(dimensionValueStr, k -> new LinkedHashMap<>()); // Use LinkedHashMap
            Map<String, Object> group = groupedData.get(dimensionValueStr);
            // Calculate the sum of each measurement indicator
            for (MetadataItem.MetadataRespData measureField : measureFields) {
                String measureFieldName = measureField.getData_name();
                Object value = item.get(measureFieldName);
                // Null measure values are skipped without creating an entry, so a group whose
                // values are all null has no sum for that measure.
                if (value != null) {
                    if (value instanceof Number) {
                        // Sum numeric values
                        BigDecimal sum = group.containsKey(measureFieldName) ? new BigDecimal(group.get(measureFieldName).toString()) : BigDecimal.ZERO;
                        // Numbers are summed exactly through their text form; for example, 0.1 and
                        // 0.2 give 0.3.
                        sum = sum.add(new BigDecimal(value.toString()));
                        group.put(measureFieldName, sum);
                    }
                    if (value instanceof String) {
                        // Strings count only when toBigDecimalStrict accepts them: "1,200" adds
                        // 1200, while "12a" or "-5" is skipped. Other value types are ignored.
                        BigDecimal addVal = toBigDecimalStrict(value);
                        if (addVal == null) {
                            continue;
                        }
                        BigDecimal sum = group.containsKey(measureFieldName) ?
                                toBigDecimalStrict(group.get(measureFieldName)) != null ? toBigDecimalStrict(group.get(measureFieldName)) : BigDecimal.ZERO : BigDecimal.ZERO;
                        sum = sum.add(addVal);
                        group.put(measureFieldName, sum);
                    }
                }
            }
        }
    }

    /**
     * Builds, per dimension name, a map whose keys are that dimension's distinct values (null as
     * "-") with placeholder values, so each map's size is a distinct-value count.
     */
    private static void groupByMoreDimensions(Map<String, Map<String, Object>> groupedData,
                                              List<Map<String, Object>> dataList,
                                              List<String> dimensionNames) {
        if (dataList == null || dataList.isEmpty() || dimensionNames == null || dimensionNames.isEmpty()) {
            return;
        }
        for (String dimensionName : dimensionNames) {
            // Every dimension gets its map up front, so a dimension missing from all rows still
            // counts one value, "-".
            groupedData.computeIfAbsent(dimensionName, k -> new HashMap<>());
        }
        for (Map<String, Object> item : dataList) {
            for (String dimensionName : dimensionNames) {
                Map<String, Object> group = groupedData.get(dimensionName);
                Object dimensionValue = item.get(dimensionName);
                String dimensionValueStr = dimensionValue != null ? dimensionValue.toString() : "-";
                group.put(dimensionValueStr, "");
            }
        }
    }

    /**
     * True when some dimension has fewer than threshold distinct values; false for empty rows or
     * names. Example: region with East and West and product with three values, threshold 3: region
     * has 2, so the result is true.
     */
    public static boolean hasDimensionSumBelowThreshold(List<Map<String, Object>> dataList, List<String> dimensionNames, int threshold) {
        if (dataList == null || dataList.isEmpty() || dimensionNames == null || dimensionNames.isEmpty()) {
            return false;
        }
        // Group data by the dimension field
        Map<String, Map<String, Object>> groupedData = new LinkedHashMap<>();
        groupByMoreDimensions(groupedData, dataList, dimensionNames);
        return groupedData.values().stream().anyMatch(value -> value.size() < threshold);
    }

    /**
     * Converts for a pie chart, which needs exactly one measure and exactly one dimension;
     * anything else falls back with type value 0. The measure is summed per dimension value and
     * the sums are sorted in descending order. Fewer than four groups are passed through as they
     * are; four or more go through processTopNAndOthers.
     */
    private static void transformForPieChart(BizParams bizParams, PullData originalData, PullData transformedData) {

        List<Map<String, Object>> dataList = parseDataList(originalData.getData());
        MetadataItem metadataItem = parseMetadata(originalData.getMetadata());
        Map<String, Object> dataTagMap = parseDataTag(originalData.getDataTag());

        // Extract dimensional fields
        List<MetadataItem.MetadataRespData> dimensionFields = getFieldsByType(metadataItem, "string", "date", "datetime");

        // Extract metric fields
        List<MetadataItem.MetadataRespData> measureFields = getFieldsByType(metadataItem, "numeric");
        if (measureFields.isEmpty()) {
            getResultData(bizParams, transformedData, dataList, metadataItem, dataTagMap, 0);
            return;
        }
        // Pie charts need a dimension and a single measure
        if (CollectionUtils.isEmpty(dimensionFields) || measureFields.size() > 1) {
            getResultData(bizParams, transformedData, dataList, metadataItem, dataTagMap, 0);
            return;
        }
        MetadataItem.MetadataRespData metadataRespData = measureFields.get(0);
        String measureFieldName = metadataRespData.getData_name();
        List<Map<String, Object>> transformedDataList = new ArrayList<>();
        if (dimensionFields.size() == 1) {
            // Only one dimension
            MetadataItem.MetadataRespData dimensionField = dimensionFields.get(0);
            String dimensionName = dimensionField.getData_name();
            // Group by dimensional value and calculate the sum of values
            Map<String, BigDecimal> groupedData = new HashMap<>();
            for (Map<String, Object> item : dataList) {
                Object dimensionValue = item.get(dimensionName);
                String key = dimensionValue != null ? dimensionValue.toString() : "-";
                Object value = item.get(measureFieldName);
                if (value != null) {
                    // Values go through parseBigDecimal, so a non-numeric string counts as 0 while
                    // its group is still created.
                    BigDecimal measureValue = parseBigDecimal(value);
                    groupedData.put(key, groupedData.getOrDefault(key, BigDecimal.ZERO).add(measureValue));
                }
            }

            // Convert to sorting and processing logic for the target format
            List<Map.Entry<String, BigDecimal>> sortedEntries = new ArrayList<>(groupedData.entrySet());

            // Sort by value in descending order
            sortedEntries.sort((e1, e2) -> e2.getValue().compareTo(e1.getValue()));

            // Fewer than 4 groups are shown as is, otherwise small groups are merged into others
            if (sortedEntries.size() < 4) {
                handlePieData(sortedEntries, transformedDataList, dimensionName, measureFieldName);
            } else {
                // processTopNAndOthers may set the tip, and its rows are HashMaps without a fixed
                // key order, unlike the LinkedHashMap rows built by handlePieData.
                List<Map<String, Object>> processedData = processTopNAndOthers(bizParams,sortedEntries, dimensionName, measureFieldName);
                transformedDataList.addAll(processedData);
            }

        } else {
            getResultData(bizParams, transformedData, dataList, metadataItem, dataTagMap, 0);
            return;
        }
        Map<String, Object> dataWrapper = new LinkedHashMap<>();
        // Build transform results
        dataWrapper.put("data", transformedDataList);
        dataWrapper.put("debug", Collections.emptyMap());
        transformedData.setData(dataWrapper);
        transformedData.setMetadata(metadataItem);
        transformedData.setDataTag(dataTagMap);
    }

    /**
     * Writes each entry as a row with the dimension value first and the measure as a double,
     * keeping the sorted order.
     */
    private static void handlePieData(List<Map.Entry<String, BigDecimal>> sortedEntries, List<Map<String, Object>> transformedDataList, String dimensionName, String measureFieldName) {
        for (Map.Entry<String, BigDecimal> entry : sortedEntries) {
            Map<String, Object> transformedItem = new LinkedHashMap<>();
            transformedItem.put(dimensionName, entry.getKey());
            transformedItem.put(measureFieldName, entry.getValue().doubleValue());
            transformedDataList.add(transformedItem);
        }
    }

    /**
     * The fallback result: original rows under "data", the parsed metadata and the tag map.
     * chartType is written as showDefine's type value and as bizParams' chart type. Every caller
     * in this class passes 0.
     */
    private static void getResultData(BizParams bizParams, PullData transformedData, List<Map<String, Object>> dataList, MetadataItem metadataItem, Map<String, Object> dataTagMap, int chartType) {
        Map<String, Object> dataWrapper = new LinkedHashMap<>();
        // Build transform results
        dataWrapper.put("data", dataList);
        dataWrapper.put("debug", Collections.emptyMap());
        transformedData.setData(dataWrapper);
        transformedData.setMetadata(metadataItem);
        transformedData.setDataTag(dataTagMap);
        updateShowDefineTypeValue(bizParams, chartType);
    }

    /**
     * Writes the value into showDefine.showType[0].type[0].value when that path exists; the
     * Optional chain is used only for this side effect and its result is discarded. bizParams'
     * chart type becomes the number as text even when showDefine lacks the path.
     */
    private static void updateShowDefineTypeValue(BizParams bizParams, int chartType) {
        Optional.ofNullable(bizParams.getShowDefine()).map(showDefine -> (Map<?, ?>) showDefine).map(showDefineMap -> (List<Map<String, Object>>) showDefineMap.get("showType")).filter(showTypes -> !showTypes.isEmpty()).map(showTypes -> showTypes.get(0))           // Get the first element directly
                .map(showType -> (List<Map<String, Object>>) showType.get("type")).filter(types -> !types.isEmpty()).map(types -> types.get(0))               // Get the first element directly
                .map(type -> {
                    type.put("value", chartType);
                    return String.valueOf(type.get("value"));
                });
        bizParams.setChartType(String.valueOf(chartType));
    }

    /**
     * Matches data_type exactly and case-sensitively against the given types, keeping metadata
     * order. Any missing level of the metadata gives an empty list.
     */
    public static List<MetadataItem.MetadataRespData> getFieldsByType(MetadataItem metadataItem, String... types) {
        List<MetadataItem.MetadataRespData> result = new ArrayList<>();
        if (metadataItem == null || metadataItem.getResponse() == null ||
                metadataItem.getResponse().getData() == null || metadataItem.getResponse().getData().getField() == null) {
            return result;
        }
        Set<String> typeSet = new HashSet<>(Arrays.asList(types));
        for (MetadataItem.MetadataRespData field : metadataItem.getResponse().getData().getField()) {
            if (typeSet.contains(field.getData_type())) {
                result.add(field);
            }
        }
        return result;
    }

    /**
     * Returns the first field with exactly this name, or null. The metadata must have its field
     * list.
     */
    private static MetadataItem.MetadataRespData getMetadata(MetadataItem metadataItem, String fieldName) {
        for (MetadataItem.MetadataRespData field : metadataItem.getResponse().getData().getField()) {
            if (field.getData_name().equals(fieldName)) {
                return field;
            }
        }
        return null;
    }

    /**
     * Returns the list held by the input, not a copy, so callers that change it change the
     * PullData. A map whose "data" is missing or not a list gives an empty list, as do other input
     * types.
     */
    public static List<Map<String, Object>> parseDataList(Object dataObj) {
        if (dataObj == null) {
            return Collections.emptyList();
        }

        if (dataObj instanceof Map) {
            Map<String, Object> dataMap = (Map<String, Object>) dataObj;
            Object dataListObj = dataMap.get("data");
            if (dataListObj == null) {
                return Collections.emptyList();
            }

            if (dataListObj instanceof List) {
                List<Map<String, Object>> dataItems = (List<Map<String, Object>>) dataListObj;
                if (!CollectionUtils.isEmpty(dataItems)) {
                    Map<String, Object> firstRow = dataItems.get(0);
                    // An empty or null first row makes the whole list count as empty, even if
                    // later rows hold data.
                    if (ObjectUtils.isEmpty(firstRow)) {
                        return Collections.emptyList();
                    }
                }
                return dataItems;
            }
        } else if (dataObj instanceof List) {
            // A bare list is returned as is, without checking its first row.
            return (List<Map<String, Object>>) dataObj;
        }
        return Collections.emptyList();
    }

    /**
     * A MetadataItem is returned as the same instance, so edits to it reach the caller's metadata.
     * A JSONObject or any other Map is converted into a new MetadataItem through fastjson.
     * Anything else, including null, gives null.
     */
    public static MetadataItem parseMetadata(Object metadataObj) {
        if (metadataObj instanceof MetadataItem) {
            return (MetadataItem) metadataObj;
        }

        // JSONObject is itself a Map; it is tested first and parsed from its own text form.
        if (metadataObj instanceof JSONObject) {
            return JSON.parseObject(metadataObj.toString(), MetadataItem.class);
        }

        if (metadataObj instanceof Map) {
            // If it's a Map, we need to convert it to MetadataItem
            return JSON.parseObject(JSON.toJSONString(metadataObj), MetadataItem.class);
        }
        return null;
    }

    /**
     * Returns the same map, not a copy, so updateMetadataAndDataTag's change to "fields" reaches
     * the source PullData's tag map. A tag that is not a map gives null.
     */
    private static Map<String, Object> parseDataTag(Object dataTagObj) {
        if (dataTagObj instanceof Map) {
            return (Map<String, Object>) dataTagObj;
        }
        return null;
    }

    /**
     * Labels for indexes 0 to size-1 in a mutable list; size 0 gives an empty list.
     */
    private static List<String> generateAlphabetSequence(int size) {
        return IntStream.range(0, size).mapToObj(ChartConvertUtil::getExcelColumnLabel).collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * Auxiliary methods: convert numbers to the Excel column format
     * - 0 to A
     * - 25 to Z
     * - 26 to AA
     * - 27 to AB
     */
    private static String getExcelColumnLabel(int n) {
        // Bijective base 26: each step takes n % 26 as the next letter to the left, then continues
        // with n / 26 - 1. Example: 27 gives 'B' (27 % 26 = 1), then 27 / 26 - 1 = 0 gives 'A',
        // then -1 stops, so "AB". 701 gives "ZZ".
        StringBuilder result = new StringBuilder();
        for (; n >= 0; n = (n / 26) - 1) {
            result.insert(0, (char) ('A' + (n % 26)));
        }
        return result.toString();
    }

    /**
     * Sets bizParams' tip for the current chart type: traditional Chinese for locale zh_TW,
     * simplified Chinese otherwise. For other chart types the tip is set to an empty string,
     * replacing any earlier tip.
     */
    private static void addWarning(BizParams bizParams) {
        String locale = bizParams.getLocale();
        String chartType = bizParams.getChartType();
        ChartTypeEnum chartTypeEnum = ChartTypeEnum.of(chartType);
        String message = "";
        switch (chartTypeEnum) {
            case INDICATOR_CARD:
                message = "zh_TW".equals(locale) ? "最多呈現10張指標卡，請切換其他圖形呈現" : "最多呈现10张指标卡，请切换其他图形呈现";
                break;
            case HISTOGRAM:
                message = "zh_TW".equals(locale) ? "柱狀數量最多展示10條，請切換其他圖形呈現" : "柱状数量最多展示10条，请切换其他图形呈现";
                break;
            case LINE_CHART:
                message = "zh_TW".equals(locale) ? "折線數量最多展示10條，請切換其他圖形呈現" : "折线数量最多展示10条，请切换其他图形呈现";
                break;
            case PIE_CHART:
                message = "zh_TW".equals(locale) ? "合併次要分類為『其他』，完整內容需切換其他圖形呈現" : "合并次要分类为『其他』，完整内容需切换其他图形呈现";
                break;
            case BAR_CHART:
                message = "zh_TW".equals(locale) ? "條形圖數量最多展示10條，請切換其他圖形呈現" : "条形图数量最多展示10条，请切换其他图形呈现";
                break;
            default:
                break;
        }
        bizParams.setTransTips(message);
    }

    /**
     * Replaces the whole field list and the tag map's "fields" entry with the new lists. A null
     * tag map or incomplete metadata is skipped.
     */
    private static void updateMetadataAndDataTag(MetadataItem metadataItem, Map<String, Object> rowDataTagMap, List<MetadataItem.MetadataRespData> metaMapList, List<Map<String, Object>> newDataTagFields) {
        // Update Metadata
        if (metadataItem != null && metadataItem.getResponse() != null && metadataItem.getResponse().getData() != null) {
            metadataItem.getResponse().getData().setField(metaMapList);
        }

        // Update data labels
        if (rowDataTagMap != null) {
            rowDataTagMap.put("fields", newDataTagFields);
        }
    }

    /**
     * Adds a copy of the original field's tag entry, renamed to newField. Nothing is added when
     * tagMapList already has newField, or the source has no tag map, no "fields" list or no entry
     * for originalField. Each entry in tagMapList must have a "field" value.
     */
    private static void updateDataTagField(Map<String, Object> dataTagMap, List<Map<String, Object>> tagMapList,
                                           String originalField, String newField) {
        if (tagMapList.stream().anyMatch(field -> field.get("field").equals(newField))) {
            return;
        }
        if (ObjectUtils.isEmpty(dataTagMap)) {
            return;
        }
        List<Map<String, Object>> fieldsList = (List<Map<String, Object>>) dataTagMap.get("fields");
        if (fieldsList == null) {
            return;
        }
        Map<String, Object> originalFieldTag = null;
        for (Map<String, Object> fieldTag : fieldsList) {
            if (originalField.equals(fieldTag.get("field"))) {
                originalFieldTag = fieldTag;
                break;
            }
        }
        if (originalFieldTag != null) {
            // The copy is shallow, so nested values are shared with the original tag entry.
            Map<String, Object> newFieldTag = new LinkedHashMap<>(originalFieldTag);
            newFieldTag.put("field", newField);
            tagMapList.add(newFieldTag);
        }
    }

    /**
     * Groups rows by date dimensions, by string dimensions, or by dates followed by strings, then
     * collects values per display key into a map through handlePieChildrenList. A top-level group
     * without children stops the loop.
     */
    private static Map<String, BigDecimal> summarizeByDateOrText(List<Map<String, Object>> dataList, String measureFieldName, List<MetadataItem.MetadataRespData> dimensionFields) {
        Map<String, BigDecimal> groupedData = new HashMap<>();
        List<MetadataItem.MetadataRespData> dateFields = dimensionFields.stream().filter(f -> "date".equalsIgnoreCase(f.getData_type()) || "datetime".equalsIgnoreCase(f.getData_type())).collect(Collectors.toList());
        List<MetadataItem.MetadataRespData> stringFields = dimensionFields.stream().filter(f -> "string".equalsIgnoreCase(f.getData_type())).collect(Collectors.toList());
        List<GroupResult<Map<String, Object>>> groupList = new ArrayList<>();
        if (!dateFields.isEmpty() && stringFields.isEmpty()) {
            groupList = DataGrouperUtil.group(dataList, dateFields);
        }
        if (!stringFields.isEmpty() && dateFields.isEmpty()) {
            groupList = DataGrouperUtil.group(dataList, stringFields);
        }
        // With both kinds present, dates lead the grouping and strings follow; addAll changes
        // dateFields itself.
        if (!dateFields.isEmpty() && !stringFields.isEmpty()) {
            dateFields.addAll(stringFields);
            groupList = DataGrouperUtil.group(dataList, dateFields);
        }
        for (GroupResult<Map<String, Object>> mapGroupResult : groupList) {
            String groupValue = String.valueOf(mapGroupResult.getGroupValue());
            List<GroupResult<Map<String, Object>>> childrenList = mapGroupResult.getChildren();
            if (CollectionUtil.isEmpty(childrenList)) {
                break;
            }
            // Traverse the child list and repeat recursively for each node
            int index = 0;
            handlePieChildrenList(groupedData, groupValue, childrenList, index, measureFieldName, "", "");
        }
        return groupedData;
    }

    /**
     * Splits entries by their rounded share of the total against BusinessConstant.PIE_PROPORTION.
     * If every entry qualifies, all are returned. If none qualifies, ten or fewer are returned
     * whole; with more, the first ten are kept and the rest are summed. In the mixed case,
     * qualifying entries are kept and the rest are summed. A positive sum is added as an extra row
     * with the fixed label below and sets the tip.
     */
    private static List<Map<String, Object>> processTopNAndOthers(BizParams bizParams,List<Map.Entry<String, BigDecimal>> sortedEntries, String dimensionName, String measureFieldName) {

        List<Map<String, Object>> result = new ArrayList<>();

        BigDecimal otherTotal = BigDecimal.ZERO;
        int totalSize = sortedEntries.size();

        // Calculate the total amount
        BigDecimal total = sortedEntries.stream()
                .map(Map.Entry::getValue)
                .reduce(BigDecimal.ZERO, BigDecimal::add);

        List<Map.Entry<String, BigDecimal>> overThreshold = new ArrayList<>();
        List<Map.Entry<String, BigDecimal>> underThreshold = new ArrayList<>();
        for (Map.Entry<String, BigDecimal> entry : sortedEntries) {
            // Calculate proportion
            double ratio = entry.getValue().doubleValue() / total.doubleValue();
            // The share is rounded to two decimals before comparing. Example: values 50, 30, 15
            // and 5 give shares 0.50, 0.30, 0.15 and 0.05.
            double roundedRatio = Double.parseDouble(String.format("%.2f", ratio));
            // Satisfy the proportion requirement
            if (roundedRatio >= BusinessConstant.PIE_PROPORTION) {
                overThreshold.add(entry);
            } else {
                underThreshold.add(entry);
            }
        }

        // No entry falls below the threshold, so every entry is returned in descending order.
        if (underThreshold.isEmpty()) {
            for (Map.Entry<String, BigDecimal> entry : sortedEntries) {
                Map<String, Object> item = new HashMap<>();
                item.put(dimensionName, entry.getKey());
                item.put(measureFieldName, entry.getValue().doubleValue());
                result.add(item);
            }
            return result;
        } else {
            // No one meets the ratio requirement
            if (overThreshold.isEmpty()) {
                if (totalSize <= 10) {
                    for (Map.Entry<String, BigDecimal> entry : sortedEntries) {
                        Map<String, Object> item = new HashMap<>();
                        item.put(dimensionName, entry.getKey());
                        item.put(measureFieldName, entry.getValue().doubleValue());
                        result.add(item);
                    }
                    return result;
                } else {
                    // Add the first 10 directly to the result set
                    for (int i = 0; i < 10; i++) {
                        // Example: 12 entries where none qualifies keep the ten largest as rows
                        // and add entries 11 and 12 to the others sum.
                        Map.Entry<String, BigDecimal> entry = sortedEntries.get(i);
                        Map<String, Object> item = new HashMap<>();
                        item.put(dimensionName, entry.getKey());
                        item.put(measureFieldName, entry.getValue().doubleValue());
                        result.add(item);
                    }
                    // Sum up the following items as other items
                    for (int i = 10; i < totalSize; i++) {
                        otherTotal = otherTotal.add(sortedEntries.get(i).getValue());
                    }
                }
            } else {

                // Qualifying entries are taken in sorted order, so the result stays descending
                // before the others row.
                for (Map.Entry<String, BigDecimal> entry : overThreshold) {
                    Map<String, Object> item = new HashMap<>();
                    item.put(dimensionName, entry.getKey());
                    item.put(measureFieldName, entry.getValue().doubleValue());
                    result.add(item);
                }
                // Those who do not meet the ratio are summarized as other items
                for (Map.Entry<String, BigDecimal> entry : underThreshold) {
                    otherTotal = otherTotal.add(entry.getValue());
                }
            }
        }

        // Add others
        if (otherTotal.compareTo(BigDecimal.ZERO) > 0) {
            // An others sum of zero or less adds no row and no tip, so those entries do not appear
            // in the result.
            addWarning(bizParams);
            Map<String, Object> otherItem = new HashMap<>();
            otherItem.put(dimensionName, "其他");
            otherItem.put(measureFieldName, otherTotal.doubleValue());
            result.add(otherItem);
        }
        return result;
    }

    /**
     * Null and unparsable strings give 0; a BigDecimal is returned as is. Other numbers and
     * strings are parsed from their text, which is not trimmed, so " 7" fails and gives 0.
     */
    private static BigDecimal parseBigDecimal(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }

        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }

        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }

        try {
            return new BigDecimal(value.toString());
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    /**
     * Appends the grain description from TimeGrain to every row value whose key is an alias in
     * showDefine's "aliasGrain" list, changing the rows in place. It is not idempotent: a second
     * call appends the text again. A null value is turned into the text "null" before the
     * description is appended.
     */
    public static void completeTimeUnit(List<Map<String, Object>> data, BizParams bizParams) {
        if (bizParams.getShowDefine() != null) {
            // showDefine must be a Map here. The Optional below guards a null result when
            // "aliasGrain" parses to nothing.
            List<Map<String, Object>> aliasGrains = (List<Map<String, Object>>) ((Map<?, ?>) bizParams.getShowDefine()).get("aliasGrain");
            List<AliasGrain> agList = JSON.parseArray(JSON.toJSONString(aliasGrains), AliasGrain.class);
            Optional.ofNullable(agList).ifPresent(ags -> {
                // Null grains are mapped to "" because toMap rejects null values; two entries with
                // the same alias make toMap throw IllegalStateException.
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
    }

    /**
     * Walks the children like handleChildrenList, but writes into a map keyed by top-level group
     * value, parent value and current value joined together, with no measure description. Nodes
     * with children are recursed into first and processed themselves only if they also carry rows.
     * The returned index counts processed children.
     */
    private static int handlePieChildrenList(Map<String, BigDecimal> dataMap,
                                             String groupValue,
                                             List<GroupResult<Map<String, Object>>> childrenList,
                                             int index,
                                             String measureFieldName,
                                             String parentFiled,
                                             String parentValue) {
        // Traverse the child list and repeat recursively for each node
        for (GroupResult<Map<String, Object>> childrenResult : childrenList) {
            List<GroupResult<Map<String, Object>>> childrenResultChildren = childrenResult.getChildren();
            String currentField = String.valueOf(childrenResult.getGroupField());
            String currentValue = String.valueOf(childrenResult.getGroupValue());
            String description = String.valueOf(childrenResult.getDescription());
            // If there are still child nodes, the recursion continues
            if (!CollectionUtils.isEmpty(childrenResultChildren)) {
                index = handlePieChildrenList(dataMap, groupValue, childrenResultChildren, index,
                        measureFieldName, currentField, currentValue);
                if (CollectionUtils.isEmpty(childrenResult.getData())) {
                    continue;
                }
            }
            List<Map<String, Object>> data = childrenResult.getData();
            String chineseKey = groupValue + parentValue + currentValue;
            // Calculate the sum of values
            for (Map<String, Object> dataItem : data) {
                Object value = dataItem.get(measureFieldName);
                if (value == null || !(value instanceof Number)) {
                    continue;
                }
                if (dataMap.containsKey(chineseKey)) {
                    dataMap.put(chineseKey, dataMap.get(chineseKey));
                } else {
                    BigDecimal sum = dataMap.containsKey(chineseKey) ? new BigDecimal(dataMap.get(chineseKey).toString()) : BigDecimal.ZERO;
                    sum = sum.add(new BigDecimal(value.toString()));
                    dataMap.put(chineseKey, sum);
                }
            }
            index++;
        }
        return index;
    }


    /**
     * Post-processes generated metadata, tags and rows. Metadata is ordered by the number in each
     * description when isShort is set, the chart type is not "2" and the first non-null sort value
     * is non-empty: ascending for "asc", descending otherwise. With more than ten metadata
     * entries, the output is trimmed to ten measure columns and a tip is set. The trimmed lists
     * are returned; rows change in place.
     */
    private static CharMultiMeasureData handleMultiMeasureData(BizParams bizParams,
                                                               List<MetadataItem.MetadataRespData> metadataRespDataList,
                                                               List<MetadataItem.MetadataRespData> metaMapList,
                                                               List<Map<String, Object>> tagMapList,
                                                               List<Map<String, Object>> dataMapList,
                                                               Boolean isShort, List<MetadataItem.MetadataRespData> dimensionFields, Map<String, String> fieldMap) {

        CharMultiMeasureData charMultiMeasureData = new CharMultiMeasureData();
        // Null lists are replaced only locally; a caller that passed null does not see the new
        // list.
        if (metaMapList == null) {
            metaMapList = new ArrayList<>();
        }
        if (tagMapList == null) {
            tagMapList = new ArrayList<>();
        }
        if (dataMapList == null) {
            dataMapList = new ArrayList<>();
        }
        String chartType = bizParams.getChartType();
        // Read before any sorting or trimming. The same value later sets the row order in
        // sortDataList, with "asc" when none is found.
        Optional<String> firstNonNullValue = metaMapList.stream()
                .map(MetadataItem.MetadataRespData::getSort)
                .filter(Objects::nonNull)
                .findFirst();
        if (isShort && !"2".equals(chartType)) {
            if (!StringUtils.isEmpty(firstNonNullValue.orElse(""))) {
                // Example: descriptions "month 3", "month 1" and "month 12" map to 3, 1 and 12, so
                // ascending order is month 1, month 3, month 12. Descriptions without digits map
                // to 0 and sort first.
                Comparator<Integer> orderComparator = "asc".equals(firstNonNullValue.orElse("asc")) ? Comparator.naturalOrder() : Comparator.reverseOrder();
                Comparator<MetadataItem.MetadataRespData> comparator = Comparator.comparing(
                        data -> extractTimeNumber(data.getDescription()),
                        orderComparator
                );
                metaMapList.sort(comparator);
            }
        }
        if (metaMapList.size() > 10) {
            addWarning(bizParams);
            AtomicInteger matchedMetaCounter = new AtomicInteger();
            // Keeps at most ten entries whose name contains some measure name, counting across all
            // measures, with the first matching measure deciding. Entries matching no measure are
            // always kept. Example: twelve generated columns plus region keep the first ten
            // columns and region.
            metaMapList = metaMapList.stream()
                    .filter(item -> {
                        for (MetadataItem.MetadataRespData metadataRespData : metadataRespDataList) {
                            if (item.getData_name().contains(metadataRespData.getData_name())) {
                                if (matchedMetaCounter.get() < 10) {
                                    matchedMetaCounter.getAndIncrement();
                                    return true;
                                }
                                return false;
                            }
                        }
                        return true;
                    })
                    .collect(Collectors.toList());

            AtomicInteger matchedTagCounter = new AtomicInteger();
            // Tags are trimmed by the same rule, applied to their "field" value.
            tagMapList = tagMapList.stream()
                    .filter(item -> {
                        for (MetadataItem.MetadataRespData metadataRespData : metadataRespDataList) {
                            if (String.valueOf(item.get("field")).contains(metadataRespData.getData_name())) {
                                if (matchedTagCounter.get() < 10) {
                                    matchedTagCounter.getAndIncrement();
                                    return true;
                                }
                                return false;
                            }
                        }
                        return true;
                    })
                    .collect(Collectors.toList());

            // Valid keys are the kept tag fields plus every generated name from fieldMap. Metadata
            // names outside this set are collected as invalidMetadataKeys.
            Set<String> validKeys = tagMapList.stream()
                    .filter(item -> item.get("field") != null)
                    .map(item -> String.valueOf(item.get("field")))
                    .collect(Collectors.toSet());
            if (!ObjectUtils.isEmpty(fieldMap)) {
                validKeys.addAll(fieldMap.keySet());
            }

            Set<String> invalidMetadataKeys = metaMapList.stream()
                    .map(MetadataItem.MetadataRespData::getData_name)
                    .collect(Collectors.toSet());
            invalidMetadataKeys.removeAll(validKeys);
            // Rows are sorted before trimming; sortDataList acts only when there are
            // BusinessConstant.TWO non-numeric dimensions.
            sortDataList(dimensionFields, bizParams, firstNonNullValue.orElse("asc"), dataMapList);
            // Filter out fields that do not exist in the validKeys collection
            for (Map<String, Object> map : dataMapList) {
                List<String> keysToRemove = map.keySet().stream()
                        .filter(key -> !validKeys.contains(key))
                        .collect(Collectors.toList());

                // Keys outside validKeys are removed from each row, except those also named in
                // invalidMetadataKeys. Afterwards, rows left empty or holding exactly the
                // invalidMetadataKeys are dropped from dataMapList.
                keysToRemove.removeAll(invalidMetadataKeys);

                for (String key : keysToRemove) {
                    map.remove(key);
                }
            }

            // Clean up empty objects in the dataMapList collection
            dataMapList.removeIf(map ->
                    map.isEmpty() ||
                            (!ObjectUtils.isEmpty(invalidMetadataKeys) && invalidMetadataKeys.equals(map.keySet())));
        }
        charMultiMeasureData.setMetaMapList(metaMapList);
        charMultiMeasureData.setTagMapList(tagMapList);
        return charMultiMeasureData;
    }

    /**
     * Sort function for data list
     *
     * @param dimensionFields List of dimension fields
     * @param bizParams Business parameters
     * @param firstNonNullValue First non-null value (used to determine sort order)
     * @param dataMapList Data list to be sorted
     */
    public static void sortDataList(List<MetadataItem.MetadataRespData> dimensionFields,
                                    BizParams bizParams,
                                    String firstNonNullValue,
                                    List<Map<String, Object>> dataMapList) {
        // Count the number of non-numeric fields
        boolean hasTwoNonNumItems = dimensionFields.stream()
                .filter(item -> !"numeric".equals(item.getData_type()))
                .count() == BusinessConstant.TWO.intValue();

        // Acts only when the dimension list holds BusinessConstant.TWO non-numeric fields. Chart
        // type "5" sorts by the first time dimension. Other types sort by the first main
        // dimension, or else by the first dimension when it is flagged as time; with neither, the
        // order is kept.
        String chartType = bizParams.getChartType();
        boolean isTrendChart = "5".equals(chartType);

        // isAscending is true only for the exact text "asc"; any other sort value, including "",
        // sorts in descending order.
        if (hasTwoNonNumItems) {
            boolean isAscending = "asc".equals(firstNonNullValue);

            if (isTrendChart) {
                Optional<MetadataItem.MetadataRespData> timeField = dimensionFields.stream()
                        .filter(item -> item != null && Boolean.TRUE.equals(item.getIsTime()))
                        .findFirst();
                timeField.ifPresent(metadataRespData -> sortDataMapListByItem(dataMapList, metadataRespData, isAscending));
            } else {
                // Non-trend chart: sort by the main dimension
                Optional<MetadataItem.MetadataRespData> mainDimensionField = dimensionFields.stream()
                        .filter(item -> item != null && Boolean.TRUE.equals(item.getIsMainDimension()))
                        .findFirst();
                if (mainDimensionField.isPresent()) {
                    sortDataMapListByItem(dataMapList, mainDimensionField.get(), isAscending);
                } else {
                    // No main dimension exists, sort by the first dimension if it is a time dimension
                    MetadataItem.MetadataRespData firstData = dimensionFields.get(0);
                    if (Objects.nonNull(firstData) && Objects.nonNull(firstData.getIsTime()) && firstData.getIsTime()) {
                        sortDataMapListByItem(dataMapList, firstData, isAscending);
                    }
                }
            }
        }
    }

    /**
     * Sort the data list according to the specified fields
     *
     * @param dataMapList The data list to be sorted
     * @param item The metadata field to be sorted
     * @param isAscending Whether you need to sort them in ascending order
     */
    public static void sortDataMapListByItem(List<Map<String, Object>> dataMapList,
                                             MetadataItem.MetadataRespData item,
                                             boolean isAscending) {
        // Sorts the list in place by the time number of the given field's value.
        String dataName = item.getData_name();
        Comparator<Map<String, Object>> comparator = createTimeUnitComparator(dataName, isAscending);
        dataMapList.sort(comparator);
    }

    /**
     * Create a comparator used for sorting by time units
     *
     * @param dataName The field name to be referenced
     * @param isAscending Whether you need to sort them in ascending order
     * @return Comparator object
     */
    public static Comparator<Map<String, Object>> createTimeUnitComparator(String dataName, boolean isAscending) {
        // Keys rows by extractTimeNumber of the field; a missing field reads as "" and so as 0.
        // The value must be a String, otherwise the cast throws ClassCastException.
        return Comparator.comparing(
                map -> {
                    String value = (String) map.getOrDefault(dataName, "");
                    return extractTimeNumber(value);
                },
                isAscending ? Comparator.<Integer>naturalOrder() : Comparator.<Integer>reverseOrder()
        );
    }

    /**
     * Extract the numerical value of the time unit from the string
     *
     * @param timeStr The string to be parsed
     * @return Time unit values such as year*12+month or day or quarter
     */
    private static int extractTimeNumber(String timeStr) {
        // Blank or null text gives 0. Four digits, a hyphen and two digits give year * 12 + month,
        // so consecutive months differ by one and a year's twelfth month sits right before the
        // next year's first. Otherwise the first run of digits is returned: "Q3" gives 3, "week
        // 12" gives 12, and text without digits gives 0.
        if (timeStr == null || timeStr.trim().isEmpty()) {
            return 0;
        }
        // First, try matching dates in the format of yyyy-mm
        Pattern pattern = Pattern.compile("(\\d{4})-(\\d{2})");
        // Only the first year-month match counts; any text after it is ignored.
        Matcher matcher = pattern.matcher(timeStr);
        if (matcher.find()) {
            try {
                int year = Integer.parseInt(matcher.group(1));
                int month = Integer.parseInt(matcher.group(2));
                return year * 12 + month;
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        // Then try matching pure digit formats (month, day, quarter)
        pattern = Pattern.compile("(\\d+)\\s*(月|日|季|月份|日期|季度)?");
        // The optional unit suffix does not change the result; only the digits are parsed.
        matcher = pattern.matcher(timeStr);
        if (matcher.find()) {
            try {
                // A digit run too long for an int throws NumberFormatException and yields 0.
                return Integer.parseInt(matcher.group(1));
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        // Neither matched, default to 0
        return 0;
    }

    /**
     * Returns null for null input, for any character above 0x7F such as full-width digits, for
     * signs, and for any text outside PURE_NUM_OR_GROUPING. Accepted text is parsed with commas
     * removed. Example: " 1,234.50 " gives 1234.50 after trimming.
     */
    private static BigDecimal toBigDecimalStrict(Object v) {
        if (v == null) {
            return null;
        }
        String s = String.valueOf(v).trim();
        // Check for non-ASCII characters or invalid number patterns (e.g., a51)
        for (int i = 0; i < s.length(); i++) {
            // Checked per UTF-16 char, so a single non-ASCII character rejects text that is
            // otherwise valid.
            if (s.charAt(i) > 0x7F) return null;
        }
        if (!PURE_NUM_OR_GROUPING.matcher(s).matches()) {
            return null;
        }
        // At this point commas can only be grouping separators, so removing them keeps the value:
        // "1,234" becomes 1234.
        return new BigDecimal(s.replace(",", ""));
    }
}
