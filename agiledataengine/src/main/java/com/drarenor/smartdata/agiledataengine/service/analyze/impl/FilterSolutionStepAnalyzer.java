/*
 * Rebuilds a filter step's condition tree against the rows cached for that step, runs the filter
 * through TransEngine and stores the filtered rows back under the same key. Rows live in the
 * static map from SolutionStepExecutionFacade.getTransDataMap(), keyed "stepIndex-alias".
 * executeStep reads them, and dealChildren with createCalculateBaseObject drop conditions the data
 * cannot support. doCalculate and calRowNumber add computed columns by running calculate and sorts
 * definitions that replace the cached rows. Right-hand values may also come from metric data,
 * another step's cached rows, or a subquery run through the datasetObjectStep bean at the same
 * step index.
 */
package com.drarenor.smartdata.agiledataengine.service.analyze.impl;

import cn.hutool.core.map.MapUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.executionengine.trans.TransDataManger;
import com.drarenor.athena.executionengine.trans.TransEngine;
import com.drarenor.smartdata.agiledataengine.core.container.SolutionStepContext;
import com.drarenor.smartdata.agiledataengine.pojo.solutionstep.BaseObject;
import com.drarenor.smartdata.agiledataengine.pojo.solutionstep.DataObject;
import com.drarenor.smartdata.agiledataengine.pojo.solutionstep.DatasetObject;
import com.drarenor.smartdata.agiledataengine.pojo.solutionstep.Filter;
import com.drarenor.smartdata.agiledataengine.pojo.solutionstep.FilterHavingChildren;
import com.drarenor.smartdata.agiledataengine.pojo.solutionstep.FilterHavingChildrenRight;
import com.drarenor.smartdata.agiledataengine.pojo.solutionstep.SolutionStep;
import com.drarenor.smartdata.agiledataengine.pojo.solutionstep.Sort;
import com.drarenor.smartdata.agiledataengine.service.analyze.IDataValueExtractor;
import com.drarenor.smartdata.agiledataengine.service.analyze.ISolutionStepAnalyzer;
import com.drarenor.smartdata.agiledataengine.service.convert.trans.ITransDefinitionConvertor;
import com.drarenor.smartdata.agiledataengine.service.execution.impl.SolutionStepExecutionFacade;
import com.drarenor.smartdata.agiledataengine.util.ContextUtils;
import com.drarenor.smartdata.agiledataengine.util.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * @description 过滤解决步骤分析服务实现类
 */
@Service("filterStep")
public class FilterSolutionStepAnalyzer implements ISolutionStepAnalyzer {

    private static final Logger LOGGER = LoggerFactory.getLogger(FilterSolutionStepAnalyzer.class);

    /**
     * Reduces another step's or a subquery's cached rows to a right-hand condition value, given
     * the condition's operator.
     */
    @Autowired
    private IDataValueExtractor dataValueExtractor;

    /**
     * Turns a {technique, schema} definition into the JSON that TransDataManger takes; every
     * engine run in this class goes through it first.
     */
    private ITransDefinitionConvertor transDefinitionConvertor;

    @Autowired
    public void setITransDefinitionConvertor(ITransDefinitionConvertor transDefinitionConvertor){
        this.transDefinitionConvertor = transDefinitionConvertor;
    }

    /**
     * Does nothing when no rows are cached under "stepIndex-alias" (e.g. "2-orders" for index 2
     * and alias orders), when they form an empty array, or when no condition survives
     * dealChildren; otherwise the cached rows are replaced by the filtered result.
     */
    @Override
    public void executeStep(SolutionStep solutionStep, int stepIndex, SolutionStepContext context) {
        //获取过滤数据
        String dataKey = stepIndex + "-" + solutionStep.getAlias();
        Object filterData = SolutionStepExecutionFacade.getTransDataMap() != null && SolutionStepExecutionFacade.getTransDataMap().containsKey(dataKey) ? SolutionStepExecutionFacade.getTransDataMap().get(dataKey) : null;
        LOGGER.info("filterStep开始执行filter==null:{}",filterData == null ? "true" : "false");
        if (filterData != null) {
            //生成trans运行数据
            JSONObject criteriaDefinition = new JSONObject();
            criteriaDefinition.put("technique", "filter");
            Filter newFilter = new Filter();
            Filter filter = solutionStep.getFilter();
            newFilter.setLogic(filter.getLogic());
            // Round-tripping through JSON text turns any list-like cached value into an array of
            // JSONObject rows.
            JSONArray dataArray = JSONArray.parseArray(JSON.toJSONString(filterData));
            if (CollectionUtils.isEmpty(dataArray)) {
                return;
            }
            // Only the first row is inspected: its keys stand for the columns of every row, and
            // its values feed the "default" check in createCalculateBaseObject.
            JSONObject data = dataArray.getJSONObject(0);
            Set<String> dataFieldKeys = data.keySet();
            // Select entries without a dataObject are skipped; the remaining contents are the
            // columns this step outputs, used to decide whether a const condition on an unselected
            // column is kept.
            List<String> selectedFieldKeys = solutionStep.getSelect().stream()
                    .filter(select -> select.getDataObject() != null)
                    .map(select -> select.getDataObject().getContent())
                    .collect(Collectors.toList());
            Set<String> fieldKeys = new HashSet<>(selectedFieldKeys);
            List<FilterHavingChildren> newChildren = dealChildren(filter.getChildren(), solutionStep.getComputeList(), fieldKeys, dataFieldKeys, context, dataKey, stepIndex, solutionStep.getDatasetObject().getAlias(), data);
            if (CollectionUtils.isNotEmpty(newChildren)) {
                //运行trans获取返回数据
                newFilter.setChildren(newChildren);
                // The rebuilt Filter, with the original top-level logic, is round-tripped through
                // JSON so the schema holds plain JSON.
                criteriaDefinition.put("schema", JSONObject.parseObject(JSONObject.toJSONString(newFilter)));
                JSONObject jsonObject = transDefinitionConvertor.convert(criteriaDefinition);
                LOGGER.info("filterStep执行trans入参:{}", JSONObject.toJSONString(jsonObject));
                // Read again because dealChildren may have run calculate or RowNumber steps that
                // replaced the rows under dataKey with rows carrying the new columns; filtering
                // the earlier reference would lose those columns.
                filterData = SolutionStepExecutionFacade.getTransDataMap() != null && SolutionStepExecutionFacade.getTransDataMap().containsKey(dataKey) ? SolutionStepExecutionFacade.getTransDataMap().get(dataKey) : null;
                if (filterData != null) {
                    Map<String, Object> dataMap = new HashMap<>();
                    dataMap.put(dataKey, filterData);
                    //运行trans,并将返回的数据放入transDataMap中
                    TransDataManger transDataManger = new TransDataManger(jsonObject, dataMap, context.getTenantId(), context.getEocMap(), context.getToken());
                    TransEngine transEngine = ContextUtils.getBean(TransEngine.class);
                    Object resultData = transEngine.runEngine(transDataManger);
                    // Overwrites the cached rows, so later readers of dataKey see the filtered
                    // data; a null result is stored as it is.
                    SolutionStepExecutionFacade.getTransDataMap().put(dataKey, resultData);

                    //记录日志
                    LogUtils.buildAgileLog(LogUtils.MODULE_ADE, "filterData", LogUtils.SUCCESS,
                            String.format("filterData过滤前数据条目数:%s,过滤条件:%s", JSONArray.parseArray(JSONObject.toJSONString(filterData)).size(), JSONObject.toJSONString(newFilter)),
                            String.format("filterData过滤后数据条目数:%s", resultData == null ? "null" : JSONArray.parseArray(JSONObject.toJSONString(resultData)).size()), "");
                }
            }
        }
    }

    /**
     * Copies each condition node with its operator and logic, resolves its left side and each
     * right side, recurses into nested children, and keeps a node only if it ends with a left side
     * and at least one right side. A node whose left side resolves to null is skipped together
     * with its nested children; a null or empty input yields an empty list.
     */
    private List<FilterHavingChildren> dealChildren(List<FilterHavingChildren> children, JSONObject computeList, Set<String> fieldKeys, Set<String> dataFieldKeys, SolutionStepContext context, String dataKey, int stepIndex, String alias, JSONObject data) {
        List<FilterHavingChildren> newChildren = new ArrayList<>();
        if (CollectionUtils.isEmpty(children)) {
            return newChildren;
        }

        for (FilterHavingChildren filterHavingChildren : children) {
            FilterHavingChildren newChild = new FilterHavingChildren();
            newChild.setOperator(filterHavingChildren.getOperator());
            newChild.setLogic(filterHavingChildren.getLogic());
            // The left object is passed as both the value and the side it is compared with, so the
            // column and type checks apply to itself.
            BaseObject leftObject = createCalculateBaseObject(filterHavingChildren.getLeft(), filterHavingChildren.getLeft(), computeList, fieldKeys, dataFieldKeys, context, dataKey, data);
            if (leftObject == null) {
                continue;
            }
            newChild.setLeft(leftObject);

            //处理子条件右边
            List<FilterHavingChildrenRight> newRightList = new ArrayList<>();
            List<FilterHavingChildrenRight> rightList = filterHavingChildren.getRight();
            if(CollectionUtils.isNotEmpty(rightList)){
                for(FilterHavingChildrenRight filterHavingChildrenRight : rightList){
                    FilterHavingChildrenRight newChildRight = new FilterHavingChildrenRight();
                    if(filterHavingChildrenRight.getDataObject() != null){
                        // Right data objects are checked against the left side's column and type,
                        // not their own; a right side that resolves to null is dropped while the
                        // others stay.
                        BaseObject rightObject = createCalculateBaseObject(filterHavingChildrenRight.getDataObject(), filterHavingChildren.getLeft(), computeList, fieldKeys, dataFieldKeys, context, dataKey, data);
                        if (rightObject != null) {
                            newChildRight.setDataObject(rightObject);
                            newRightList.add(newChildRight);
                        }
                    }else{
                        // Without a dataObject the value comes from a dataset: metric data by
                        // alias, another step's cached rows, or a subquery's rows.
                        DatasetObject datasetObject = filterHavingChildrenRight.getDatasetObject();
                        Object rightData = null;
                        if("metric".equals(datasetObject.getDatasetType())){
                            rightData = SolutionStepExecutionFacade.getMetricData(datasetObject.getAlias());
                        }else if("step".equals(datasetObject.getDatasetType())){
                            Map<String, Object> dataMap = SolutionStepExecutionFacade.getTransDataMap();
                            // Looked up by the step value itself, not a stepIndex-prefixed key;
                            // when absent, rightData stays null.
                            if(dataMap.containsKey(datasetObject.getStep())){
                                rightData = dataMap.get(datasetObject.getStep());
                                rightData = dataValueExtractor.extract(datasetObject.getContent(), filterHavingChildren.getOperator(), rightData);
                            }
                        }else if("subQuery".equals(datasetObject.getDatasetType())){
                            // The subquery is run at this step's index, then its rows are read
                            // from "stepIndex-subQueryAlias", e.g. "2-sq" for index 2 and alias
                            // sq.
                            DatasetObjectSolutionStepAnalyzer datasetObjectSolutionStepAnalyzer = (DatasetObjectSolutionStepAnalyzer) ContextUtils.getBean("datasetObjectStep");
                            //deal 子查询
                            datasetObjectSolutionStepAnalyzer.executeStep(datasetObject.getSubQuery(),stepIndex ,context);
                            Map<String, Object> dataMap = SolutionStepExecutionFacade.getTransDataMap();
                            String key = stepIndex+"-"+datasetObject.getSubQuery().getAlias();
                            if(dataMap.containsKey(key)){
                                rightData = dataMap.get(key);
                                rightData = dataValueExtractor.extract(datasetObject.getContent(), filterHavingChildren.getOperator(), rightData);
                            }
                        }

                        // For in and nin the value is cast to String and split on commas without
                        // trimming: "a,b,c" becomes three const string right sides, while null or
                        // an empty string adds none, which can drop the node below.
                        if("in".equals(filterHavingChildren.getOperator()) || "nin".equals(filterHavingChildren.getOperator())){
                            String rightStr = (String)rightData;
                            if (StringUtils.isNotEmpty(rightStr)) {
                            String[] split = rightStr.split(",");
                            for(String s : split){
                                FilterHavingChildrenRight inChildRight = new FilterHavingChildrenRight();
                                BaseObject newBaseObject = new BaseObject();
                                newBaseObject.setContentType("const");
                                newBaseObject.setDataType("string");
                                newBaseObject.setContent(s);
                                inChildRight.setDataObject(newBaseObject);
                                newRightList.add(inChildRight);
                            }
                        }

                        }else {
                            // Every other operator gets one const string right side;
                            // String.valueOf turns a null value into the text "null" and a number
                            // into its decimal text.
                            BaseObject newBaseObject = new BaseObject();
                            newBaseObject.setContentType("const");
                            newBaseObject.setDataType("string");
                            newBaseObject.setContent(String.valueOf(rightData));
                            newChildRight.setDataObject(newBaseObject);
                            newRightList.add(newChildRight);
                        }
                    }
                }
            }
            if(CollectionUtils.isNotEmpty(newRightList)){
                newChild.setRight(newRightList);
            }
            // Nested children are rebuilt with the same field sets and first row and attached only
            // if some survive; the parent still needs its own left and right to be kept.
            if(CollectionUtils.isNotEmpty(filterHavingChildren.getChildren())){
                List<FilterHavingChildren> childChildren = dealChildren(filterHavingChildren.getChildren(),computeList,fieldKeys,dataFieldKeys,context,dataKey,stepIndex,alias, data);
                if(CollectionUtils.isNotEmpty(childChildren)){
                    newChild.setChildren(childChildren);
                }
            }
            //左右都存在才加入这个子条件
            if(newChild.getLeft() != null && CollectionUtils.isNotEmpty(newChild.getRight())){
                newChildren.add(newChild);
            }
        }
        return newChildren;
    }

    /**
     * Returns a copy of baseObject for the rebuilt filter, a computed field reference for
     * calculate content, or null to drop the side. A datetime type on either object returns null
     * at once, so any condition whose left side is datetime is dropped. leftBaseObject must be
     * non-null whenever baseObject is.
     */
    private BaseObject createCalculateBaseObject(BaseObject baseObject, BaseObject leftBaseObject, JSONObject computeList, Set<String> fieldKeys, Set<String> dataFieldKeys, SolutionStepContext context, String dataKey,JSONObject data) {
        if (baseObject == null || "datetime".equals(baseObject.getDataType()) || "datetime".equals(leftBaseObject.getDataType())) {
            return null;
        }
        BaseObject newBaseObject = new BaseObject();
        // Calculate content is resolved before the select and column checks, so those checks never
        // apply to it.
        if ("calculate".equals(baseObject.getContentType())) {
            //这里处理calculate
            return doCalculate(baseObject, computeList, dataFieldKeys, context, dataKey);
        }
        //contentType为const时
        if ("const".equals(baseObject.getContentType())) {
            // A const compared with an unselected column survives only if that column is a data
            // column and either a selected field's compute rule text contains "content":"<column>"
            // (e.g. a rule naming status keeps a condition on status) or its first-row value is
            // not the text "default".
            if (!fieldKeys.contains(leftBaseObject.getContent())) {
                //左边字段不在select中时，如果属于数据字段，并且别的字段有使用到改字段进行计算,就算不用在select中选出来也需要放在filter中生成
                if(dataFieldKeys.contains(leftBaseObject.getContent())) {
                    for (String fieldKey : fieldKeys) {
                        JSONArray computeArray = computeList == null ? null : computeList.getJSONArray(fieldKey);
                        if (computeArray != null && computeArray.toString().contains("\"content\":\"" + leftBaseObject.getContent() + "\"")) {
                            BeanUtils.copyProperties(baseObject, newBaseObject);
                            return newBaseObject;
                        }
                    }
                    // A null first-row value also differs from "default", so such a condition is
                    // kept.
                    String dataInfo = data.getString(leftBaseObject.getContent());
                    if(!"default".equals(dataInfo)) {
                        BeanUtils.copyProperties(baseObject, newBaseObject);
                        return newBaseObject;
                    }
                }
                return null;
            } else if ("datetime".equals(baseObject.getDataType()) || "datetime".equals(leftBaseObject.getDataType())) {
                BeanUtils.copyProperties(baseObject, newBaseObject);
                newBaseObject.setDataType("date");
                return newBaseObject;
            }
        } else if ("field".equals(baseObject.getContentType())) {
            // A field side is kept only when the left side's column is a key of the first row,
            // which drops conditions on columns the data lacks.
            if (!dataFieldKeys.contains(leftBaseObject.getContent())) {
                return null;
            }
        }

        // Other content types, and const on a selected column, are copied property by property
        // into a new object.
        BeanUtils.copyProperties(baseObject, newBaseObject);
        return newBaseObject;
    }

    /**
     * Runs the compute rules listed under the calculate name against the cached rows and returns a
     * field reference to the column the last rule produces. Rules carrying FLAG are skipped; rules
     * with overParams run first through doSpecialCal, the rest together as one calculate
     * definition. E.g. [RowNumber with overParams, newField rn; a plain rule with newField total,
     * valueType number] adds rn by sorting, then total, and returns field total of type number.
     */
    private BaseObject doCalculate(BaseObject baseObject, JSONObject computeList, Set<String> dataFieldKeys, SolutionStepContext context, String dataKey) {
        BaseObject newObject = new BaseObject();
        if (!"calculate".equals(baseObject.getContentType())) {
            return baseObject;
        }
        String computeName = baseObject.getContent();
        JSONArray newComputeJsonArray = new JSONArray();
        Map<String, JSONObject> specialComputeSelectMap = new HashMap<>();
        // computeList must hold an array under computeName.
        JSONArray computeJsonArray = computeList.getJSONArray(computeName);
        for(int i=0;i < computeJsonArray.size();i++){
            JSONObject compute = computeJsonArray.getJSONObject(i);
            // Special rules are keyed "calFunction-index", e.g. "RowNumber-0", so repeats of one
            // function stay apart.
            if(!compute.containsKey("FLAG")){
                String computeType = compute.getString("calFunction");
                if(compute.containsKey("overParams")){
                    //特殊计算
                    specialComputeSelectMap.put(computeType + "-" + i, compute);
                }else {
                    //普通计算
                    newComputeJsonArray.add(compute);
                }
            }
        }

        //特殊计算
        doSpecialCal(dataKey, context, specialComputeSelectMap);
        // The plain rules run after the special ones, on the rows those replaced.
        if(CollectionUtils.isNotEmpty(newComputeJsonArray)) {
            JSONObject schema = new JSONObject();
            schema.put("rule", newComputeJsonArray);
            JSONObject criteriaDefinition = new JSONObject();
            criteriaDefinition.put("technique", "calculate");
            criteriaDefinition.put("schema", schema);
            JSONObject jsonObject = transDefinitionConvertor.convert(criteriaDefinition);
            LOGGER.info("filterStep执行doCalculate.trans入参:{}", JSONObject.toJSONString(jsonObject));
            // Unlike the filter and sort runs, the engine gets the cached rows themselves rather
            // than a map keyed by dataKey.
            TransDataManger transDataManger = new TransDataManger(jsonObject, SolutionStepExecutionFacade.getTransDataMap().get(dataKey), context.getTenantId(), context.getEocMap(), context.getToken());
            TransEngine transEngine = ContextUtils.getBean(TransEngine.class);
            Object calculateResult = transEngine.runEngine(transDataManger);
            // On a null result the cached rows stay unchanged and the calculate object is returned
            // as it came, so the caller keeps calculate content.
            if (calculateResult == null) {
                LOGGER.info("filterStep执行doCalculate.trans出参为null");
                return baseObject;
            }
            SolutionStepExecutionFacade.getTransDataMap().put(dataKey, calculateResult);
        }
        // The result column comes from the last rule of the full list, flagged or special ones
        // included; source is kept from the calculate object and the content type becomes field.
        JSONObject lastCalculateFunction = computeJsonArray.getJSONObject(computeJsonArray.size() - 1);
        newObject.setContent(lastCalculateFunction.getString("newField"));
        newObject.setSource(baseObject.getSource());
        newObject.setContentType("field");
        newObject.setDataType(lastCalculateFunction.getString("valueType"));
        return newObject;
    }

    /**
     * 处理比较特殊的计算
     */
    private void doSpecialCal(String dataKey, SolutionStepContext context, Map<String, JSONObject> specialComputeSelectMap) {
        // Rules run in HashMap order, which need not follow their position in the list; only
        // RowNumber is handled and every other function is ignored.
        if(MapUtil.isEmpty(specialComputeSelectMap)) {
            return;
        }

        specialComputeSelectMap.forEach((k, v) -> {
            switch (v.getString("calFunction")) {
                case "RowNumber":
                    calRowNumber(context, v, dataKey);
                    break;
                default:
                    break;
            }
        });
    }

    /**
     * Sorts the cached rows through the sorts technique, grouping by the rule's partition fields
     * and naming the written column after newField, then replaces the cached rows with the engine
     * result. Each field-type partition becomes both a grouping field and an ascending sort
     * appended after the orderBy entries; other partition types are ignored. E.g. partition [dept]
     * with orderBy [salary desc] gives groups [dept] and sorts [salary desc, dept asc].
     */
    private void calRowNumber(SolutionStepContext context, JSONObject compute, String dataKey){
        //按分组和排序字段计算RowNumber
        JSONArray rowNumberGroupFields = new JSONArray();
        // overParams must be present; a missing orderBy starts an empty sort list.
        JSONArray oderByJson = compute.getJSONObject("overParams").getJSONArray("orderBy");
        if (oderByJson == null) {
            oderByJson = new JSONArray();
        }
        JSONArray partitionArray = compute.getJSONObject("overParams").getJSONArray("partition");
        if (partitionArray != null) {
            //将分组字段放到分组列表中
            for(int j = 0;j<partitionArray.size();j++) {
                JSONObject partition = partitionArray.getJSONObject(j);
                String content = partition.getString("content");
                if (("field").equalsIgnoreCase(partition.getString("contentType"))) {
                    rowNumberGroupFields.add(content);
                    DataObject dataObject = JSON.parseObject(partition.toJSONString(), DataObject.class);
                    Sort sort = new Sort();
                    sort.setDataObject(dataObject);
                    sort.setOrder("asc");
                    // The sort is appended to the orderBy array, which is the one held in the
                    // compute definition when present, so the definition may be modified.
                    oderByJson.add(JSONObject.parseObject(JSONObject.toJSONString(sort)));
                }
            }
        }

        JSONObject sortJSON = new JSONObject();
        sortJSON.put("fields",rowNumberGroupFields);
        sortJSON.put("sort",oderByJson);
        sortJSON.put("mode","custom");
        sortJSON.put("sortName",compute.getString("newField"));
        JSONObject criteriaDefinition = new JSONObject();
        criteriaDefinition.put("technique", "sorts");
        criteriaDefinition.put("schema", sortJSON);
        JSONObject jsonObject = transDefinitionConvertor.convert(criteriaDefinition);
        Map<String, Object> dataMap = new HashMap<>();
        // Only this step's rows are passed, under dataKey.
        dataMap.put(dataKey,SolutionStepExecutionFacade.getTransDataMap().get(dataKey));

        TransDataManger transDataManger = new TransDataManger(jsonObject,dataMap,context.getTenantId(),context.getEocMap(),context.getToken());
        TransEngine transEngine = ContextUtils.getBean(TransEngine.class);
        Object resultData = transEngine.runEngine(transDataManger);
        // The result replaces the cached rows even when it is null.
        SolutionStepExecutionFacade.getTransDataMap().put(dataKey,resultData);
    }

}
