/*
 * Holds the state of one analysis request (scene, business parameters, per-action system
 * parameters, pulled data, analysis lists, error fields and collected SQL time fragments) and the
 * static logic that builds and reshapes it. processingRequest is the entry point: it copies an
 * AdeRequest into a new BizParams, adds one PullData, builds the per-action sysParam map when a
 * report scene or metric data is given, and parses the solution steps for the chosen action,
 * collecting their time-filter fragments into sqlDataTimes. dealCube, setFilterItem and
 * createFilter rewrite those steps in place for drill-down and roll-up, and buildParam merges a
 * workflow recast into a default recast. buildSolustionStepDataTime is called twice per query:
 * first to tag time filter values with SQL aliases, then to write the queried values back.
 * dealData later turns pulled data into a summary string and blanks it when it exceeds a token
 * limit.
 */
package com.drarenor.smartdata.agiledataengine.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.app.common.DWApplicationPropertiesUtils;
import com.drarenor.smartdata.agiledataengine.constant.BusinessConstant;
import com.drarenor.smartdata.agiledataengine.constant.RecastConstant;
import com.drarenor.smartdata.agiledataengine.metric.model.ComputeListItem;
import com.drarenor.smartdata.agiledataengine.metric.model.ConditionItem;
import com.drarenor.smartdata.agiledataengine.metric.model.DataObject;
import com.drarenor.smartdata.agiledataengine.metric.model.DebugMode;
import com.drarenor.smartdata.agiledataengine.metric.model.FilterItem;
import com.drarenor.smartdata.agiledataengine.metric.model.GroupbyItem;
import com.drarenor.smartdata.agiledataengine.metric.model.JoinItem;
import com.drarenor.smartdata.agiledataengine.metric.model.KMMetricData;
import com.drarenor.smartdata.agiledataengine.metric.model.MetricDebugInfo;
import com.drarenor.smartdata.agiledataengine.metric.model.OnConditionItem;
import com.drarenor.smartdata.agiledataengine.metric.model.SelectItem;
import com.drarenor.smartdata.agiledataengine.metric.model.SolutionStepItem;
import com.drarenor.smartdata.agiledataengine.metric.model.SortItem;
import com.drarenor.smartdata.agiledataengine.metric.model.TimeGrain;
import com.drarenor.smartdata.agiledataengine.pojo.BizParams;
import com.drarenor.smartdata.agiledataengine.pojo.DrarenorIamUserRole;
import com.drarenor.smartdata.agiledataengine.pojo.Monitor;
import com.drarenor.smartdata.agiledataengine.pojo.PullData;
import com.drarenor.smartdata.agiledataengine.pojo.Scene;
import com.drarenor.smartdata.agiledataengine.pojo.SceneDefine;
import com.drarenor.smartdata.agiledataengine.pojo.SysParams;
import com.drarenor.smartdata.agiledataengine.pojo.solutionstep.BaseObject;
import com.drarenor.smartdata.agiledataengine.service.IamService;
import com.drarenor.smartdata.agiledataengine.util.CollectionUtil;
import com.drarenor.smartdata.agiledataengine.util.DateTimeUtil;
import com.drarenor.smartdata.agiledataengine.util.JsonUtil;
import com.drarenor.smartdata.agiledataengine.util.StringUtil;
import com.drarenor.smartdata.agiledataengine.util.TokenUtils;
import com.google.common.collect.Maps;

import java.io.Serializable;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;

public class Context implements Serializable {

    private static final Logger LOGGER = LoggerFactory.getLogger(Context.class);

    private static final long serialVersionUID = -1219247079381816172L;

    /**
     * Read once when the class loads and used by dealData as the token limit for the summary. If
     * the property value is not a decimal integer, Integer.parseInt throws and class
     * initialization fails.
     */
    private static final int EXCEED_SUMMARIZE_SIZE = Integer.parseInt(DWApplicationPropertiesUtils.getProperty("application", "scrumbi.exceed.summarize.size"));

    private Scene scene;

    private BizParams bizParams;

    /**
     * Keyed by action id; each value is a map of parameters for that action, filled by
     * buildSysParam. It stays null when processingRequest has neither a report scene nor metric
     * data.
     */
    private Map<String, Object> sysParam;

    private SysParams sysParams;

    /**
     * processingRequest appends exactly one entry to this list, so callers that read index 0 get
     * the request's action id and scene code.
     */
    private List<PullData> pullData = new ArrayList<>(1);

    private Map<String, Object> screen;

    private List<MetricDebugInfo> debug;

    private List<GroupAnalysis> stepAnalysis = new ArrayList<>(4);

    private List<AnalysisFilterItem> stepFilterAnalysis = new ArrayList<>(1);

    /**
     * Defaults to false for the no-argument constructor, but processingRequest overwrites it with
     * the request value, which may be null.
     */
    private Boolean filterAnalysis = false;

    private String code;

    private String errorCode;

    private String errorMessage;

    private List<String> patternArguments;

    /**
     * Receives SQL select fragments of the form "content AS  index_<id>," built by buildSqlAlias
     * while buildSolustionStepDataTime runs in collection mode.
     */
    private List<String> sqlDataTimes = new ArrayList<>(4);

    /**
     * ADE共用请求信息处理
     *
     * @param data        工作流专用/报表场景专用请求信息
     * @param analyzeType 分析类型
     * @return context Context内容
     */
    public static Context processingRequest(final AdeRequest data, final String analyzeType, final ReportScene reportScene, final KMMetricData kmMetricData) {
        // Builds a fresh Context in a fixed order: BizParams first, then PullData, screen and
        // filter analysis, then sysParam, and finally the solution steps. The solution-step
        // parsing reads the BizParams object already stored on the context, so it must come after
        // setBizParams.
        Context context = new Context();
        context.setScene(data.getScene());

        BizParams bizParams = new BizParams();
        Monitor monitor = new Monitor();
        monitor.setMonitorRuleId(data.getRuleId());
        monitor.setMonitorTime(data.getRequestTime());
        bizParams.setMonitor(monitor);
        bizParams.setRequestPerson(data.getRequestor());
        // Any value other than exactly "local", including a missing property, marks the deployment
        // as cloud.
        bizParams.setDeployCloud(!"local".equals(DWApplicationPropertiesUtils.getProperty("application", "deploy.cloud")));
        bizParams.setExplain4Gpt(data.getExplain4Gpt());
        bizParams.setRequestTime(data.getRequestTime());
        bizParams.setQuestion(data.getQuestion());
        bizParams.setTenantId(data.getTenantId());
        bizParams.setUserToken(data.getUserToken());
        // A blank userId falls back to the requestor; the who-entry block below may still replace
        // it.
        if (StringUtils.hasText(data.getUserId())) {
            bizParams.setUserId(data.getUserId());
        } else {
            bizParams.setUserId(data.getRequestor());
        }
        bizParams.setRuleId(data.getRuleId());
        bizParams.setLocale(data.getLocale());
        bizParams.setRequestType(analyzeType);
        bizParams.setSnapshotTime("");
        bizParams.setEocMaps(data.getEocMaps());
        bizParams.setParam(data.getParam());
        bizParams.setRecast(data.getRecast());
        bizParams.setMetric(data.getMetric());
        bizParams.setKnowledge(data.getKnowledge());
        bizParams.setRecastDefine(data.getRecastDefine());
        bizParams.setShowDefine(data.getShowDefine());
        bizParams.setDataTagParam(data.getDataTag());
        bizParams.setMetricList(data.getMetricList());
        // Metric ids come from the request's metricList when present, otherwise from the first
        // actionMetricList entry, otherwise an empty list.
        bizParams.setMetricIds(achieveMetricIds(data));
        if (reportScene != null) {
            bizParams.setSceneAppCode(reportScene.getAppCode());
        }
        bizParams.setCreateSnap(data.getCreateSnap());
        bizParams.setCreateFilterAnalysis(data.getCreateFilterAnalysis());
        // A null or empty dimension becomes the shared immutable Collections.EMPTY_LIST, so code
        // that receives it must not add to it.
        bizParams.setDimension(CollectionUtils.isEmpty(data.getDimension()) ? Collections.EMPTY_LIST : data.getDimension());
        bizParams.setAppCode(data.getAppCode());
        bizParams.setDimensionCnt(data.getDimensionCnt());
        bizParams.setPinpointId(data.getPinpointId());
        bizParams.setMessageId(data.getMessageId());
        bizParams.setSceneCode(data.getSceneCode());
        bizParams.setScreen(data.getScreen());
        bizParams.setProductLineInfo(data.getProductLineInfo());
        bizParams.setMethod(data.getMethod());
        bizParams.setDataset(data.getDataset());
        bizParams.setDatasetList(data.getDatasetList());
        bizParams.setDatasetIds(achieveDataSetIds(data));
        bizParams.setProductVersion(data.getProductVersion());
        // A missing flag means truncation is on; dealData tests this value to decide whether to
        // compare the summary against EXCEED_SUMMARIZE_SIZE.
        bizParams.setEnableTokenTruncation(data.getEnableTokenTruncation() == null ? true : data.getEnableTokenTruncation());
        if (!Objects.isNull(data.getScene()) && !CollectionUtil.isEmpty(data.getScene().getWho())
                && data.getScene().getWho().get(0).getValue() instanceof List) {
            // Only a first who entry holding users (a list of maps) sets the user id; role entries
            // are resolved later. An empty list keeps the earlier user id.
            List<Map<String, Object>> whoMaps = (List<Map<String, Object>>) data.getScene().getWho().get(0).getValue();
            whoMaps.stream()
                    .findFirst()
                    .ifPresent(m -> bizParams.setUserId((String) m.get("id")));
        }
        // Runs after the user id is settled; it reads the recast block for the scene code and may
        // set dimensionInterval on bizParams.
        fillDimesionInterval(bizParams, data);
        // Only instant analyses get a SceneDefine, and it carries just the scene title.
        if ("instant".equalsIgnoreCase(analyzeType)) {
            SceneDefine sceneDefine = new SceneDefine();
            sceneDefine.setSceneTitle(data.getSceneTitle());
            bizParams.setSceneDefine(sceneDefine);
        }
        bizParams.setBackRecast(JsonUtil.deepCopyMaps(data.getRecast()));
        bizParams.setQuerySchema(data.getQuerySchema());
        bizParams.setTablePreviewIf(data.getTablePreviewIf());
        bizParams.setSaveTransResult(data.getSaveTransResult());
        bizParams.setIsTempSnap(data.getIsTempSnap());
        context.setBizParams(bizParams);

        // An absent action id is stored as an empty string rather than null.
        PullData pullData = new PullData();
        pullData.setActionId(data.getActionId() == null ? "" : data.getActionId());
        pullData.setSceneCode(data.getSceneCode());
        context.getPullData().add(pullData);

        context.setScreen(data.getScreen());

        context.setFilterAnalysis(data.getFilterAnalysis());
        context.setStepFilterAnalysis(data.getStepFilterAnalysis());

        // Without a report scene or metric data sysParam stays null; buildSysParam is the only
        // place here that fills it.
        if (reportScene != null || Objects.nonNull(kmMetricData)) {
            buildSysParam(context, data, reportScene, kmMetricData);
        }
        //给正式的分析准备数据
        if (!CollectionUtils.isEmpty((Map) data.getShowDefine())) {
            // The action id is taken from the first showType entry. A missing showType key, an
            // empty list or an entry without actionId all end in the empty string, because a null
            // from map() turns the Optional empty.
            String actionId = Optional.ofNullable((Map<String, List<Map<String, String>>>) data.getShowDefine())
                    .map(showDefine -> showDefine.get("showType"))
                    .map(stList -> {
                        if (CollectionUtil.isEmpty(stList)) {
                            return "";
                        }
                        return stList.get(0).get("actionId");
                    })
                    .orElse("");
            List<SolutionStepItem> solutionStepItems;
            // In metric mode a non-empty step list must exist for the action id: if the map, the
            // key or the list is missing or empty, Optional.get() throws NoSuchElementException.
            // The list is converted to SolutionStepItem objects by a JSON write and read.
            if (data.isMetric()) {
                solutionStepItems =
                        Optional.ofNullable(data.getMetric())
                                .map(metricMap -> metricMap.get(actionId))
                                .filter(maps -> CollectionUtil.isNotEmpty(maps))
                                .map(it -> JSON.parseArray(JSON.toJSONString(it), SolutionStepItem.class))
                                .get();
            } else if (data.isDataSet()) {
                // In dataset mode a missing or empty step list is logged and replaced by an empty
                // list, so processing continues with no steps.
                Optional<List<SolutionStepItem>> optional = Optional.ofNullable(data.getDataset())
                                .map(metricMap -> metricMap.get(actionId))
                                .filter(maps -> CollectionUtil.isNotEmpty(maps))
                                .map(it -> JSON.parseArray(JSON.toJSONString(it), SolutionStepItem.class));
                if (optional.isPresent()){
                    solutionStepItems = optional.get();
                } else {
                    solutionStepItems = Collections.emptyList();
                    LOGGER.error("actionId为{}的数据集没有生成solution_step", actionId);
                }
            } else {
                // Requests that are neither metric nor dataset also get an empty step list and the
                // same log line.
                solutionStepItems = Collections.emptyList();
                LOGGER.error("actionId为{}的数据集没有生成solution_step", actionId);
            }
            bizParams.setSolutionStepItems(solutionStepItems);
            // Passing null for dateTimes selects collection mode: time filter values in the steps
            // are rewritten with SQL aliases and the fragments are added to this context's
            // sqlDataTimes.
            buildSolustionStepDataTime(solutionStepItems,context.getSqlDataTimes(), null);
        }

        if (!CollectionUtil.isEmpty(data.getScreen())) {
            bizParams.setHasScreen(true);
        }

        return context;
    }

    /**
     * 处理下钻 上卷后 分页
     */
    public static void setLimitItem(final DataFilterItem limit, final SolutionStepItem stepItem) {
        // Sets the end position from the page size in the limit's default value: endPos = start +
        // size - 1. For start 10 and value "20" this gives 29; with no start and value 20 it gives
        // 19. Doubles and floats are truncated, a string goes through Double.valueOf so "15.7"
        // gives 15, and any other type or an empty value leaves size 0, giving start - 1 or -1.
        // stepItem.getLimit() must be non-null.
        if (limit != null) {
            Integer start = stepItem.getLimit().getStartPos();
            Integer size = 0;
            Object defaultValue = limit.getDefaultValue();
            if (!ObjectUtils.isEmpty(defaultValue)) {
                if (defaultValue instanceof Double) {
                    size = ((Double) defaultValue).intValue();
                } else if (defaultValue instanceof Float) {
                    size = ((Float) defaultValue).intValue();
                } else if (defaultValue instanceof String) {
                    if (StringUtils.hasText((String) limit.getDefaultValue())) {
                        size = Double.valueOf((String) limit.getDefaultValue()).intValue();
                    }
                } else if (defaultValue instanceof Integer) {
                    size = (Integer) defaultValue;
                }
            }
            if (start != null) {
                stepItem.getLimit().setEndPos(start + size - 1);
            } else {
                stepItem.getLimit().setEndPos(size - 1);
            }
        }
    }

    /**
     * 处理下钻 上卷后 排序
     */
    public static void setSortItem(final List<DataFilterItem> sort, final SolutionStepItem stepItem) {
        // For each sort item, a key such as "sort_a,b" is reduced to "a,b" and split on commas;
        // every step sort item whose content is "a" or "b" takes the item's default value as its
        // order. A key without text after "sort_" is used whole.
        if (sort != null) {
            for (DataFilterItem dataFilterItem : sort) {

                String filterKey;
                if (dataFilterItem.getKey().contains("sort_") && dataFilterItem.getKey().split("sort_").length > 1) {
                    filterKey = dataFilterItem.getKey().split("sort_")[1];
                } else {
                    filterKey = dataFilterItem.getKey();
                }

                List<String> keys = (List) CollectionUtils.arrayToList(filterKey.split(","));
                for (SortItem sortItem : stepItem.getSort()) {
                    if (keys.contains(sortItem.getDataObject().getContent())) {
                        sortItem.setOrder(dataFilterItem.getDefaultValue().toString());
                    }
                }
            }
        }
    }

    /**
     * 处理下钻、上卷请求数据集
     */
    public static void dealCube(final DataCenterCube cube, final AnalysisFilterItem filterItem,
                                final List<SolutionStepItem> solutionStepItems, final List<Map<String, Object>> datasetList) {
        // Nothing is changed unless the filter item carries a groupBy entry. The method rewrites
        // the steps in three passes: collect aliases of the current and target level fields,
        // remove columns of the target level, then rename current-level columns and adjust
        // filters, limit and sort.
        DataFilterItem groupBy = filterItem.getGroupBy();
        if (groupBy != null) {
            // 大屏筛选传递筛选字段
            String cubeId = cube.getCubeId();
            // Each dataset map is stamped with the cube id so later queries use the selected cube.
            if (StringUtils.hasText(cubeId) && !CollectionUtils.isEmpty(datasetList)) {
                for (Map<String, Object> dataset : datasetList) {
                    dataset.put("cubeId", cubeId);
                }
            }
            // currentD is the field of the level being left and modifyD the field of the level
            // being switched to.
            String currentD = cube.getCurrentLevel().getField();
            // One random suffix per call names the DateFormat compute added for drill-down;
            // setFilterItem and createFilter rebuild the same name "currentD_-_suffix", so both
            // must use this value.
            String aliasSuffix = UUID.randomUUID().toString();
            List<String> currentDAlias = new ArrayList<>(4);

            String modifyD = cube.getChangeLevel().getField();
            List<String> modifyDAlias = new ArrayList<>(4);

            String currentDateGranularity = cube.getCurrentLevel().getDateGranularity();
            String changeModifyDateGranularity = cube.getChangeLevel().getDateGranularity();
            // When the current granularity is a single character and the target granularity
            // contains "_", only its last segment is kept, for example "x_y" becomes "y".
            if (StringUtils.hasText(currentDateGranularity)
                    && currentDateGranularity.length() == 1
                    && changeModifyDateGranularity.contains("_")) {
                String[] s = changeModifyDateGranularity.split("_");
                changeModifyDateGranularity = s[s.length - 1];
            }
            String modifyDateGranularity = changeModifyDateGranularity;
            // Any target granularity makes this a date switch. For non-date switches the alias
            // lists start with the raw field names, so the passes below can follow aliases derived
            // from them.
            Boolean isDate = !StringUtils.isEmpty(modifyDateGranularity);
            if (!isDate) {
                currentDAlias.add(currentD);
                modifyDAlias.add(modifyD);
            }
            // 设置描述
            String modifyDDesc = cube.getChangeLevel().getFieldName();

            // Holds the last select item renamed in a dataset step; the final fallback hands it to
            // setFilterItem as the drill-down column, and if it stays null that fallback adds no
            // drill filter.
            SelectItem finalFilterItem = null;
            // 过滤条件中计算字段别名
            List<String> filterAlias = new ArrayList<>(4);
            // Set when the last step was already handled inside the dataset select loop, so the
            // final fallback at the end of the third pass is skipped.
            Boolean lastDeal = false;
            for (int i = 0; i < solutionStepItems.size(); i++) {
                SolutionStepItem stepItem = solutionStepItems.get(i);
                Boolean hasTwoF = false;
                // Only steps with more than two select items are checked, and the flag is true
                // when more than one of them counts as a date per judgeDate.
                if (!CollectionUtils.isEmpty(stepItem.getSelect()) && stepItem.getSelect().size() > 2) {
                    hasTwoF = stepItem.getSelect()
                            .stream()
                            .filter(selectItem -> judgeDate(selectItem.getDataObject(), stepItem.getComputeList(), currentDateGranularity, modifyDateGranularity))
                            .count() > 1;
                }
                // For DateFormat computes whose params mention modifyD or one of its aliases, the
                // compute's new field is recorded as a target-level alias if its format equals the
                // target granularity, or as a current-level alias if it equals the current one.
                // The hasModifyD flag carries across params, so the field param must come before
                // the format param.
                if (!CollectionUtils.isEmpty(stepItem.getComputeList()) && hasTwoF) {
                    // 先获取时间字段别名
                    for (String computeKey : stepItem.getComputeList().keySet()) {
                        List<Map<String, Object>> computeMaps = (List<Map<String, Object>>) stepItem.getComputeList().get(computeKey);
                        for (Map<String, Object> computeMap : computeMaps) {
                            // 只处理日期格式化部分
                            if ("DateFormat".equalsIgnoreCase((String) computeMap.get("calFunction")) && computeMap.get("params") != null) {
                                List<Map<String, Object>> params = (List<Map<String, Object>>) computeMap.get("params");
                                Boolean hasModifyD = false;
                                for (Map<String, Object> paramMap : params) {
                                    if (modifyDAlias.contains(paramMap.get("content")) || modifyD.equals(paramMap.get("content"))) {
                                        hasModifyD = true;
                                    }
                                    // 粒度相同
                                    if (hasModifyD && "dateFormat".equalsIgnoreCase((String) paramMap.get("contentType")) && modifyDateGranularity.equals(paramMap.get("content"))) {
                                        modifyDAlias.add((String) computeMap.get("newField"));
                                        break;
                                    } else if (hasModifyD && "dateFormat".equalsIgnoreCase((String) paramMap.get("contentType")) && currentDateGranularity.equals(paramMap.get("content"))) {
                                        currentDAlias.add((String) computeMap.get("newField"));
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }

                // 日期不处理时间维度错位字段
                if (!CollectionUtils.isEmpty(stepItem.getSelect()) && !isDate) {
                    for (SelectItem selectItem : stepItem.getSelect()) {
                        if (selectItem.getDataObject() != null) {
                            if (currentDAlias.contains(selectItem.getDataObject().getContent())) {
                                currentDAlias.add(selectItem.getDataObject().getAlias());
                            }
                            if (modifyDAlias.contains(selectItem.getDataObject().getContent())) {
                                modifyDAlias.add(selectItem.getDataObject().getAlias());
                            }
                        }
                    }
                }
            }

            // 处理二次指标动态时，当前 层级下二次指标的前置字段应取切换层级的字段，通过别名数组 modifyDAlias 在字段内容相同的情况下去除非切换层级的字段
            if (!CollectionUtils.isEmpty(modifyDAlias)) {
                for (int i = 0; i < solutionStepItems.size(); i++) {

                    SolutionStepItem stepItem = solutionStepItems.get(i);
                    modifyDAlias.forEach(md -> {

                        Optional.ofNullable(stepItem.getSelect()).ifPresent(selectList -> selectList.removeIf(selectItem -> md.equals(selectItem.getDataObject().getContent())));

                        Optional.ofNullable(stepItem.getGroupby()).ifPresent(groupbyItems -> groupbyItems.removeIf(groupbyItem -> md.equals(groupbyItem.getContent())));

                        Optional.ofNullable(stepItem.getSort()).ifPresent(sortItems -> sortItems.removeIf(sortItem -> md.equals(sortItem.getDataObject().getContent())));

                        // 该操作为日期维度时才去 去除计算
                        if (isDate && !CollectionUtils.isEmpty(stepItem.getComputeList())) {
                            stepItem.getComputeList().remove(md);
                        }
                    });
                }
            }

            // 找到将最后一个datafram，过滤上卷层级的维度和值，从最后一个dataFrame查询数据
            for (int i = 0; i < solutionStepItems.size(); i++) {
                SolutionStepItem stepItem = solutionStepItems.get(i);
                String source = stepItem.getDatasetObject().getAlias();
                // The limit is applied only to the step whose alias equals the filter item id,
                // ignoring case.
                if (filterItem.getId().equalsIgnoreCase(stepItem.getAlias())) {
                    // 处理分页
                    setLimitItem(filterItem.getLimit(), stepItem);
                }

                // 处理join 情况,可能有两个字段currentD 和 modifyD，有一个字段为维度
                if (!CollectionUtils.isEmpty(stepItem.getJoin())) {
                    for (JoinItem joinItem : stepItem.getJoin()) {
                        for (OnConditionItem conditionItem : joinItem.getOn()) {
                            if (currentD.equals(conditionItem.getLeft().getContent())) {
                                conditionItem.getLeft().setContent(modifyD);
                            }
                            if (currentD.equals(conditionItem.getRight().getContent())) {
                                conditionItem.getRight().setContent(modifyD);
                            }
                        }
                    }
                }

                // 如果为数据集
                if ("dataset".equals(stepItem.getDatasetObject().getDatasetType())) {
                    // groupby 中有 currentId
                    if (stepItem.getGroupby() != null) {
                        for (GroupbyItem groupByItem : stepItem.getGroupby()) {
                            if (currentD.equals(groupByItem.getContent())) {
                                groupByItem.setContent(modifyD);
                                break;
                            }
                        }
                    }

                    // 日期格式化别名
                    List<String> dateAlias = new ArrayList<>(4);
                    // 收集过滤条件中计算字段的别名,避免处理这些计算字段
                    if (stepItem.getFilter() != null && !CollectionUtil.isEmpty(stepItem.getFilter().getChildren())) {
                        stepItem.getFilter().getChildren().forEach(filterPart -> {
                            if (filterPart.getLeft() != null && "calculate".equals(filterPart.getLeft().getContentType())) {
                                filterAlias.add(filterPart.getLeft().getContent());
                            }
                        });
                    }
                    // 处理 计算 层级
                    if (isDate && !CollectionUtils.isEmpty(stepItem.getComputeList())) {
                        // 先获取日期格式化字段别名
                        for (String key : stepItem.getComputeList().keySet()) {
                            if (filterAlias.contains(key)) {
                                continue;
                            }
                            List<Map<String, Object>> computeList = (List<Map<String, Object>>) stepItem.getComputeList().get(key);
                            for (Map<String, Object> computeMap : computeList) {
                                // 只处理日期格式化部分
                                if ("DateFormat".equalsIgnoreCase((String) computeMap.get("calFunction")) && !CollectionUtils.isEmpty((Collection<?>) computeMap.get("params"))) {
                                    List<Map<String, Object>> params = (List<Map<String, Object>>) computeMap.get("params");
                                    Boolean hasCurrentD = false;
                                    for (Map<String, Object> paramMap : params) {
                                        if (currentD.equals(paramMap.get("content"))) {
                                            hasCurrentD = true;
                                        }
                                        if (hasCurrentD && "dateFormat".equalsIgnoreCase((String) paramMap.get("contentType")) && currentDateGranularity.equals(paramMap.get("content"))) {
                                            dateAlias.add((String) computeMap.get("newField"));
                                            paramMap.put("content", modifyDateGranularity);
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // The first select item that is either currentD or a re-formatted date alias
                    // is updated: a raw field is renamed to modifyD, a date alias keeps its name
                    // because its compute already changed, and both get the target level's title
                    // in the title field and in the zh_CN and zh_TW language entries. The loop
                    // stops after that one item.
                    for (SelectItem selectItem : stepItem.getSelect()) {
                        if (currentD.equals(selectItem.getDataObject().getContent()) || dateAlias.contains(selectItem.getDataObject().getContent())) {
                            if (!dateAlias.contains(selectItem.getDataObject().getContent())) {
                                selectItem.getDataObject().setContent(modifyD);
                            }
                            selectItem.getDataObject().setTitle(modifyDDesc);
                            // 处理多语言
                            Map<String, String> titleMap = (Map<String, String>) selectItem.getDataObject().getLanguage().get("title");
                            if (titleMap == null) {
                                titleMap = new HashMap<>();
                            }
                            titleMap.put("zh_CN", modifyDDesc);
                            titleMap.put("zh_TW", modifyDDesc);
                            selectItem.getDataObject().getLanguage().put("title", titleMap);
                            // frontFilter 维护
                            finalFilterItem = selectItem;

                            // 处理 下 卷后不能直接 使用dataframe格式化后的字段，应该使用原来的字段+格式化方式
                            if (CubeDirectionEnum.DOWN.getDirection().equalsIgnoreCase(cube.getDirection())) {

                                // 处理 filter 筛选
                                setFilterItem(filterItem.getFilter(), stepItem, selectItem, CubeDirectionEnum.DOWN.getDirection(), currentD, "", isDate, aliasSuffix, modifyD, modifyDateGranularity);

                                // The compute key matches the left field setFilterItem builds when
                                // lastSec is empty and isDate is true, which is the case in this
                                // call.
                                if (isDate && !CollectionUtils.isEmpty(stepItem.getComputeList())) {
                                    List<Map<String, Object>> currentDComputeList = new ArrayList<>(1);
                                    Map<String, Object> computeMap = new HashMap<>(4);
                                    computeMap.put("valueType", "string");
                                    computeMap.put("calFunction", "DateFormat");
                                    computeMap.put("newField", currentD + "_-_" + aliasSuffix);

                                    List<BaseObject> params = new ArrayList<>(2);
                                    BaseObject param1 = new BaseObject();
                                    param1.setContentType("field");
                                    param1.setContent(currentD);
                                    param1.setSource(source);
                                    param1.setDataType("datetime");
                                    params.add(param1);

                                    BaseObject param2 = new BaseObject();
                                    param2.setContentType("dateFormat");
                                    param2.setContent(currentDateGranularity);
                                    param2.setSource(source);
                                    param2.setDataType("string");
                                    params.add(param2);

                                    computeMap.put("params", params);

                                    currentDComputeList.add(computeMap);
                                    stepItem.getComputeList().put(currentD + "_-_" + aliasSuffix, currentDComputeList);
                                }
                            } else {
                                // Roll-up passes no alias suffix, so setFilterItem removes rather
                                // than adds a filter on the previous level.
                                setFilterItem(filterItem.getFilter(), stepItem, selectItem, CubeDirectionEnum.UP.getDirection(), currentD, "", isDate, "", modifyD, modifyDateGranularity);
                            }

                            // Marks that the last step was handled here so the fallback below does
                            // not apply the filters a second time.
                            if (i == solutionStepItems.size() - 1) {
                                lastDeal = true;
                            }
                            break;
                        }
                    }

                    // Only the first sort entry on currentD is renamed.
                    if (!CollectionUtils.isEmpty(stepItem.getSort())) {
                        for (SortItem sortItem : stepItem.getSort()) {
                            if (currentD.equals(sortItem.getDataObject().getContent())) {
                                sortItem.getDataObject().setContent(modifyD);
                                break;
                            }
                        }
                    }
                } else {
                    // 非数据集步骤
                    for (SelectItem selectItem : stepItem.getSelect()) {
                        if (currentD.equals(selectItem.getDataObject().getContent())) {
                            selectItem.getDataObject().setContent(modifyD);
                            setSelectItem(selectItem, modifyDDesc, currentDAlias);
                            break;
                        } else if (currentDAlias.contains(selectItem.getDataObject().getContent())) {
                            setSelectItem(selectItem, modifyDDesc, currentDAlias);
                            break;
                        }
                    }
                }

                // When the last step was not handled in the dataset branch, the front-end filters
                // and sort are applied to it. The filter column is the second-to-last current
                // alias, the only alias, or currentD: for [currentD, c1, c2] it is c1.
                if (i == solutionStepItems.size() - 1 && !lastDeal) {
                    String lastSec;
                    if (!CollectionUtils.isEmpty(currentDAlias)) {
                        if (currentDAlias.size() >= 2) {
                            lastSec = currentDAlias.get(currentDAlias.size() - 2);
                        } else {
                            lastSec = currentDAlias.get(0);
                        }
                    } else {
                        lastSec = currentD;
                    }

                    setFilterItem(filterItem.getFilter(), stepItem, finalFilterItem, cube.getDirection(), currentD, lastSec, isDate, "", modifyD, modifyDateGranularity);
                    setSortItem(filterItem.getSort(), stepItem);
                }
            }
        }
    }

    /**
     * Decides whether a select item counts as a date column. A null data object or an empty
     * compute list gives false even for datetime; otherwise datetime gives true, decimal false,
     * and other types are true only when their compute entry has a DateFormat whose format param
     * equals the current or target granularity.
     */
    private static boolean judgeDate(final DataObject dataObject, final Map<String, Object> computeList, final String currentDateGranularity, final String modifyDateGranularity) {
        if (dataObject != null && MapUtils.isNotEmpty(computeList)) {
            if ("datetime".equals(dataObject.getDataType())) {
                return true;
            } else if ("decimal".equals(dataObject.getDataType())) {
                return false;
            } else {
                if (computeList.get(dataObject.getContent()) != null) {
                    List<Map<String, Object>> computeMapList = (List<Map<String, Object>>) computeList.get(dataObject.getContent());
                    for (Map<String, Object> computeMap : computeMapList) {
                        // 只处理日期格式化部分
                        if ("DateFormat".equalsIgnoreCase((String) computeMap.get("calFunction")) && computeMap.get("params") != null) {
                            List<Map<String, Object>> params = (List<Map<String, Object>>) computeMap.get("params");
                            for (Map<String, Object> paramMap : params) {
                                // 粒度相同
                                if ("dateFormat".equals(paramMap.get("contentType")) && (currentDateGranularity.equals(paramMap.get("content")) || modifyDateGranularity.equals(paramMap.get("content")))) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Sets the title and the zh_CN and zh_TW title entries on the item's data object. An existing
     * language "title" map is reused and extended; when the language map is null or empty it is
     * replaced by a new map before the title is stored. The data object must be non-null because
     * setTitle is called first.
     */
    private static void setSelectItem(final SelectItem selectItem, final String modifyDDesc, final List<String> currentDAlias) {
        selectItem.getDataObject().setTitle(modifyDDesc);
        Map<String, Object> titleMap = new HashMap<>(2);

        if (selectItem.getDataObject() != null && MapUtils.isNotEmpty(selectItem.getDataObject().getLanguage())) {
            titleMap = (Map<String, Object>) selectItem.getDataObject().getLanguage().get("title");
            if (titleMap == null) {
                titleMap = new HashMap<>(2);
            }
        } else {
            selectItem.getDataObject().setLanguage(new HashMap<>(2));
        }
        titleMap.put("zh_CN", modifyDDesc);
        titleMap.put("zh_TW", modifyDDesc);
        selectItem.getDataObject().getLanguage().put("title", titleMap);
    }

    /**
     * 处理 filter
     *
     */
    public static void setFilterItem(final DataFilter filter, final SolutionStepItem stepItem, final SelectItem currentDItem, final String direction, final String currentD, final String lastSec, final Boolean isDate, final String aliasSuffix, final String modifyD, final String modifyDateGranularity) {
        // Copies front-end filter values into the step's filter parts and then adds or removes the
        // level filter for drill-down or roll-up. With no front-end filter the work goes straight
        // to createFilter.
        if (filter != null) {
            // Records the value already written for a key by an eq or neq part. A later part with
            // the same key is skipped only when that recorded value equals the whole default
            // value, so a single value "a" is written to the first matching part only.
            Map<String, String> calculateValue = new HashMap<>(2);
            if (!CollectionUtils.isEmpty(filter.getChildren())) {
                for (DataFilterItem filterItem : filter.getChildren()) {
                    // For date switches the current-level value from the front end has its grain
                    // suffix removed by buildDateValue before it is used.
                    if (filterItem.getKey().equals(currentD) && (isDate)) {
                        filterItem.setDefaultValue(buildDateValue((String) filterItem.getDefaultValue()));
                    }
                }
            }

            // criteria 可能取不到值，需要从前端参数里面带过来
            if (stepItem.getFilter() == null || CollectionUtils.isEmpty(stepItem.getFilter().getChildren())) {
                if ("dataset".equals(stepItem.getDatasetObject().getDatasetType())) {
                    createFilter(direction, currentDItem, lastSec, currentD, aliasSuffix, isDate, filter, stepItem, modifyD);
                }
                return;
            }
            // For each step filter part the first front-end item whose key matches is used, then
            // the inner loop stops. Keys have any text up to and including "filter_" stripped, so
            // "filter_x" and "a_filter_x" both match "x".
            for (FilterItem.FilterPart filterPart : stepItem.getFilter().getChildren()) {
                String op = filterPart.getOperator();
                String dataType = filterPart.getLeft().getDataType();
                String key = filterPart.getLeft().getContent();
                List<FilterItem.ConditionItemWrap> right = filterPart.getRight();

                for (DataFilterItem filterItem : filter.getChildren()) {

                    String filterKey;
                    if (filterItem.getKey().contains("filter_") && filterItem.getKey().split("filter_").length > 1) {
                        filterKey = filterItem.getKey().split("filter_")[1];
                    } else {
                        filterKey = filterItem.getKey();
                    }

                    if (key.equals(filterKey) && (!calculateValue.containsKey(key) || !calculateValue.get(key).equals(filterItem.getDefaultValue()))) {
                        if (filterItem.getDefaultValue() instanceof String) {
                            // String values for the current level are skipped here, and the search
                            // moves on to the next front-end item; that level is handled by the
                            // drill filter added below.
                            if (key.equals(currentD)) {
                                continue;
                            }

                            List<String> value = new ArrayList<String>((List) CollectionUtils.arrayToList(filterItem.getDefaultValue().toString().split(",")));

                            // For in and nin a comma list replaces the right values in place when
                            // the counts match; otherwise the first right value is cloned through
                            // JSON once per value. With "a,b,c" and one right value the part ends
                            // with three right values.
                            if ("in".equals(op) || "nin".equals(op)) {
                                if (value.size() == right.size()) {
                                    for (int i = 0; i < value.size(); i++) {
                                        right.get(i).getDataObject().setContent(value.get(i));

                                    }
                                    break;
                                }
                                List<FilterItem.ConditionItemWrap> newRight = new ArrayList<>(value.size());
                                FilterItem.ConditionItemWrap itemWrap = right.get(0);
                                for (String v : value) {
                                    FilterItem.ConditionItemWrap tempItemWrap = JsonUtil.getObject(JsonUtil.getJsonString(itemWrap), FilterItem.ConditionItemWrap.class);
                                    tempItemWrap.getDataObject().setContent(v);
                                    newRight.add(tempItemWrap);
                                }
                                filterPart.setRight(newRight);
                                break;
                            } else if ("eq".equals(op)) {
                                if (!value.isEmpty()) {
                                    right.get(0).getDataObject().setContent(value.get(0));
                                    calculateValue.put(key, value.get(0));
                                    if (value.size() > 1) {
                                        value.remove(0);
                                    }
                                }
                                break;
                            } else if ("neq".equals(op)) {
                                // neq writes the first value for number, decimal and datetime
                                // parts, and for string parts also records it; other data types
                                // are left unchanged.
                                if ("number".equals(dataType) || "decimal".equalsIgnoreCase(dataType) || "datetime".equals(dataType)) {
                                    right.get(0).getDataObject().setContent(value.get(0));
                                } else if ("string".equals(dataType)) {
                                    if (!value.isEmpty()) {
                                        right.get(0).getDataObject().setContent(value.get(0));
                                        calculateValue.put(key, value.get(0));
                                        if (value.size() > 1) {
                                            value.remove(0);
                                        }
                                    }
                                }
                                break;
                            } else if ("fm".equals(op) || "gt".equals(op) || "gte".equals(op) || "lt".equals(op) || "lte".equals(op)) {
                                right.get(0).getDataObject().setContent(value.get(0));
                                break;
                            }
                        } else if (filterItem.getDefaultValue() instanceof Map) {
                            ScopeField scopeField = JsonUtil.getObject(JsonUtil.getJsonString(filterItem.getDefaultValue()), ScopeField.class);
                            if ("gt".equals(op) || "gte".equals(op)) {
                                right.get(0).getDataObject().setContent(scopeField.getStart());
                            } else if ("lt".equals(op) || "lte".equals(op)) {
                                right.get(0).getDataObject().setContent(scopeField.getEnd());
                            } else if ("eq".equals(op)) {
                                continue;
                            }
                            break;
                        }
                        break;
                    }
                }
            }

            // 处理多次下钻逻辑，需要增加上一层级的filter
            if (CubeDirectionEnum.DOWN.getDirection().equalsIgnoreCase(direction) && currentDItem != null) {
                FilterItem.FilterPart filterPart = new FilterItem.FilterPart();
                filterPart.setOperator("eq");
                String leftField;
                if (StringUtils.hasText(lastSec)) {
                    leftField = lastSec;
                } else {
                    if (StringUtils.hasText(aliasSuffix) && isDate) {
                        leftField = currentD + "_-_" + aliasSuffix;
                    } else {
                        leftField = currentD;
                    }
                }
                String alias = null;
                String contentType = "field";
                if (isDate) {
                    alias = BusinessConstant.TEXT_DATE_TAG;
                    contentType = "calculate";
                }
                filterPart.setLeft(FilterItem.buildConditionItem(leftField, currentDItem.getDataObject().getSource(),
                        contentType, currentDItem.getDataObject().getDataType(), alias));

                String value = getFilterValue(filter, currentD);
                ConditionItem rightItem = FilterItem.buildConditionItem(value, currentDItem.getDataObject().getSource(), "const",
                        currentDItem.getDataObject().getDataType(), null);

                List<FilterItem.ConditionItemWrap> right = new ArrayList<>(1);
                right.add(new FilterItem.ConditionItemWrap(rightItem, null));
                filterPart.setRight(right);
                if (stepItem.getFilter() == null) {
                    stepItem.setFilter(new FilterItem());
                    stepItem.getFilter().setLogic("and");
                }
                // The part is added only to a non-empty child list; an empty filter here has
                // already returned through createFilter above.
                if (!CollectionUtils.isEmpty(stepItem.getFilter().getChildren())) {
                    stepItem.getFilter().getChildren().add(filterPart);
                }

            } else if (CubeDirectionEnum.UP.getDirection().equalsIgnoreCase(direction) && !CollectionUtils.isEmpty(stepItem.getFilter().getChildren())) {
                // 删掉当次的上卷分析数据(去掉）
                if (!isDate) {
                    int size = stepItem.getFilter().getChildren().size();
                    for (int i = 0; i < size; i++) {

                        FilterItem.FilterPart filterPart = stepItem.getFilter().getChildren().get(i);
                        if (filterPart.getLeft().getContent().equals(currentD) && i == size - 1) {
                            stepItem.getFilter().getChildren().remove(filterPart);
                            break;
                        } else if (filterPart.getLeft().getContent().equals(modifyD) && i == size - 1) {
                            stepItem.getFilter().getChildren().remove(filterPart);
                            break;
                        }
                    }
                } else {
                    int size = stepItem.getFilter().getChildren().size();
                    List<FilterItem.FilterPart> removeChildren = new ArrayList<>(size);
                    for (int i = 0; i < size; i++) {
                        FilterItem.FilterPart filterPart = stepItem.getFilter().getChildren().get(i);
                        if (filterPart.getLeft().getContent().contains(currentD) && "calculate".equals(filterPart.getLeft().getContentType()) && stepItem.getComputeList().get(filterPart.getLeft().getContent()) != null) {

                            List<Map<String, Object>> computeList = (List<Map<String, Object>>) stepItem.getComputeList().get(filterPart.getLeft().getContent());
                            for (Map<String, Object> compute : computeList) {
                                List<Map<String, Object>> params = (List<Map<String, Object>>) compute.get("params");
                                if (!CollectionUtils.isEmpty(params)) {
                                    for (Map<String, Object> param : params) {
                                        if (modifyDateGranularity.equals(param.get("content"))) {
                                            removeChildren.add(filterPart);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (!CollectionUtils.isEmpty(removeChildren)) {
                        stepItem.getFilter().getChildren().removeAll(removeChildren);
                    }
                }
            }
        } else {
            createFilter(direction, currentDItem, lastSec, currentD, aliasSuffix, isDate, filter, stepItem, modifyD);
        }
    }

    /**
     * Same add-or-remove logic as the end of setFilterItem for steps whose filter has no usable
     * parts. Drill-down adds the part when the child list is non-null, even if empty. Roll-up on
     * dates removes only the last part, when it is calculated and its left contains currentD.
     */
    private static void createFilter(final String direction, final SelectItem currentDItem, final String lastSec, final String currentD, final String aliasSuffix, final Boolean isDate, final DataFilter filter, final SolutionStepItem stepItem, final String modifyD) {
        if (CubeDirectionEnum.DOWN.getDirection().equalsIgnoreCase(direction) && currentDItem != null) {
            FilterItem.FilterPart filterPart = new FilterItem.FilterPart();
            filterPart.setOperator("eq");
            String leftField;
            if (StringUtils.hasText(lastSec)) {
                leftField = lastSec;
            } else {
                if (StringUtils.hasText(aliasSuffix) && isDate) {
                    leftField = currentD + "_-_" + aliasSuffix;
                } else {
                    leftField = currentD;
                }
            }
            String alias = null;
            String contentType = "field";
            if (isDate) {
                alias = BusinessConstant.TEXT_DATE_TAG;
                contentType = "calculate";
            }
            filterPart.setLeft(FilterItem.buildConditionItem(leftField, currentDItem.getDataObject().getSource(),
                    contentType, currentDItem.getDataObject().getDataType(), alias));

            String value = getFilterValue(filter, currentD);
            ConditionItem rightItem = FilterItem.buildConditionItem(value, currentDItem.getDataObject().getSource(), "const",
                    currentDItem.getDataObject().getDataType(), null);

            List<FilterItem.ConditionItemWrap> right = new ArrayList<>(1);
            right.add(new FilterItem.ConditionItemWrap(rightItem, null));
            filterPart.setRight(right);
            if (stepItem.getFilter() == null) {
                stepItem.setFilter(new FilterItem());
                stepItem.getFilter().setLogic("and");
            }
            if (stepItem.getFilter().getChildren() != null) {
                stepItem.getFilter().getChildren().add(filterPart);
            }

        } else if (CubeDirectionEnum.UP.getDirection().equalsIgnoreCase(direction) && stepItem.getFilter() != null && !CollectionUtils.isEmpty(stepItem.getFilter().getChildren())) {
            // 删掉当次的上卷分析数据(去掉）
            if (isDate) {
                int size = stepItem.getFilter().getChildren().size();
                for (int i = 0; i < size; i++) {
                    FilterItem.FilterPart filterPart = stepItem.getFilter().getChildren().get(i);
                    if (filterPart.getLeft().getContent().contains(currentD) && "calculate".equals(filterPart.getLeft().getContentType()) && i == size - 1) {
                        stepItem.getFilter().getChildren().remove(filterPart);
                        break;
                    }
                }
            } else {
                int size = stepItem.getFilter().getChildren().size();
                for (int i = 0; i < size; i++) {
                    FilterItem.FilterPart filterPart = stepItem.getFilter().getChildren().get(i);
                    if (filterPart.getLeft().getContent().equals(currentD) && i == size - 1) {
                        stepItem.getFilter().getChildren().remove(filterPart);
                        break;
                    } else if (filterPart.getLeft().getContent().equals(modifyD) && i == size - 1) {
                        stepItem.getFilter().getChildren().remove(filterPart);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Cuts the value at the first grain description found, checking year, quarter, month, week and
     * day in that order, and keeps the text before it. A value with none of them is returned
     * unchanged, and null returns null.
     */
    private static String buildDateValue(final String defaultValue) {
        String value = defaultValue;
        if (value == null) {
            return null;
        }
        if (value.contains(TimeGrain.YEAR.getDesp())) {
            value = value.split(TimeGrain.YEAR.getDesp())[0];
        } else if (value.contains(TimeGrain.QUARTER.getDesp())) {
            value = value.split(TimeGrain.QUARTER.getDesp())[0];
        } else if (value.contains(TimeGrain.MONTH.getDesp())) {
            value = value.split(TimeGrain.MONTH.getDesp())[0];
        } else if (value.contains(TimeGrain.WEEK.getDesp())) {
            value = value.split(TimeGrain.WEEK.getDesp())[0];
        } else if (value.contains(TimeGrain.DAY.getDesp())) {
            value = value.split(TimeGrain.DAY.getDesp())[0];
        }
        return value;
    }

    /**
     * Returns the default value of the first front-end item whose key matches, cast to String.
     * Unlike setFilterItem, a key that starts with "filter_" is compared whole, so "filter_x" does
     * not match "x" here while "a_filter_x" does.
     */
    private static String getFilterValue(final DataFilter filter, final String key) {
        for (DataFilterItem filterItem : filter.getChildren()) {
            if (StringUtils.hasText(filterItem.getKey())) {
                String finalKey;
                if (filterItem.getKey().contains("filter_") && filterItem.getKey().indexOf("filter_") != 0) {
                    finalKey = filterItem.getKey().split("filter_")[1];
                } else {
                    finalKey = filterItem.getKey();
                }
                if (finalKey.equals(key)) {
                    return (String) filterItem.getDefaultValue();
                }
            }
        }
        return null;
    }

    /**
     * Finds the datetime field with the widest range across the steps. For each step with and/or
     * logic and at least two filter parts, lower bounds (gt, gte) are put before "#" and upper
     * bounds (lt, lte) after it, so bounds S and E on the same field become "S#E" in either order.
     */
    public Map<String, Object> buildDimensionInterval(final List<SolutionStepItem> solutionStepItems) {
        // 找出时间范围中最长的那个字段
        List<Map<String, String>> allTimes = new ArrayList<>(4);
        String field = "";
        for (SolutionStepItem item : solutionStepItems) {
            FilterItem filter = item.getFilter();
            if (!ObjectUtils.isEmpty(filter) && ("and".equals(filter.getLogic()) || "or".equals(filter.getLogic()))) {
                Map<String, String> itemTime = new HashMap<>(1);
                List<FilterItem.FilterPart> children = filter.getChildren();
                if (!CollectionUtils.isEmpty(children) && children.size() > 1) {
                    for (FilterItem.FilterPart part : children) {
                        if ("datetime".equals(part.getLeft().getDataType())) {
                            String key = part.getLeft().getContent();
                            if ("gt".equals(part.getOperator()) || "gte".equals(part.getOperator())) {
                                String value = getDateTimeRightValue(part.getRight());
                                if (!itemTime.containsKey(key)) {
                                    itemTime.put(key, value);
                                } else {
                                    itemTime.put(key, value + "#" + itemTime.get(key));
                                }
                            } else if ("lt".equals(part.getOperator()) || "lte".equals(part.getOperator())) {
                                String value = getDateTimeRightValue(part.getRight());
                                if (!itemTime.containsKey(key)) {
                                    itemTime.put(key, value);
                                } else {
                                    itemTime.put(key, itemTime.get(key) + "#" + value);
                                }
                            }
                        }
                    }
                }
                if (!CollectionUtils.isEmpty(itemTime)) {
                    allTimes.add(itemTime);
                }
            }
        }
        // Only fields holding both bounds are compared. The longest period from
        // DateTimeUtil.getDatePeriod wins, and equal periods are settled by
        // DateTimeUtil.compareTime on the end values. If no field has both bounds, null range and
        // empty field are passed on; with no time filters at all the method returns null.
        if (!CollectionUtils.isEmpty(allTimes)) {
            String longTimeScope = null;
            for (Map<String, String> timeMap : allTimes) {
                for (String key : timeMap.keySet()) {
                    String time = timeMap.get(key);
                    if (time.contains("#")) {
                        if (StringUtils.hasText(longTimeScope)) {
                            String[] times = time.split("#");
                            String[] longTimes = longTimeScope.split("#");
                            long p1 = DateTimeUtil.getDatePeriod(times[0], times[1]);
                            long p2 = DateTimeUtil.getDatePeriod(longTimes[0], longTimes[1]);
                            if (p1 > p2) {
                                field = key;
                                longTimeScope = time;
                            } else if (p1 == p2 && !DateTimeUtil.compareTime(times[1], longTimes[1])) {
                                field = key;
                                longTimeScope = time;
                            }
                        } else {
                            field = key;
                            longTimeScope = time;
                        }
                    }
                }
            }
            return BizParams.buildDimensionInterval(longTimeScope, field);
        }
        return null;
    }

    /**
     * 获取第一个右值条件的内容
     *
     */
    private String getDateTimeRightValue(final List<FilterItem.ConditionItemWrap> right) {
        // A missing right value yields null, which becomes the text "null" when concatenated into
        // a range.
        if (!CollectionUtils.isEmpty(right) && right.get(0).getDataObject() != null) {
            return right.get(0).getDataObject().getContent();
        }
        return null;
    }

    /**
     * 收集或回填sql中的时间筛选范围
     *
     * @param dateTimes 查询得到的时间值，为空时收集sql中的时间筛选字段
     */
    public static void buildSolustionStepDataTime(final List<SolutionStepItem> solutionStepItems, final List<String> sqlDataTimes, final Map<String, String> dateTimes) {
        // An empty or null dateTimes map means collection mode: time values are tagged with
        // aliases and added to sqlDataTimes. A non-empty map means fill mode: the tagged values
        // are replaced with the queried times. Collection must run first so fill mode finds the
        // alias text.
        if (CollectionUtils.isEmpty(solutionStepItems)) {
            return;
        }
        Boolean flag = CollectionUtils.isEmpty(dateTimes);
        for (SolutionStepItem item : solutionStepItems) {
            if (item.getFilter() != null && !CollectionUtils.isEmpty(item.getFilter().getChildren())) {
                for (FilterItem.FilterPart filterPart : item.getFilter().getChildren()) {
                    setSqlDataTimes(filterPart, item.getComputeList(), sqlDataTimes, dateTimes, flag);
                }
            }
        }
    }

    /**
     * A part qualifies when its left is datetime or a DateFormat calculation and it has no alias,
     * which excludes the tagged drill filters.
     */
    private static void setSqlDataTimes(final FilterItem.FilterPart filterPart, final Map<String, Object> computeList, final List<String> sqlDataTimes, final Map<String, String> dateTimes, final Boolean flag) {
        if (filterPart.getLeft() != null && ("datetime".equals(filterPart.getLeft().getDataType()) || isCaculateTime(filterPart, computeList)) &&
                StringUtils.isEmpty(filterPart.getLeft().getAlias())) {
            // 首次获取到的时候，需要过滤出来相应的字段
            if (flag) {
                for (int i = 0; i < filterPart.getRight().size(); i++) {
                    String sqlItem = buildSqlAlias(filterPart.getRight().get(i).getDataObject());
                    if (StringUtils.hasText(sqlItem)) {
                        sqlDataTimes.add(sqlItem);
                    }
                }
            } else {
                // 从返回结果集落到本地，后续执行需要给sql处理
                for (int i = 0; i < filterPart.getRight().size(); i++) {
                    // The lookup key is the text from "index" up to the last character, so "expr
                    // AS  index_ab," gives "index_ab". Every key collected earlier must be in
                    // dateTimes: a missing key yields null and the toString call fails.
                    // java.sql.Date values are formatted by DateTimeUtil; others use toString.
                    String oldContent = filterPart.getRight().get(i).getDataObject().getContent();
                    Object o = dateTimes.get(oldContent.substring(oldContent.indexOf("index"), oldContent.length() - 1));
                    String content;
                    if (o instanceof Date) {
                        content = DateTimeUtil.convertDateToString((Date) o, null);
                    } else {
                        content = o.toString();
                    }
                    filterPart.getRight().get(i).getDataObject().setContent(fillPrecision(content, filterPart.getOperator()));
                }
            }
        }
    }

    /**
     * Widens a bare date to a full time so day bounds behave as whole days: gt and lte get the
     * end-of-day time, so "> D 23:59:59" skips day D and "<= D 23:59:59" includes it; gte and lt
     * get the start-of-day time. Other operators return the content unchanged.
     */
    private static String fillPrecision(final String content, final String operator) {
        if ("gt".equals(operator) || "lte".equals(operator)) {
            return DateTimeUtil.fillPrecision(content, "23:59:59");
        } else if ("gte".equals(operator) || "lt".equals(operator)) {
            return DateTimeUtil.fillPrecision(content, "00:00:00");
        }
        return content;
    }

    /**
     * Only the first compute part of the field is checked, and its function name must be exactly
     * "DateFormat", case-sensitive unlike the case-insensitive checks in dealCube.
     */
    private static boolean isCaculateTime(final FilterItem.FilterPart filterPart, final Map<String, Object> computeList) {
        if (CollectionUtils.isEmpty(computeList)) {
            return false;
        }
        if ("calculate".equals(filterPart.getLeft().getContentType())) {
            List<ComputeListItem.ComputeListPart> part = JsonUtil.listMapToListT((List<Map<String, Object>>) computeList.get(filterPart.getLeft().getContent()), ComputeListItem.ComputeListPart.class);
            if (!CollectionUtils.isEmpty(part)) {
                return "DateFormat".equals(part.get(0).getCalFunction());
            }
        }
        return false;
    }

    /**
     * Empty content is left as is and yields the empty string, which the caller does not collect.
     * Otherwise the content itself is overwritten with the aliased fragment, so the step's SQL and
     * sqlDataTimes carry the same text.
     */
    private static String buildSqlAlias(final ConditionItem dataObject) {
        if (!StringUtils.hasText(dataObject.getContent())) {
            return "";
        }
        StringBuilder newContent = new StringBuilder();
        newContent.append(dataObject.getContent())
                .append(" AS  index_").append(StringUtil.getUUID()).append(",");
        dataObject.setContent(newContent.toString());
        return newContent.toString();
    }

    /**
     * 给维度增加区间
     */
    private static void fillDimesionInterval(final BizParams bizParams, final AdeRequest data) {
        // Takes the recast block list for the scene code, its first block named "filter", and that
        // block's condition items. Right values of time-typed items are sorted as strings and the
        // first two are joined by "#": rights "B", "A", "C" give "A#B". The field name comes from
        // the first time-typed item in list order, not sorted order. The result is {"data":
        // [{"filed": name, "interval": range}]}. Any exception is logged and leaves
        // dimensionInterval unset.
        try {
            Optional.ofNullable((List<Map<String, Object>>) data.getRecast().get(data.getSceneCode()))
                    .map(e -> e.stream()
                            .filter(one -> "filter".equals(one.get("name")))
                            .findFirst()
                            .orElse(new HashMap<>(2)))
                    .map(block -> block.get("condition"))
                    .map(condition -> (List<Map<String, Object>>) ((Map<String, Object>) condition).get("items"))
                    .ifPresent(items -> {
                        String intervalTime = items.stream()
                                .filter(item -> RecastConstant.TIME_TYPE_LIST.contains(item.get("left_value_type")))
                                .sorted(Comparator.comparing(item -> (String) item.get("right")))
                                .map(item -> (String) item.get("right"))
                                .limit(2L)
                                .collect(Collectors.joining("#"));
                        if (StringUtils.isEmpty(intervalTime)) {
                            return;
                        }
                        // The field name is taken from the first time-typed item of the list.
                        String filedName = (String) items.stream()
                                .filter(item -> RecastConstant.TIME_TYPE_LIST.contains(item.get("left_value_type")))
                                .findFirst()
                                .get()
                                .get("left");
                        Map<String, String> dataValueMap = new HashMap<>(2);
                        dataValueMap.put("filed", filedName);
                        dataValueMap.put("interval", intervalTime);
                        Map<String, Object> filedValue = new HashMap<>(1);
                        filedValue.put("data", Arrays.asList(dataValueMap));
                        bizParams.setDimensionInterval(filedValue);
                    });
        } catch (Exception e) {
            LOGGER.error("校验用户访问权限失败，失败原因：{}", e.getMessage());
        }
    }

    /**
     * 构造参数 参数结构为 actionId相关参数
     *
     * @param context 初始数据
     * @param data    请求参数
     */
    public static void buildSysParam(final Context context, final AdeRequest data, final ReportScene reportScene, final KMMetricData kmMetricData) {
        // An existing non-empty sysParam map is extended; otherwise a new one is started. A null
        // action id leaves the map without entries. Comma-separated ids each get their own
        // parameter map, and a repeated id overwrites the earlier one.
        Map<String, List<PullingParam>> pullingActionParams = data.getActionParamDefine();
        Map<String, Object> sysParam = context.getSysParam();
        if (CollectionUtils.isEmpty(sysParam)) {
            sysParam = new HashMap<>(3);
        }
        if (data.getActionId() != null) {
            String[] actionId = data.getActionId().split(",");
            for (int i = 0; i < actionId.length; i++) {
                Map<String, Object> actionSysParam = new HashMap<>(3);
                // 封装由报表场景传来的数据源参数
                if (Objects.nonNull(reportScene) && StringUtils.hasLength(reportScene.getDataSource())) {
                    actionSysParam.put("dataSource", reportScene.getDataSource());
                }
                // Metric data's data source is written after the report scene's, so it wins when
                // both are present.
                if (Objects.nonNull(kmMetricData) && StringUtils.hasLength(kmMetricData.getDataSource())) {
                    actionSysParam.put("dataSource", kmMetricData.getDataSource());
                }
                if (DebugMode.METRIC.getMode().equalsIgnoreCase(data.getDebugMode())) {
                    actionSysParam.put("debug", true);
                } else {
                    actionSysParam.put("debug", false);
                }
                // 有配置参数，则只传配置参数
                if (!CollectionUtils.isEmpty(pullingActionParams) && pullingActionParams.keySet().contains(actionId[i])) {
                    List<PullingParam> pullingParams = pullingActionParams.get(actionId[i]);
                    for (PullingParam param : pullingParams) {
                        if (StringUtils.hasText(param.getValue())) {
                            actionSysParam.put(param.getPullingParamName(), param.getValue());
                        } else if (!CollectionUtils.isEmpty(param.getRule())) {
                            for (PullingParamRule rule : param.getRule()) {
                                String src = rule.getSrc();
                                Map<String, Object> dataMap = JsonUtil.json2Map(JsonUtil.getJsonString(data));
                                if (PullingParamMethodEnum.MONTH_FIRST_DAY.getMethod().equals(rule.getMethod())) {
                                    actionSysParam.put(param.getPullingParamName(), PullingParamRule.buildFirstDayOfMonth((String) dataMap.get(src)));
                                } else if (PullingParamMethodEnum.MONTH_LAST_DAY.getMethod().equals(rule.getMethod())) {
                                    actionSysParam.put(param.getPullingParamName(), PullingParamRule.buildLastDayOfMonth((String) dataMap.get(src)));
                                }
                            }
                        }
                    }
                } else {
                    // 默认参数
                    actionSysParam.putAll(buildDefaultSysParam(context, data));
                }
                sysParam.put(actionId[i], actionSysParam);
            }
        }
        context.setSysParam(sysParam);
    }

    /**
     * 构造参数 参数结构为 actionId相关参数
     *
     * @param recast 工作流使用的筛选条件
     * @param param  报表场景传参
     * @return 参数、筛选条件及数据描述
     */
    public static Map<String, Object> buildParam(final Object recast, Map<String, Object> param,
                                                 final ActionParams findActionParam, final Object defaultRecasts, final BizParams bizParams,
                                                 final List<Map<String, Object>> eocMaps) {
        // Returns a map with "param", "recast" and "dataDescription". The description lists data
        // items with name and type, and dimensions taken from bizParams with blank names dropped.
        Map<String, Object> dataDescription = new HashMap<>(2);
        List<String> dimension = bizParams.getAllDimension();
        List<Map<String, String>> dataItems = new ArrayList<>(2);
        List<String> dataDimension = new ArrayList<>(2);
        if (!CollectionUtils.isEmpty(dimension)) {
            LOGGER.error("维度为：{}", JsonUtil.getJsonString(dimension));
            dimension = dimension.stream().filter(e -> !StringUtil.isBlank(e)).collect(Collectors.toList());
            dataDimension.addAll(dimension);
        }
        dataDescription.put("dataItems", dataItems);
        dataDescription.put("dimensions", dataDimension);
        Map<String, Object> recastAndPullingParam = new HashMap<>(2);
        if (CollectionUtils.isEmpty(param)) {
            param = new HashMap<>(2);
        }
        List<JSONObject> defaultObjectList = null;
        if (!ObjectUtils.isEmpty(defaultRecasts)) {
            defaultObjectList = JsonUtil.getList(JsonUtil.getJsonString(defaultRecasts), JSONObject.class);
        }
        Map<String, Object> recastParam = new HashMap<>(4);

        List<JSONObject> jsonObjectList = JsonUtil.getList(JsonUtil.getJsonString(recast), JSONObject.class);
        // With no recast, the caller's param (or a new empty map) and the default recast list are
        // returned unchanged.
        if (CollectionUtils.isEmpty(jsonObjectList)) {
            recastAndPullingParam.put("param", param);
            recastAndPullingParam.put("recast", defaultObjectList);
            recastAndPullingParam.put("dataDescription", dataDescription);
            return recastAndPullingParam;
        }
        JSONObject filterObject = new JSONObject();
        String sortType = "";
        String startPos = "";
        String endPos = "";
        List<String> outPutParam = ActionParams.buildOutputNames(findActionParam.getOutput());
        List<String> inPutParam = ActionParams.buildOutputNames(findActionParam.getInput());
        for (JSONObject jsonObject : jsonObjectList) {
            // 获取过滤条件
            if ("filter".equals(jsonObject.getString("name"))) {
                JSONObject condition = jsonObject.getJSONObject("condition");
                if (condition != null) {
                    JSONArray items = condition.getJSONArray("items");
                    JSONArray newItems = new JSONArray();
                    if (!CollectionUtils.isEmpty(items)) {
                        for (int i = 0; i < items.size(); i++) {
                            JSONObject item = (JSONObject) items.get(i);
                            // Filter items need a non-blank left and a non-null right. Only items
                            // whose left is an output name stay in the recast filter; the others
                            // are still read into recastParam.
                            if (!StringUtil.isBlank(item.getString("left")) && item.get("right") != null) {
                                if (outPutParam.contains(item.getString("left"))) {
                                    newItems.add(item);
                                }
                                // A second item on the same field joins date bounds: if d was
                                // first set to E and a gte item with S follows, d becomes "S#E";
                                // lte and lt append instead.
                                if (recastParam.keySet().contains(item.getString("left"))) {
                                    String value = String.valueOf(recastParam.get(item.getString("left")));
                                    // 日期类型拼接时间区间
                                    if ("date".equals(item.getString("right_value_type")) || "datetime".equals(item.getString("right_value_type"))) {
                                        if ("gte".equals(item.getString("op"))) {
                                            Map<String, String> dataItem = new HashMap<>(2);
                                            dataItem.put("name", item.getString("left"));
                                            dataItem.put("type", item.getString("right_value_type"));
                                            dataItems.add(dataItem);
                                            value = item.get("right") + "#" + value;
                                        } else if ("gt".equals(item.getString("op"))) {
                                            value = item.get("right") + "#" + value;
                                        } else if ("lte".equals(item.getString("op"))) {
                                            value = value + "#" + item.get("right");
                                        } else if ("lt".equals(item.getString("op"))) {
                                            value = value + "#" + item.get("right");
                                        }
                                    }
                                    recastParam.put(item.getString("left"), value);
                                } else if (!inPutParam.contains(item.getString("right")) || !(outPutParam.contains(item.getString("right"))
                                        && "column".equals(item.getString("type")))) {
                                    Map<String, String> dataItem = new HashMap<>(2);
                                    dataItem.put("name", item.getString("left"));
                                    dataItem.put("type", item.getString("right_value_type"));
                                    dataItems.add(dataItem);
                                    if (!"datetime".equals(item.getString("right_value_type"))) {
                                        dataDimension.add(item.getString("left"));
                                    }
                                    recastParam.put(item.getString("left"), item.get("right"));
                                }
                            }
                        }
                    }
                    condition.put("items", newItems);
                }
                filterObject = jsonObject;
            } else if ("sort".equals(jsonObject.getString("name"))) {
                JSONObject condition = jsonObject.getJSONObject("condition");
                if (condition.get("statistics") != null && !CollectionUtils.isEmpty(condition.getJSONArray("statistics"))) {
                    JSONArray statistics = condition.getJSONArray("statistics");
                    for (Object object : statistics) {
                        if (!ObjectUtils.isEmpty(object)) {
                            JSONObject statistic = (JSONObject) object;
                            if (StringUtils.hasLength(statistic.getString("type"))) {
                                sortType = statistic.getString("type");
                            }
                        }
                    }
                }
            } else if ("limit".equals(jsonObject.getString("name"))) {
                JSONObject condition = jsonObject.getJSONObject("condition");
                if (condition.get("statistics") != null && !CollectionUtils.isEmpty(condition.getJSONArray("statistics"))) {
                    JSONObject statistic = condition.getJSONArray("statistics").getJSONObject(0);
                    if (!ObjectUtils.isEmpty(statistic.get("startPos"))) {
                        startPos = (String) statistic.get("startPos");
                    }
                    if (!ObjectUtils.isEmpty(statistic.get("endPos"))) {
                        endPos = (String) statistic.get("endPos");
                    }
                }
            }
        }
        // 通过响应的input和recastparam 获取各key值
        if (!CollectionUtils.isEmpty(recastParam)) {
            List<BaseParam> inputParam = findActionParam.getInput();
            for (BaseParam baseParam : inputParam) {
                if (recastParam.keySet().contains(baseParam.getName())) {
                    param.put(baseParam.getName(), recastParam.get(baseParam.getName()));
                }
            }
        }

        // The rebuilt recast keeps the recast's own filter first and then the default blocks in
        // their order; the recast's sort and limit values only overwrite fields of the default
        // blocks.
        List<JSONObject> newJsonObjectList = new ArrayList<>(jsonObjectList.size());
        if (!CollectionUtils.isEmpty(filterObject)) {
            newJsonObjectList.add(filterObject);
        }

        if (!CollectionUtils.isEmpty(defaultObjectList)) {
            for (JSONObject defaultObject : defaultObjectList) {
                // 过滤measure，如果dimension不为空需要重装fields
                if ("measure".equals(defaultObject.getString("name"))) {
                    JSONObject condition = defaultObject.getJSONObject("condition");
                    if (!CollectionUtils.isEmpty(dimension)) {
                        JSONArray newDimension = condition.getJSONArray("fields");
                        if (CollectionUtils.isEmpty(newDimension)) {
                            condition.put("fields", bizParams.getDimension());
                        } else {
                            for (Object field : newDimension) {
                                if (field instanceof String && !dataDimension.contains(field)) {
                                    dataDimension.add((String) field);
                                }
                            }
                            for (String d : dimension) {
                                if (!newDimension.contains(d)) {
                                    newDimension.add(d);
                                }
                            }
                            condition.put("fields", newDimension);
                        }
                    } else {
                        JSONArray newDimension = condition.getJSONArray("fields");
                        if (!CollectionUtils.isEmpty(newDimension)) {
                            condition.put("fields", newDimension);
                            for (Object field : newDimension) {
                                if (field instanceof String && !dataDimension.contains(field)) {
                                    dataDimension.add((String) field);
                                }
                            }
                        }
                    }

                } else if ("distinct".equals(defaultObject.getString("name"))) {
                    List<String> fields = (List<String>) defaultObject.get("fields");
                    for (String field : fields) {
                        if (!dataDimension.contains(field)) {
                            dataDimension.add(field);
                        }
                    }
                } else if ("sort".equals(defaultObject.getString("name")) && StringUtils.hasLength(sortType)) {
                    JSONObject condition = defaultObject.getJSONObject("condition");
                    if (condition.get("statistics") != null && !CollectionUtils.isEmpty(condition.getJSONArray("statistics"))) {
                        JSONArray newStatistics = new JSONArray();
                        for (Object object : condition.getJSONArray("statistics")) {
                            if (!ObjectUtils.isEmpty(object)) {
                                JSONObject statistic = (JSONObject) object;
                                statistic.put("type", sortType);
                                newStatistics.add(statistic);
                            }
                        }
                        condition.put("statistics", newStatistics);
                    }
                } else if ("limit".equals(defaultObject.getString("name")) && StringUtils.hasLength(endPos)) {
                    JSONObject condition = defaultObject.getJSONObject("condition");
                    if (condition.get("statistics") != null && !CollectionUtils.isEmpty(condition.getJSONArray("statistics"))) {
                        JSONObject statistic = condition.getJSONArray("statistics").getJSONObject(0);
                        if (StringUtils.hasLength(startPos)) {
                            statistic.put("startPos", startPos);
                        }
                        statistic.put("endPos", endPos);
                    }
                } else if ("filter".equals(defaultObject.getString("name"))) {
                    // 追加条件
                    if (defaultObject.getJSONObject("condition") != null && !CollectionUtils.isEmpty(defaultObject.getJSONObject("condition").getJSONArray("items"))) {
                        Boolean hasFilter = false;
                        for (JSONObject newObject : newJsonObjectList) {
                            if (!"filter".equals(newObject.getString("name"))) {
                                continue;
                            }
                            JSONObject condition = newObject.getJSONObject("condition");
                            JSONArray items = condition.getJSONArray("items");
                            items.add(defaultObject.getJSONObject("condition"));
                            hasFilter = true;
                            break;
                        }
                        if (!hasFilter) {
                            newJsonObjectList.add(defaultObject);
                        }
                    }
                    continue;
                } else if ("choose".equals(defaultObject.getString("name")) && !CollectionUtils.isEmpty(bizParams.getDimension())) {
                    Optional.ofNullable((List) defaultObject.computeIfAbsent("fields", e -> new ArrayList<>(4)))
                            .ifPresent(ls -> ls.addAll(0, bizParams.getDimension()));
                }
                newJsonObjectList.add(defaultObject);
            }
        }

        recastAndPullingParam.put("param", recastParam);
        recastAndPullingParam.put("recast", newJsonObjectList);
        recastAndPullingParam.put("dataDescription", dataDescription);
        return recastAndPullingParam;
    }

    /**
     * Returns loginUserName and userId from the first user of the first who entry when that entry
     * has type "user" and a list value; otherwise an empty map.
     */
    public static Map<String, Object> buildDefaultSysParam(final Context context, final AdeRequest data) {
        Map<String, Object> sysParam = new HashMap<>(1);
        if (data.getScene() != null && !CollectionUtil.isEmpty(data.getScene().getWho())) {
            BaseEntity who = data.getScene().getWho().get(0);
            if ("user".equals(who.getType()) && who.getValue() instanceof List) {
                Map<String, Object> user = ((List<Map<String, Object>>) who.getValue()).get(0);
                sysParam.put("loginUserName", user.get("name"));
                sysParam.put("userId", user.get("id"));
                return sysParam;
            }
        }
        return sysParam;
    }

    /**
     * A non-empty metricList wins over actionMetricList; only the first actionMetricList entry is
     * read, and a null inner list gives null rather than an empty list.
     */
    public static List<String> achieveMetricIds(final AdeRequest request) {
        if (!CollectionUtils.isEmpty(request.getMetricList())) {
            return Optional.ofNullable(request.getMetricList())
                    .map(ls -> ls.stream()
                            .map(e -> (String) e.get("metricId"))
                            .collect(Collectors.toList()))
                    .orElse(null);
        } else if (!CollectionUtils.isEmpty(request.getActionMetricList())) {
            return Optional.ofNullable(request.getActionMetricList().get(0).getMetricList())
                    .map(ls -> ls.stream()
                            .map(e -> e.getMetricId())
                            .collect(Collectors.toList()))
                    .orElse(null);
        } else {
            return Collections.EMPTY_LIST;
        }
    }


    /**
     * Same order of sources as achieveMetricIds, using dataset lists and datasetId.
     */
    public static List<String> achieveDataSetIds(final AdeRequest request) {
        if (!CollectionUtils.isEmpty(request.getDatasetList())) {
            return Optional.ofNullable(request.getDatasetList())
                    .map(ls -> ls.stream()
                            .map(e -> (String) e.get("datasetId"))
                            .collect(Collectors.toList()))
                    .orElse(null);
        } else if (!CollectionUtils.isEmpty(request.getActionDatasetList())) {
            return Optional.ofNullable(request.getActionDatasetList().get(0).getDatasetList())
                    .map(ls -> ls.stream()
                            .map(e -> e.getDatasetId())
                            .collect(Collectors.toList()))
                    .orElse(null);
        } else {
            return Collections.EMPTY_LIST;
        }
    }


    /**
     * DataAction超级管理员处理
     *
     * @param request
     *
     */
    public Boolean dealSuperAdmin(AdeRequest request, IamService iamService) {
        // Asks the IAM service for the user's roles; an AtomicBoolean holds the flag because the
        // lambda can only capture effectively final variables. Any role with id "superadmin" makes
        // the result true.
        List<DrarenorIamUserRole> roleListByUser = iamService.getRoleListByUser(request.getTenantId(), request.getLocale(), request.getUserToken(), request.getUserId());
        final AtomicBoolean isAdmin = new AtomicBoolean(false);
        if (CollectionUtil.isNotEmpty(roleListByUser)) {
            roleListByUser.forEach(
                    e -> {
                        if ("superadmin".equals(e.getId())) {
                            isAdmin.set(true);
                        }
                    }
            );
        }
        return isAdmin.get();
    }

    public Boolean isDataSetV1() {
        // Requires bizParams to be set; true only for dataset requests whose product version is
        // exactly "V1".
        return isDataSet() && "V1".equals(this.getBizParams().getProductVersion());
    }

    /**
     * 处理dataframe需要保存的数据，根据摘要数据放到bizParams
     * 摘要数据进行语义解析，返回给pullData
     *
     * @param newPullData     responseMessage需要放置的对象
     * @param bizParams       摘要数据及参数对象
     * @param stepAnalysis    语义解析结构集
     */
    public  void dealData(PullData newPullData, BizParams bizParams, List<GroupAnalysis> stepAnalysis){
        //构建摘要数据
        String exceedSummarize = buildExceedSummarize(newPullData, stepAnalysis);
        //判断是否关闭了token截断
        if (bizParams.getEnableTokenTruncation() != null && !bizParams.getEnableTokenTruncation()){
            newPullData.setSummarizeData(exceedSummarize);
        } else {
            Boolean exceedSummarizeSize = TokenUtils.getTokenSize(exceedSummarize) > EXCEED_SUMMARIZE_SIZE;
            bizParams.setExceedSummarizeSize(exceedSummarizeSize);
            if (!exceedSummarizeSize) {
                newPullData.setSummarizeData(exceedSummarize);
            } else {
                bizParams.setDataIntercepted(true);
                newPullData.setSummarizeData("");
            }
        }
    }
    /**
     * Reads metadata → response → data; if any level is missing or empty the summary is the empty
     * string. The pulled data is copied through JSON, its keys are renamed to field descriptions,
     * and when analysis items exist their names and values are joined into one string under the
     * SEMANTIC key.
     */
    private String buildExceedSummarize(PullData newPullData, List<GroupAnalysis> stepAnalysis) {
        String exceedSummarize = "";
        if (newPullData.getMetadata() == null) {
            return exceedSummarize;
        }
        Map<String, Object> responseMetadata = (Map<String, Object>) JsonUtil.json2Map(JsonUtil.getJsonString(newPullData.getMetadata())).get("response");
        if (MapUtils.isEmpty(responseMetadata)) {
            return exceedSummarize;
        }
        Map<String, Object> responseRoot = (Map<String, Object>) responseMetadata.get("data");
        if (MapUtils.isEmpty(responseRoot)) {
            return exceedSummarize;
        }
        Map<String, Object> newData = JsonUtil.getObject(JsonUtil.getJsonString(newPullData.getData()));
        changeData(layoutMetaData(responseRoot), newData);
        String data = JsonUtil.getJsonString(newData);
        if (CollectionUtils.isEmpty(stepAnalysis)) {
            return data;
        }
        Map<String, Object> dataMap = JSONObject.parseObject(data);
        StringBuilder semantic = new StringBuilder(100);
        for (GroupAnalysis analysis : stepAnalysis) {
            for (AnalysisItem item : analysis.getItems()) {
                semantic.append(item.getName()).append(item.getValue());
            }
        }
        dataMap.put(BusinessConstant.SEMANTIC, semantic);
        return JsonUtil.getJsonString(dataMap);
    }

    /**
     * Renames keys in place using the description map. List values are processed map by map and
     * keep their own key; other entries whose key has no description are dropped. With amt →
     * Amount, {"amt": 5, "rows": [{"amt": 1}]} becomes {"Amount": 5, "rows": [{"Amount": 1}]}. The
     * clear and putAll at the end write the result into the same map, so the caller's reference
     * and the maps inside lists see the change.
     */
    private void changeData(Map<String, String> layoutMetadataMap, Map<String, Object> data) {
        Map<String, Object> newData = Maps.newHashMap();
        Iterator<Map.Entry<String, Object>> iterator = data.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Object> entry = iterator.next();
            String dataName = entry.getKey();
            Object dataValue = entry.getValue();
            if (dataValue instanceof List) {
                List<Map<String, Object>> tempList = (List<Map<String, Object>>) dataValue;
                tempList.forEach(map -> {
                    changeData(layoutMetadataMap, map);
                });
                newData.put(dataName, dataValue);
            } else {
                String description = layoutMetadataMap.get(dataName);
                if (description != null) {
                    newData.put(description, dataValue);
                }
            }
        }
        data.clear();
        data.putAll(newData);
    }

    /**
     * Flattens field metadata into data_name → description for leaf fields, descending into the
     * "field" list of object-typed entries. Object entries themselves get no key, and leaves with
     * the same name at different depths collapse into one entry, the last one winning.
     */
    private Map<String, String> layoutMetaData(Map<String, Object> metadataMap) {
        Map<String, String> layoutMetadataMap = Maps.newHashMap();
        String dataName = MapUtils.getString(metadataMap, "data_name");
        String dataType = MapUtils.getString(metadataMap, "data_type");
        if (StringUtils.pathEquals("object", dataType)) {
            List<Map<String, Object>> metadataList = (List<Map<String, Object>>) MapUtils.getObject(metadataMap, "field");
            metadataList.stream().forEach(map -> {
                layoutMetadataMap.putAll(layoutMetaData(map));
            });
        } else {
            String description = MapUtils.getString(metadataMap, "description");
            layoutMetadataMap.put(dataName, description);
        }
        return layoutMetadataMap;
    }


    public Boolean isDataSet() {
        // Requires bizParams to be set; compares its method with the dataset model code.
        return StructureModel.DATASET.getModel().equals(this.getBizParams().getMethod());
    }

    public Context() {
    }

    /**
     * Assigns every argument as given, so null lists stay null here, whereas the no-argument
     * constructor starts pullData, stepAnalysis, stepFilterAnalysis and sqlDataTimes as empty
     * lists.
     */
    public Context(Scene scene, BizParams bizParams, Map<String, Object> sysParam, SysParams sysParams, List<PullData> pullData,
                   Map<String, Object> screen, List<MetricDebugInfo> debug, List<GroupAnalysis> stepAnalysis, List<AnalysisFilterItem> stepFilterAnalysis, Boolean filterAnalysis, String code, String errorCode, String errorMessage, List<String> patternArguments, List<String> sqlDataTimes) {
        this.scene = scene;
        this.bizParams = bizParams;
        this.sysParam = sysParam;
        this.sysParams = sysParams;
        this.pullData = pullData;
        this.screen = screen;
        this.debug = debug;
        this.stepAnalysis = stepAnalysis;
        this.stepFilterAnalysis = stepFilterAnalysis;
        this.filterAnalysis = filterAnalysis;
        this.code = code;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.patternArguments = patternArguments;
        this.sqlDataTimes = sqlDataTimes;
    }

    public Scene getScene() {
        return this.scene;
    }

    public BizParams getBizParams() {
        return this.bizParams;
    }

    public Map<String, Object> getSysParam() {
        return this.sysParam;
    }

    public SysParams getSysParams() {
        return this.sysParams;
    }

    /**
     * Returns the live list; processingRequest adds its PullData entry through this getter.
     */
    public List<PullData> getPullData() {
        return this.pullData;
    }

    public Map<String, Object> getScreen() {
        return this.screen;
    }

    public List<MetricDebugInfo> getDebug() {
        return this.debug;
    }

    public List<GroupAnalysis> getStepAnalysis() {
        return this.stepAnalysis;
    }

    public List<AnalysisFilterItem> getStepFilterAnalysis() {
        return this.stepFilterAnalysis;
    }

    public Boolean getFilterAnalysis() {
        return this.filterAnalysis;
    }

    public String getCode() {
        return this.code;
    }

    public String getErrorCode() {
        return this.errorCode;
    }

    public String getErrorMessage() {
        return this.errorMessage;
    }

    public List<String> getPatternArguments() {
        return this.patternArguments;
    }

    /**
     * Returns the live list that buildSolustionStepDataTime appends to in collection mode.
     */
    public List<String> getSqlDataTimes() {
        return this.sqlDataTimes;
    }

    public void setScene(final Scene scene) {
        this.scene = scene;
    }

    public void setBizParams(final BizParams bizParams) {
        this.bizParams = bizParams;
    }

    public void setSysParam(final Map<String, Object> sysParam) {
        this.sysParam = sysParam;
    }

    public void setSysParams(final SysParams sysParams) {
        this.sysParams = sysParams;
    }

    public void setPullData(final List<PullData> pullData) {
        this.pullData = pullData;
    }

    public void setScreen(final Map<String, Object> screen) {
        this.screen = screen;
    }

    public void setDebug(final List<MetricDebugInfo> debug) {
        this.debug = debug;
    }

    public void setStepAnalysis(final List<GroupAnalysis> stepAnalysis) {
        this.stepAnalysis = stepAnalysis;
    }

    public void setStepFilterAnalysis(final List<AnalysisFilterItem> stepFilterAnalysis) {
        this.stepFilterAnalysis = stepFilterAnalysis;
    }

    public void setFilterAnalysis(final Boolean filterAnalysis) {
        this.filterAnalysis = filterAnalysis;
    }

    public void setCode(final String code) {
        this.code = code;
    }

    public void setErrorCode(final String errorCode) {
        this.errorCode = errorCode;
    }

    public void setErrorMessage(final String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setPatternArguments(final List<String> patternArguments) {
        this.patternArguments = patternArguments;
    }

    public void setSqlDataTimes(final List<String> sqlDataTimes) {
        this.sqlDataTimes = sqlDataTimes;
    }

    @Override
    public boolean equals(final Object o) {
        // Compares all fifteen instance fields, with null equal only to null; canEqual lets a
        // subclass refuse equality so the relation stays symmetric.
        if (o == this) return true;
        if (!(o instanceof Context)) return false;
        final Context other = (Context) o;
        if (!other.canEqual(this)) return false;
        final Object this$scene = this.getScene();
        final Object other$scene = other.getScene();
        if (this$scene == null ? other$scene != null : !this$scene.equals(other$scene)) return false;
        final Object this$bizParams = this.getBizParams();
        final Object other$bizParams = other.getBizParams();
        if (this$bizParams == null ? other$bizParams != null : !this$bizParams.equals(other$bizParams)) return false;
        final Object this$sysParam = this.getSysParam();
        final Object other$sysParam = other.getSysParam();
        if (this$sysParam == null ? other$sysParam != null : !this$sysParam.equals(other$sysParam)) return false;
        final Object this$sysParams = this.getSysParams();
        final Object other$sysParams = other.getSysParams();
        if (this$sysParams == null ? other$sysParams != null : !this$sysParams.equals(other$sysParams)) return false;
        final Object this$pullData = this.getPullData();
        final Object other$pullData = other.getPullData();
        if (this$pullData == null ? other$pullData != null : !this$pullData.equals(other$pullData)) return false;
        final Object this$screen = this.getScreen();
        final Object other$screen = other.getScreen();
        if (this$screen == null ? other$screen != null : !this$screen.equals(other$screen)) return false;
        final Object this$debug = this.getDebug();
        final Object other$debug = other.getDebug();
        if (this$debug == null ? other$debug != null : !this$debug.equals(other$debug)) return false;
        final Object this$stepAnalysis = this.getStepAnalysis();
        final Object other$stepAnalysis = other.getStepAnalysis();
        if (this$stepAnalysis == null ? other$stepAnalysis != null : !this$stepAnalysis.equals(other$stepAnalysis))
            return false;
        final Object this$stepFilterAnalysis = this.getStepFilterAnalysis();
        final Object other$stepFilterAnalysis = other.getStepFilterAnalysis();
        if (this$stepFilterAnalysis == null ? other$stepFilterAnalysis != null : !this$stepFilterAnalysis.equals(other$stepFilterAnalysis))
            return false;
        final Object this$filterAnalysis = this.getFilterAnalysis();
        final Object other$filterAnalysis = other.getFilterAnalysis();
        if (this$filterAnalysis == null ? other$filterAnalysis != null : !this$filterAnalysis.equals(other$filterAnalysis))
            return false;
        final Object this$code = this.getCode();
        final Object other$code = other.getCode();
        if (this$code == null ? other$code != null : !this$code.equals(other$code)) return false;
        final Object this$errorCode = this.getErrorCode();
        final Object other$errorCode = other.getErrorCode();
        if (this$errorCode == null ? other$errorCode != null : !this$errorCode.equals(other$errorCode)) return false;
        final Object this$errorMessage = this.getErrorMessage();
        final Object other$errorMessage = other.getErrorMessage();
        if (this$errorMessage == null ? other$errorMessage != null : !this$errorMessage.equals(other$errorMessage))
            return false;
        final Object this$patternArguments = this.getPatternArguments();
        final Object other$patternArguments = other.getPatternArguments();
        if (this$patternArguments == null ? other$patternArguments != null : !this$patternArguments.equals(other$patternArguments))
            return false;
        final Object this$sqlDataTimes = this.getSqlDataTimes();
        final Object other$sqlDataTimes = other.getSqlDataTimes();
        if (this$sqlDataTimes == null ? other$sqlDataTimes != null : !this$sqlDataTimes.equals(other$sqlDataTimes))
            return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof Context;
    }

    @Override
    public int hashCode() {
        // Combines the hash of every field used by equals, so equal contexts hash alike; each null
        // field contributes a fixed constant.
        final int PRIME = 59;
        int result = 1;
        final Object $scene = this.getScene();
        result = result * PRIME + ($scene == null ? 43 : $scene.hashCode());
        final Object $bizParams = this.getBizParams();
        result = result * PRIME + ($bizParams == null ? 43 : $bizParams.hashCode());
        final Object $sysParam = this.getSysParam();
        result = result * PRIME + ($sysParam == null ? 43 : $sysParam.hashCode());
        final Object $sysParams = this.getSysParams();
        result = result * PRIME + ($sysParams == null ? 43 : $sysParams.hashCode());
        final Object $pullData = this.getPullData();
        result = result * PRIME + ($pullData == null ? 43 : $pullData.hashCode());
        final Object $screen = this.getScreen();
        result = result * PRIME + ($screen == null ? 43 : $screen.hashCode());
        final Object $debug = this.getDebug();
        result = result * PRIME + ($debug == null ? 43 : $debug.hashCode());
        final Object $stepAnalysis = this.getStepAnalysis();
        result = result * PRIME + ($stepAnalysis == null ? 43 : $stepAnalysis.hashCode());
        final Object $stepFilterAnalysis = this.getStepFilterAnalysis();
        result = result * PRIME + ($stepFilterAnalysis == null ? 43 : $stepFilterAnalysis.hashCode());
        final Object $filterAnalysis = this.getFilterAnalysis();
        result = result * PRIME + ($filterAnalysis == null ? 43 : $filterAnalysis.hashCode());
        final Object $code = this.getCode();
        result = result * PRIME + ($code == null ? 43 : $code.hashCode());
        final Object $errorCode = this.getErrorCode();
        result = result * PRIME + ($errorCode == null ? 43 : $errorCode.hashCode());
        final Object $errorMessage = this.getErrorMessage();
        result = result * PRIME + ($errorMessage == null ? 43 : $errorMessage.hashCode());
        final Object $patternArguments = this.getPatternArguments();
        result = result * PRIME + ($patternArguments == null ? 43 : $patternArguments.hashCode());
        final Object $sqlDataTimes = this.getSqlDataTimes();
        result = result * PRIME + ($sqlDataTimes == null ? 43 : $sqlDataTimes.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Prints every field, including the full bizParams and pulled data.
        return "Context(scene=" + this.getScene() + ", bizParams=" + this.getBizParams() + ", sysParam=" + this.getSysParam() + ", sysParams=" + this.getSysParams() + ", pullData=" + this.getPullData() + ", screen=" + this.getScreen() + ", debug=" + this.getDebug() + ", stepAnalysis=" + this.getStepAnalysis() + ", stepFilterAnalysis=" + this.getStepFilterAnalysis() + ", filterAnalysis=" + this.getFilterAnalysis() + ", code=" + this.getCode() + ", errorCode=" + this.getErrorCode() + ", errorMessage=" + this.getErrorMessage() + ", patternArguments=" + this.getPatternArguments() + ", sqlDataTimes=" + this.getSqlDataTimes() + ")";
    }
}
