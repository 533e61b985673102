/*
 * Finds the metric-like dataset objects reachable from a solution step and turns each new alias
 * into a SolutionStepMetric carrying the filter, having, group-by, compute, sort and select parts
 * that belong to it. findMetrics walks the step's own dataset object, select and join entries,
 * filter and having trees and union subqueries. datasetObjectMetricAnalyzer recurses back into
 * findMetrics for subquery dataset objects. Each new metric then either fetches rows through an
 * IScraper bean or is recorded as an export Metric. Results are shared through static lists and
 * maps on SolutionStepExecutionFacade, which dedupe by alias.
 */
package com.drarenor.smartdata.agiledataengine.service.analyze.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.drarenor.smartdata.agiledataengine.core.container.SolutionStepContext;
import com.drarenor.smartdata.agiledataengine.pojo.Dataset;
import com.drarenor.smartdata.agiledataengine.pojo.solutionstep.BaseObject;
import com.drarenor.smartdata.agiledataengine.pojo.solutionstep.DataObject;
import com.drarenor.smartdata.agiledataengine.pojo.solutionstep.DatasetObject;
import com.drarenor.smartdata.agiledataengine.pojo.solutionstep.Filter;
import com.drarenor.smartdata.agiledataengine.pojo.solutionstep.FilterHavingChildren;
import com.drarenor.smartdata.agiledataengine.pojo.solutionstep.FilterHavingChildrenRight;
import com.drarenor.smartdata.agiledataengine.pojo.solutionstep.GroupBy;
import com.drarenor.smartdata.agiledataengine.pojo.solutionstep.Having;
import com.drarenor.smartdata.agiledataengine.pojo.solutionstep.Join;
import com.drarenor.smartdata.agiledataengine.pojo.solutionstep.On;
import com.drarenor.smartdata.agiledataengine.pojo.solutionstep.Select;
import com.drarenor.smartdata.agiledataengine.pojo.solutionstep.SolutionStep;
import com.drarenor.smartdata.agiledataengine.pojo.solutionstep.Union;
import com.drarenor.smartdata.agiledataengine.pojo.trans.Metric;
import com.drarenor.smartdata.agiledataengine.pojo.trans.SolutionStepMetric;
import com.drarenor.smartdata.agiledataengine.pojo.vo.MetricResultVo;
import com.drarenor.smartdata.agiledataengine.service.analyze.IDataValueExtractor;
import com.drarenor.smartdata.agiledataengine.service.analyze.ISolutionStepMetricAnalyzerFacade;
import com.drarenor.smartdata.agiledataengine.service.data.IScraper;
import com.drarenor.smartdata.agiledataengine.service.execution.IExecutionFacade;
import com.drarenor.smartdata.agiledataengine.service.execution.ISolutionStepExecutionFacade;
import com.drarenor.smartdata.agiledataengine.service.execution.impl.SolutionStepExecutionFacade;
import com.drarenor.smartdata.agiledataengine.util.ContextUtils;
import com.drarenor.smartdata.agiledataengine.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class SolutionStepMetricAnalyzer implements ISolutionStepMetricAnalyzerFacade {
    private static final Logger LOGGER = LoggerFactory.getLogger(SolutionStepMetricAnalyzer.class);

    /**
     * Reduces step and subquery results into the single right-hand value of a filter or having
     * condition.
     */
    @Autowired
    private IDataValueExtractor dataValueExtractor;

    private IExecutionFacade executionFacade;
    /**
     * Runs subquery dataset objects found on the right of filter or having conditions, before
     * their result is read back from the trans data map.
     */
    private ISolutionStepExecutionFacade solutionStepExecutionFacade;

    @Autowired
    public void setExecutionFacade(IExecutionFacade executionFacade) {
        this.executionFacade = executionFacade;
    }

    @Autowired
    public void setSolutionStepExecutionFacade(ISolutionStepExecutionFacade solutionStepExecutionFacade) {
        this.solutionStepExecutionFacade = solutionStepExecutionFacade;
    }

    /**
     * Delegates straight to findMetrics; the Integer index is unboxed there, so it must not be
     * null.
     */
    @Override
    public void analyseMetric(SolutionStep solutionStep, SolutionStepContext context, Integer solutionStepIndex) {
        findMetrics(solutionStep, solutionStepIndex, context);
    }

    /**
     * solutionstep递归查找Metric，并进行相关属性设置
     */
    private void findMetrics(SolutionStep solutionStep, int solutionStepIndex, SolutionStepContext context) {
        // The step's own dataset object is the only one analysed with this step as its base, and
        // it goes first. Metrics are deduped by alias, so the first call to reach an alias decides
        // its filter and grouping. Metric operands inside the base's filter are added even before
        // the base metric itself.
        LOGGER.info("开始查找solutionStep中的Metric:{},stepIndex:{}",solutionStep.getAlias(),solutionStepIndex);
        // 分析datasetObject属性取值
        DatasetObject datasetObject = solutionStep.getDatasetObject();
        datasetObjectMetricAnalyzer(solutionStep, datasetObject, solutionStepIndex, context);

        // 分析selectList属性取值
        List<Select> selectList = solutionStep.getSelect();
        if(selectList!=null){
            LOGGER.info("开始查找selectList中的Metric:{},stepIndex:{}",selectList.size(),solutionStepIndex);
            for (Select select : selectList) {
                // Select and join metrics get a null base step, so they carry no filter, having,
                // group-by, compute list, sort or select, and distinct is false.
                datasetObjectMetricAnalyzer(null, select.getDatasetObject(), solutionStepIndex, context);
            }
        }

        // 分析joinList属性取值
        List<Join> joinList = solutionStep.getJoin();
        if(joinList!=null){
            LOGGER.info("开始查找joinList中的Metric:{},stepIndex:{}",joinList.size(),solutionStepIndex);
            for (Join join : joinList) {
                datasetObjectMetricAnalyzer(null, join.getDatasetObject(), solutionStepIndex, context);
            }
        }

        // 分析filter属性取值
        Filter filter = solutionStep.getFilter();
        // Both null checks are needed because filterHavingMetricAnalyzer iterates the list it is
        // given without checking it.
        if(filter!=null && filter.getChildren()!=null){
            LOGGER.info("开始查找filter中的Metric:filter,stepIndex:{}",solutionStepIndex);
            List<FilterHavingChildren> childrenList = filter.getChildren();
            filterHavingMetricAnalyzer(childrenList, solutionStepIndex, context);
        }

        // 分析having属性取值
        Having having = solutionStep.getHaving();
        if (having!=null && having.getChildren()!=null){
            LOGGER.info("开始查找having中的Metric:having,stepIndex:{}",solutionStepIndex);
            filterHavingMetricAnalyzer(having.getChildren(), solutionStepIndex, context);
        }

        // 分析union中的Metric
        List<Union> unionList = solutionStep.getUnion();
        if(unionList!=null){
            LOGGER.info("开始查找unionList中的Metric:{},stepIndex:{}",unionList.size(),solutionStepIndex);
            for (Union union : unionList) {
                SolutionStep unionSolutionStep = union.getSubQuery();
                // Each union branch is walked as a full step with the same index, so its own
                // dataset object becomes the base for its metric.
                findMetrics(unionSolutionStep, solutionStepIndex, context);
            }
        }
    }

    /**
     * baseSolutionStep supplies the filter, having, group-by, compute list, sort, select and
     * distinct flag scoped to this metric; null yields a bare metric. A null dataset object is
     * ignored. Any type other than the metric kinds and subquery has no effect.
     */
    private void datasetObjectMetricAnalyzer(SolutionStep baseSolutionStep, DatasetObject datasetObject, int solutionStepIndex, SolutionStepContext context) {
        if(datasetObject!=null){
            LOGGER.info("datasetObjectMetricAnalyzer开始...");
            // 如果datasetType是指标、数据集 或者 指标数据集
            String datasetType = datasetObject.getDatasetType();
            // metric and metricDataset match in any letter case, but dataset only in lower case;
            // for example METRIC qualifies while DATASET does not.
            if("metric".equalsIgnoreCase(datasetType) || "metricDataset".equalsIgnoreCase(datasetType) || "dataset".equals(datasetType)){
                LOGGER.info("datasetObjectMetricAnalyzer分析datasetObject为Metric...");

                String alias = datasetObject.getAlias();

                // 如果前面未出现过该指标,则进行分析
                List<SolutionStepMetric> metrics = SolutionStepExecutionFacade.getSolutionStepMetrics();
                boolean isNewMetric = metrics.stream().noneMatch(item -> item.getAlias().equals(alias));
                if(isNewMetric){
                    LOGGER.info("datasetObjectMetricAnalyzer分析datasetObject为Metric，且指标没有重复出现，开始指标取数...");
                    // 创建metric对象，往里面塞各种属性
                    SolutionStepMetric metric = new SolutionStepMetric();
                    metric.setMetric(datasetObject.getMetric());
                    metric.setAlias(alias);
                    // Stores 1 when the count is null or zero, otherwise count plus one; for
                    // example 3 becomes 4.
                    metric.setCount(metric.getCount() != null && metric.getCount()!=0 ? metric.getCount()+1 : 1 );

                    // Filter
                    Filter filter = baseSolutionStep==null ? null : createrMetricFilter(baseSolutionStep.getFilter(), alias, solutionStepIndex, context);
                    metric.setFilter(filter);

                    // Having
                    Having having = baseSolutionStep==null ? null : createMetricHaving(baseSolutionStep.getHaving(), alias, solutionStepIndex, context);
                    metric.setHaving(having);

                    // 分组属性groupBy
                    List<GroupBy> groupByList = baseSolutionStep == null ? null : createMetricGroupBy(baseSolutionStep.getGroupby(), baseSolutionStep.getJoin(), baseSolutionStep.getSelect(), alias);
                    metric.setGroupBy(groupByList);

                    // 计算属性computeList
                    metric.setComputeList(baseSolutionStep==null ? null : baseSolutionStep.getComputeList());

                    // 排序sort
                    metric.setSort(baseSolutionStep==null ? null : baseSolutionStep.getSort());

                    // select
                    metric.setSelect(baseSolutionStep == null ? null : baseSolutionStep.getSelect());

                    // 设置dataset相关属性，用于查询时候使用
                    Dataset dataset = context.getDATASET_MAPPING().get(metric.getMetric());
                    if(dataset != null){
                        metric.setModelId(dataset.getModelId());
                        metric.setModelCode(dataset.getModelCode());
                        metric.setQueryMode(dataset.getQueryMode());
                    }

                    // 是否要字段去重
                    metric.setDistinct(baseSolutionStep == null ? false : baseSolutionStep.isDistinct());

                    // 取具体数据
                    if (context.isNeedData()) {
                        fetchData(metric, context, datasetType);
                    } else {
                        buildMetricExportConditions(metric);
                    }

                    // 把指标metric加入SolutionStepMetrics
                    metrics.add(metric);
                }
            } else if ("subquery".equalsIgnoreCase(datasetType)) {
                LOGGER.info("datasetObjectMetricAnalyzer分析datasetObject为subquery,继续往下查找...");
                // A subquery is walked as a full step, so its own dataset object becomes the base
                // for its metrics.
                findMetrics(datasetObject.getSubQuery(),solutionStepIndex,context);
            }
        }
    }

    private void buildMetricExportConditions(SolutionStepMetric metric) {
        // Each schema part is null when empty. Otherwise it is turned into plain fastjson
        // structures by serialising it and parsing it back, except computeList, which is stored as
        // it is.
        JSONObject dynamicSchema = new JSONObject();
        dynamicSchema.put("groupBy", CollectionUtils.isEmpty(metric.getGroupBy()) ? null : JSONArray.parseArray(JSONArray.toJSONString(metric.getGroupBy())));
        dynamicSchema.put("filter", metric.getFilter()==null || CollectionUtils.isEmpty(metric.getFilter().getChildren()) ? null : JSONObject.parseObject(JSONObject.toJSONString(metric.getFilter())));
        dynamicSchema.put("having", metric.getHaving()==null || CollectionUtils.isEmpty(metric.getHaving().getChildren()) ? null : JSONObject.parseObject(JSONObject.toJSONString(metric.getHaving())));
        dynamicSchema.put("computeList", metric.getComputeList()==null || metric.getComputeList().isEmpty() ? null : metric.getComputeList());
        dynamicSchema.put("sort", CollectionUtils.isEmpty(metric.getSort()) ? null : JSONArray.parseArray(JSONObject.toJSONString(metric.getSort())));
        // Export entries are deduped by alias, so a later metric with the same alias keeps the
        // first schema; the same list is then written back.
        List<Metric> metricList = SolutionStepExecutionFacade.getExportMetrics();
        boolean isNotExported = metricList.stream().noneMatch(m -> m.getAlias().equals(metric.getAlias()));
        if(isNotExported){
            Metric m = new Metric(metric.getMetric(), dynamicSchema, metric.getAlias());
            metricList.add(m);
        }
        SolutionStepExecutionFacade.setExportMetrics(metricList);
    }

    /// 分析Filter|Having中的Metric
    private void filterHavingMetricAnalyzer(List<FilterHavingChildren> childrenList, int solutionStepIndex, SolutionStepContext context) {
        // Depth-first over the condition tree: each node's right-hand dataset objects are analysed
        // as bare metrics before its children are visited. Left sides are never inspected here.
        for (FilterHavingChildren child : childrenList) {

            List<FilterHavingChildrenRight> childrenRightList = child.getRight();
            if (childrenRightList!= null) {
                for (FilterHavingChildrenRight childRight : childrenRightList) {
                    datasetObjectMetricAnalyzer(null, childRight.getDatasetObject(), solutionStepIndex, context);
                }
            }
            List<FilterHavingChildren> childRenInChildrenList = child.getChildren();
            if (childRenInChildrenList != null) {
                filterHavingMetricAnalyzer(childRenInChildrenList, solutionStepIndex, context);
            }
        }
    }

    /// 创建Metric dynamicSchema的filter
    private Filter createrMetricFilter(Filter filter, String source, int solutionStepIndex, SolutionStepContext context) {
        // Returns an empty Filter, not null, when the step has none; its children come from
        // createFilterOrHavingChildren scoped to the metric alias passed as source.
        Filter newFilter = new Filter();
        if(filter != null) {
            newFilter.setLogic(filter.getLogic());
            List<FilterHavingChildren> childrenList = filter.getChildren();

            List<FilterHavingChildren> newChildrenList = createFilterOrHavingChildren(childrenList, source, solutionStepIndex, context);

            newFilter.setChildren(newChildrenList);
        }
        return newFilter;
    }

    /// 创建Metric dynamicSchema的having
    private Having createMetricHaving(Having having, String source, int solutionStepIndex, SolutionStepContext context) {
        // Same contract as createrMetricFilter: an empty Having, never null, when the step has
        // none.
        Having newHaving = new Having();
        if(having == null){
            return newHaving;
        }
        newHaving.setLogic(having.getLogic());
        List<FilterHavingChildren> childrenList = having.getChildren();
        List<FilterHavingChildren> newChildrenList = createFilterOrHavingChildren(childrenList, source, solutionStepIndex, context);
        newHaving.setChildren(newChildrenList);
        return newHaving;
    }

    private List<FilterHavingChildren> createFilterOrHavingChildren(List<FilterHavingChildren> childrenList, String source, int solutionStepIndex, SolutionStepContext context) {
        // Rebuilds the condition tree for one metric. Each new node keeps the original logic and
        // operator, but only the operands whose source equals the alias.
        List<FilterHavingChildren> newChildrenList = new ArrayList<>();
        if(childrenList != null) {
            for (FilterHavingChildren child : childrenList) {
                // 创建Filter children对象
                FilterHavingChildren newChild = new FilterHavingChildren();
                newChild.setLogic(child.getLogic());
                newChild.setOperator(child.getOperator());
                // 设置Filter children left
                BaseObject newChildLeft = new BaseObject();
                // A left side from another source is not copied, and setLeft is not called, so the
                // new node keeps whatever left it was constructed with; a null left stays null.
                if (child.getLeft() != null && child.getLeft().getSource().equals(source)) {
                    BeanUtils.copyProperties(child.getLeft(), newChildLeft);
                    newChild.setLeft(newChildLeft);
                } else if (child.getLeft() == null) {
                    newChild.setLeft(null);
                }
                // 设置Filter children right
                List<FilterHavingChildrenRight> childrenRigthList = child.getRight();
                LOGGER.info("createFilterOrHavingChildren.right:{}",JSONObject.toJSONString(childrenRigthList));
                // A null or empty right list becomes null rather than an empty list.
                if (!CollectionUtils.isEmpty(childrenRigthList)) {
                    List<FilterHavingChildrenRight> newChildrenRigthList = new ArrayList<>();
                    for (FilterHavingChildrenRight childRight : childrenRigthList) {
                        // 如果右子节点有dataObject
                        if (childRight.getDataObject() != null) {
                            FilterHavingChildrenRight newChildRight = new FilterHavingChildrenRight();
                            if (childRight.getDataObject().getSource().equals(source)) {
                                BaseObject newBaseObject = new BaseObject();
                                BeanUtils.copyProperties(childRight.getDataObject(), newBaseObject);

                                newChildRight.setDataObject(newBaseObject);
                            }
                            newChildrenRigthList.add(newChildRight);
                        } else if (childRight.getDatasetObject() != null) {
                            // Dataset operands are resolved to a value now and replaced by a
                            // string constant; right entries with neither a data object nor a
                            // dataset object are dropped.
                            Object rightData = null;
                            DatasetObject datasetObject = childRight.getDatasetObject();
                            // Type names here are matched case-sensitively, and subQuery is
                            // spelled with a capital Q unlike the subquery checked in
                            // datasetObjectMetricAnalyzer.
                            if ("metric".equals(datasetObject.getDatasetType())) {
                                // The metric is analysed first, which may fetch its data, and then
                                // its data is looked up by alias.
                                datasetObjectMetricAnalyzer(null, datasetObject, solutionStepIndex, context);
                                rightData = SolutionStepExecutionFacade.getMetricData(datasetObject.getAlias());
                            } else if ("step".equals(datasetObject.getDatasetType())) {
                                // Step results are read from the shared trans data map by step
                                // key. The extractor then reduces them using the dataset object's
                                // content and the node's operator.
                                if (SolutionStepExecutionFacade.getTransDataMap().containsKey(datasetObject.getStep())) {
                                    rightData = SolutionStepExecutionFacade.getTransDataMap().get(datasetObject.getStep());
                                    rightData = dataValueExtractor.extract(datasetObject.getContent(), child.getOperator(), rightData);
                                }
                            } else if ("subQuery".equals(datasetObject.getDatasetType())) {
                                // The subquery is executed here, and its result is expected in the
                                // trans data map under the dataset object's alias.
                                solutionStepExecutionFacade.doSolutionStep(datasetObject.getSubQuery(), context, solutionStepIndex);
                                if (SolutionStepExecutionFacade.getTransDataMap().containsKey(datasetObject.getAlias())) {
                                    rightData = SolutionStepExecutionFacade.getTransDataMap().get(datasetObject.getAlias());
                                    rightData = dataValueExtractor.extract(datasetObject.getContent(), child.getOperator(), rightData);
                                }
                            }
                            // An operand that yields no value is left out of the new right list
                            // instead of being kept empty.
                            if (rightData == null) {
                                LOGGER.info(String.format("trans_%s_右child为datasetObject未取到数据:%s", "SolutionStepMetricAnalyzer.createFilterOrHavingChildren", JSONObject.toJSONString(childRight.getDatasetObject())));
                                continue;
                            }
                            BaseObject newBaseObject = new BaseObject();
                            // The value becomes a string constant attributed to this metric; for
                            // example a resolved number 42 becomes content 42 with dataType
                            // string.
                            newBaseObject.setContentType("const");
                            newBaseObject.setDataType("string");
                            newBaseObject.setSource(source);
                            newBaseObject.setContent(getRightVal(rightData));
                            FilterHavingChildrenRight newChildRight = new FilterHavingChildrenRight();
                            newChildRight.setDataObject(newBaseObject);
                            newChildrenRigthList.add(newChildRight);
                        }
                    }
                    newChild.setRight(newChildrenRigthList);
                } else {
                    newChild.setRight(null);
                }

                // Child nodes are rebuilt recursively with the same alias; a null child list stays
                // unset.
                List<FilterHavingChildren> childChildrenList = child.getChildren();
                if (childChildrenList != null) {
                    newChild.setChildren(createFilterOrHavingChildren(childChildrenList, source, solutionStepIndex, context));
                }
                newChildrenList.add(newChild);
            }
        }

        LOGGER.info("createFilterOrHavingChildren:{}", JSONObject.toJSONString(newChildrenList));

        return newChildrenList;
    }

    /**
     * Strings pass through and numbers use toString, so 3.5 gives 3.5; any other value goes
     * through a plain String cast.
     */
    private String getRightVal(Object rightData){
        if(rightData instanceof String){
            return (String) rightData;
        } else if(rightData instanceof Number){
            return rightData.toString();
        }
        return (String) rightData;
    }

    /// 创建Metric dynamicSchema的groupBy
    private List<GroupBy> createMetricGroupBy(List<GroupBy> groupByList, List<Join> joinList, List<Select> selectList, String source) {
        // Group-by fields are gathered in three passes, in this order: join keys of this alias,
        // then the step's own group-by for this alias, then non-number field columns from select.
        List<GroupBy> newGroupByList = new ArrayList<>();
        if (groupByList == null) {
            groupByList = new ArrayList<>();
        }
        // Join取groupBy
        List<GroupBy> onGroupByList = new ArrayList<>();
        if(!CollectionUtils.isEmpty(joinList)){
            for (Join join : joinList) {
                List<On> on = join.getOn();
                // Either side of an ON condition counts when it is a field of this alias. Both
                // sides can add, so a self-join a.id = a.pid adds both id and pid.
                for (On onItem : on) {
                    if (source.equals(onItem.getLeft().getSource()) && "field".equals(onItem.getLeft().getContentType())) {
                        GroupBy groupBy = new GroupBy();
                        BeanUtils.copyProperties(onItem.getLeft(), groupBy);
                        onGroupByList.add(groupBy);
                    }
                    if (source.equals(onItem.getRight().getSource()) && "field".equals(onItem.getRight().getContentType())) {
                        GroupBy groupBy = new GroupBy();
                        BeanUtils.copyProperties(onItem.getRight(), groupBy);
                        onGroupByList.add(groupBy);
                    }
                }
            }
        }
        // origin groupBy

        newGroupByList.addAll(onGroupByList);
        for (GroupBy groupBy: groupByList) {
            // Duplicates here are judged by content and source together, so a join key already
            // gathered is not added again.
            if (groupBy.getSource().equals(source) && newGroupByList.stream().noneMatch(item -> item.getContent().equals(groupBy.getContent()) && item.getSource().equals(groupBy.getSource()))) {
                GroupBy newGroupBy = new GroupBy();
                BeanUtils.copyProperties(groupBy, newGroupBy);
                newGroupByList.add(newGroupBy);
            }
        }

        // select
        for (Select select : selectList == null ? new ArrayList<Select>() : selectList) {
            DataObject dataObject = select.getDataObject();
            // Unlike the earlier passes, this one does not check the source, and duplicates are
            // judged by content alone. For example, a selected text field region is added unless
            // some gathered entry already has content region.
            if (dataObject != null && !dataObject.getDataType().equals("number") && dataObject.getContentType().equals("field")) {
                String content = dataObject.getContent();
                if (newGroupByList.stream().noneMatch(groupBy -> groupBy.getContent().equals(content))) {
                    GroupBy newGroupBy = new GroupBy();
                    BeanUtils.copyProperties(dataObject, newGroupBy);
                    newGroupByList.add(newGroupBy);
                }
            }
        }

        return newGroupByList;
    }

    public void fetchData(SolutionStepMetric metric, SolutionStepContext context, String dataSetType) {
        // The scraper is the bean whose name is the dataset type, such as metric or dataset. Its
        // result data is serialised keeping null fields and parsed back so that the data key can
        // be read as JSON.
        MetricResultVo result = ContextUtils.getBean(dataSetType, IScraper.class).fetchData(metric, context);
        JSONObject resultJson = JSONObject.parseObject(JSONObject.toJSONString(result.getData(), SerializerFeature.WriteMapNullValue));
        // Debug output is collected only when the string form of the debug parameter is exactly
        // true.
        if (context.getParam().containsKey("debug") && "true".equals(String.valueOf(context.getParam().get("debug")))){
            SolutionStepExecutionFacade.addDebugDto(result.getDebugDto());
        }
        // Without a data array the metric gets no data, and only a warning log records the
        // response.
        if (resultJson.get("data") != null) {
            JSONArray jsonArray = resultJson.getJSONArray("data");
            metric.setData(jsonArray);
            LogUtils.buildAgileLog(LogUtils.MODULE_ADE, "getMetricData", LogUtils.SUCCESS, "", "指标取数成功，具体数据不展示", "");
            LOGGER.info(String.format("trans_%s_取指标数据出参:指标取数共取出数据%s条", "SolutionStepMetricAnalyzer.getMetricData", jsonArray.size()));
        } else {
            LOGGER.info(String.format("trans_%s_取指标数据出参:%s", "SolutionStepMetricAnalyzer.getMetricData", "未取到数据"));
            LogUtils.buildAgileLog(LogUtils.MODULE_ADE, "getMetricData", LogUtils.WARING, "", JSONObject.toJSONString(resultJson), "检查下入参与pulldata日志，检查是否取数过程中存在问题");
        }
    }

}
