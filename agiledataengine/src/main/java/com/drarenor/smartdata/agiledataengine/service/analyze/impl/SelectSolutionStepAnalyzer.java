/*
 * Runs the select part of a solution step on row data held in the shared map from
 * SolutionStepExecutionFacade.getTransDataMap(), keyed by "stepIndex-alias", and writes each
 * intermediate and final result back under that same key. executeStep sorts calculate selects into
 * over-function, DateSeries and row-level groups and hands the first two to ISelectStepHelper. It
 * then either runs row-level calculations and projects the columns, or, when there is a group-by,
 * computes calculated group keys, aggregates the rows and applies the having filter. Each
 * transformation is a JSON criteria definition with a technique name; ITransDefinitionConvertor
 * converts it and a TransEngine bean, fetched on every call, runs it. Each stage reads the map
 * entry left by the stage before it, so the order of calls inside executeStep matters.
 */
package com.drarenor.smartdata.agiledataengine.service.analyze.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.drarenor.athena.executionengine.trans.TransDataManger;
import com.drarenor.athena.executionengine.trans.TransEngine;
import com.drarenor.smartdata.agiledataengine.core.container.SolutionStepContext;
import com.drarenor.smartdata.agiledataengine.pojo.solutionstep.BaseObject;
import com.drarenor.smartdata.agiledataengine.pojo.solutionstep.DataObject;
import com.drarenor.smartdata.agiledataengine.pojo.solutionstep.DatasetObject;
import com.drarenor.smartdata.agiledataengine.pojo.solutionstep.Filter;
import com.drarenor.smartdata.agiledataengine.pojo.solutionstep.FilterHavingChildren;
import com.drarenor.smartdata.agiledataengine.pojo.solutionstep.FilterHavingChildrenRight;
import com.drarenor.smartdata.agiledataengine.pojo.solutionstep.GroupBy;
import com.drarenor.smartdata.agiledataengine.pojo.solutionstep.Having;
import com.drarenor.smartdata.agiledataengine.pojo.solutionstep.Select;
import com.drarenor.smartdata.agiledataengine.pojo.solutionstep.SolutionStep;
import com.drarenor.smartdata.agiledataengine.service.analyze.ISolutionStepAnalyzer;
import com.drarenor.smartdata.agiledataengine.service.convert.trans.ITransDefinitionConvertor;
import com.drarenor.smartdata.agiledataengine.service.execution.impl.SolutionStepExecutionFacade;
import com.drarenor.smartdata.agiledataengine.service.helper.ISelectStepHelper;
import com.drarenor.smartdata.agiledataengine.util.ContextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * @description: select分析
 **/
@Service("selectStep")
public class SelectSolutionStepAnalyzer implements ISolutionStepAnalyzer {

    private static final Logger LOGGER = LoggerFactory.getLogger(SelectSolutionStepAnalyzer.class);

    /**
     * Receives the over-function and DateSeries select maps; it is called only when those maps are
     * non-empty.
     */
    @Autowired
    private ISelectStepHelper selectStepHelper;


    /**
     * Injected through the setter below. It is used by every trans call here (group, distinct,
     * calculate, having filter) to turn a criteria definition into the engine's input.
     */
    private ITransDefinitionConvertor transDefinitionConvertor;

    @Autowired
    public void setITransDefinitionConvertor(ITransDefinitionConvertor transDefinitionConvertor) {
        this.transDefinitionConvertor = transDefinitionConvertor;
    }

    @Override
    public void executeStep(SolutionStep solutionStep, int stepIndex, SolutionStepContext context) {
        // For example, step 2 with alias "orders" gives the key "2-orders". The same key is read
        // and overwritten by every stage below.
        String dataKey = stepIndex + "-" + solutionStep.getAlias();
        // If no data is stored under the key, the whole method does nothing and the map is left
        // unchanged.
        Object selectData  = SolutionStepExecutionFacade.getTransDataMap() != null && SolutionStepExecutionFacade.getTransDataMap().containsKey(dataKey) ? SolutionStepExecutionFacade.getTransDataMap().get(dataKey) : null;
        LOGGER.info("selectStep开始执行selectData==null:{}", selectData == null ? "true" : "false");
        if (selectData != null) {
            List<Select> selectList = solutionStep.getSelect();
            //按计算函数类型对calculate维度分类：over函数、自定义函数（DateSeries）、行级计算函数
            List<Select> computeSelectList = new ArrayList<>();
            Map<String, Select> overFunctionSelectMap = new HashMap<>();
            Map<String, Select> customizeFunctionSelectMap = new HashMap<>();
            selectList.forEach(select -> {
                // Only calculate selects are classified. Field and const selects are handled
                // later, by the projections.
                if ("calculate".equals(select.getDataObject().getContentType())) {
                    String computeName = select.getDataObject().getContent();
                    // The select content is a compute name, and it maps to an ordered chain of
                    // compute items in computeList. The chain is assumed to exist; a missing name
                    // would fail here.
                    JSONArray computeArray = solutionStep.getComputeList().getJSONArray(computeName);
                    for (int j = 0; j < computeArray.size(); j++) {
                        JSONObject computeItem = computeArray.getJSONObject(j);
                        String computeType = computeItem.getString("calFunction");
                        if (computeItem.containsKey("overParams")) {
                            // overParams is checked first, so an over item is never also classed
                            // as custom or row-level. The over map is keyed by function and
                            // select, so two selects using the same function are both computed.
                            overFunctionSelectMap.put(computeType + "-" + computeName, select);
                        } else if (!computeItem.containsKey("FLAG")) {
                            // This tests whether the function name is a substring of "DateSeries",
                            // not whether the two are equal. The map is keyed by function name
                            // alone, so a later select with the same function replaces an earlier
                            // one.
                            if ("DateSeries".indexOf(computeType) != -1) {
                                customizeFunctionSelectMap.put(computeType, select);
                            }
                            // This is the row-level function list. The same list is rebuilt in
                            // createFunctionFields, doGroupCalculate and doSelectCalculate, so
                            // changes to it must be made in all four places.
                            List<String> methodList = Arrays.stream("WEEKOFYEAROFDATE,ADD,ABS,MINUS,MULTIPLY,DIVIDE,DATEDIFFINDAYS,NUMBEROFINTERVALBYDAY,PRECISION,FORMATDATE,ROOTING,POWER,GROWTHRATE,DATEFORMAT".split(",")).collect(Collectors.toList());
                            // A select whose chain has several row-level items is added only once,
                            // so its chain is calculated only once.
                            if (methodList.contains(computeType.toUpperCase()) && !computeSelectList.contains(select)) {
                                computeSelectList.add(select);
                            }
                        }
                    }
                }
            });
            //over函数处理
            if (!overFunctionSelectMap.isEmpty()) {
                selectStepHelper.handleOverFunction(solutionStep,context,overFunctionSelectMap,dataKey);
            }
            //自定义函数处理（DateSeries函数族）
            if (!customizeFunctionSelectMap.isEmpty()) {
                selectStepHelper.handleInnerCompute(solutionStep,context,customizeFunctionSelectMap,dataKey);
            }
            // This is true when the group-by list is null or empty.
            if (!CollectionUtils.isNotEmpty(solutionStep.getGroupby())) {
                JSONArray newDataArray = new JSONArray();
                if (!computeSelectList.isEmpty()) {
                    for (Select select : computeSelectList) {
                        // The entry is re-read for each select because the previous
                        // doSelectCalculate may have replaced it with calculated rows; each
                        // calculation builds on the output of the one before.
                        selectData = SolutionStepExecutionFacade.getTransDataMap().get(dataKey);
                        doSelectCalculate(select, solutionStep.getComputeList(), selectData, context, dataKey);
                    }
                }
                // Serializing and parsing again turns whatever object the map holds into a new
                // JSONArray of JSONObjects. WriteMapNullValue keeps null-valued keys, so those
                // columns still survive the projection below.
                JSONArray dataArray = JSONArray.parseArray(JSON.toJSONString(SolutionStepExecutionFacade.getTransDataMap().get(dataKey), SerializerFeature.WriteMapNullValue));
                for (int i = 0; i < dataArray.size(); i++) {
                    JSONObject newJsonObject = new JSONObject();
                    JSONObject data = dataArray.getJSONObject(i);
                    Set<String> keys = data.keySet();
                    for (String key : keys) {
                        // A key is kept when it equals some select's content. For field selects
                        // that is the column name; for calculate selects it is the compute name,
                        // not the newField.
                        if (selectList.stream().anyMatch(select -> key.equals(select.getDataObject().getContent()))) {
                            newJsonObject.put(key, data.get(key));
                        }
                    }
                    //把const类型维度添加到数据中
                    selectList.forEach(select -> {
                        // Const selects add a column named by the alias that holds the literal
                        // content, so each kept row gets the same value.
                        if ("const".equals(select.getDataObject().getContentType())) {
                            DataObject dataObject = select.getDataObject();
                            newJsonObject.put(dataObject.getAlias(), dataObject.getContent());
                        }
                    });
                    // Rows with no matching key and no const select are dropped, so the stored
                    // array can be shorter than the source.
                    if (!newJsonObject.isEmpty()) {
                        newDataArray.add(newJsonObject);
                    }
                }
                SolutionStepExecutionFacade.getTransDataMap().put(dataKey, newDataArray);
                // This fallback runs when the projection removed every row while the source had
                // rows, for example when the only selects are calculate selects whose compute
                // names are not columns. Only their chains are turned into aggregate functions.
                if (newDataArray.isEmpty() && !dataArray.isEmpty()) {
                    List<String> selectFunctionName = selectList.stream().filter(select -> "calculate".equals(select.getDataObject().getContentType())).map(select -> select.getDataObject().getContent()).collect(Collectors.toList());
                    JSONObject computeList = solutionStep.getComputeList();
                    JSONArray functionFields = createFunctionFields(selectFunctionName, computeList);
                    Map<String, Object> dataMap = new HashMap<>();
                    // dataArray holds the data as stored before projection, including the output
                    // of any row-level calculations.
                    dataMap.put(dataKey, dataArray);
                    // If no chain gives an aggregate (every one is row-level, RowNumber or fully
                    // FLAG-marked), the unprojected rows are restored.
                    if (CollectionUtils.isEmpty(functionFields)) {
                        SolutionStepExecutionFacade.getTransDataMap().put(dataKey, dataArray);
                    } else {
                        // An empty group-field list makes the aggregation run over all rows as one
                        // group.
                        Object result = doGroupTrans(new JSONArray(), functionFields, dataMap, context);
                        SolutionStepExecutionFacade.getTransDataMap().put(dataKey, result);
                    }
                }
            } else {
                //分组情况
                JSONArray groupFields = new JSONArray();
                Object tempData = SolutionStepExecutionFacade.getTransDataMap().get(dataKey);
                // If this array is empty, nothing is written in this branch. The entry stays as it
                // was and only the column projection further down runs.
                JSONArray dataArray = JSONArray.parseArray(JSON.toJSONString(tempData, SerializerFeature.WriteMapNullValue));
                if (!dataArray.isEmpty()) {
                    JSONObject data = dataArray.getJSONObject(0);
                    // The available columns are taken from the first row only. doGroupCalculate
                    // uses them to skip chain items whose field parameters are absent.
                    Set<String> fieldKeys = data.keySet();
                    for (GroupBy groupBy : solutionStep.getGroupby()) {
                        // Field group keys are added without a duplicate check; only calculated
                        // keys are checked against the list.
                        if ("field".equals(groupBy.getContentType())) {
                            groupFields.add(groupBy.getContent());
                        } else if ("calculate".equals(groupBy.getContentType())) {
                            tempData = SolutionStepExecutionFacade.getTransDataMap().get(dataKey);
                            // On success this returns a field-type GroupBy that names the
                            // calculated column, and it has stored the calculated rows under the
                            // key. Otherwise it returns the original GroupBy, whose compute name
                            // then becomes the group field.
                            GroupBy newGroupBy = doGroupCalculate(groupBy, solutionStep.getComputeList(), fieldKeys, tempData, context, dataKey);
                            if (!groupFields.contains(newGroupBy.getContent())) {
                                groupFields.add(newGroupBy.getContent());
                            }
                        }
                    }
                    Map<String, Object> dataMap = new HashMap<>();
                    // This snapshot is taken after all group-key calculations, so the aggregation
                    // sees the calculated columns.
                    dataMap.put(dataKey, SolutionStepExecutionFacade.getTransDataMap().get(dataKey));

                    JSONObject computeList = solutionStep.getComputeList();
                    Set<String> computeKeys = computeList.keySet();
                    // Every chain in computeList is considered, not only those used by selects.
                    // createFunctionFields leaves out row-level and RowNumber chains.
                    JSONArray functionFields = createFunctionFields(new ArrayList<>(computeKeys), computeList);
                    Object resultData  = SolutionStepExecutionFacade.getTransDataMap().get(dataKey);
                    //获取group函数
                    if (CollectionUtils.isNotEmpty(functionFields)) {
                        resultData = doGroupTrans(groupFields, functionFields, dataMap, context);
                        // While resultData holds the grouped rows, the entry is reset to the data
                        // read at the start of executeStep. It is overwritten with resultData at
                        // the end of this branch.
                        SolutionStepExecutionFacade.getTransDataMap().put(dataKey, selectData);
                    }
                    //构建filter结构
                    if (solutionStep.getHaving() != null && resultData != null) {
                        Having having = solutionStep.getHaving();
                        // Calculate operands in the having tree are rewritten to refer to their
                        // output columns. Dataset operands are turned into const strings carrying
                        // the dataset alias as source.
                        List<FilterHavingChildren> newChildren = dealHavingChildren(having.getChildren(), computeList, context, stepIndex, solutionStep.getDatasetObject().getAlias());
                        JSONObject criteriaDefinition = new JSONObject();
                        criteriaDefinition.put("technique", "filter");
                        Filter filter = new Filter();
                        filter.setLogic(having.getLogic());
                        // If conversion drops every child, no filter runs and the grouped rows are
                        // kept as they are.
                        if (CollectionUtils.isNotEmpty(newChildren)) {
                            filter.setChildren(newChildren);
                            // The Filter bean is passed through a JSON string so that the schema
                            // is a plain JSONObject.
                            criteriaDefinition.put("schema",JSONObject.parseObject(JSONObject.toJSONString(filter)));
                            JSONObject jsonObject = transDefinitionConvertor.convert(criteriaDefinition);
                            LOGGER.info("filterStep执行trans入参:{}", JSONObject.toJSONString(jsonObject));

                            // A new single-entry map wraps the grouped rows under the same key, so
                            // the filter sees the aggregated data and not the raw rows.
                            dataMap = new HashMap<>();
                            dataMap.put(dataKey, resultData);
                            TransDataManger transDataManger = new TransDataManger(jsonObject, dataMap, context.getTenantId(), context.getEocMap(), context.getToken());
                            TransEngine transEngine = ContextUtils.getBean(TransEngine.class);
                            resultData = transEngine.runEngine(transDataManger);
                        }
                    }
                    // Without aggregate functions or a having clause, this writes back the entry
                    // as it stood after the group-key calculations.
                    SolutionStepExecutionFacade.getTransDataMap().put(dataKey, resultData);
                }
            }
            // This second projection runs in both branches. It keeps only output column names: the
            // alias for const selects, the final newField for calculate selects, and the content
            // for the rest.
            List<String> columnList = new ArrayList<>();
            for (Select select : selectList) {
                if (select.getDataObject() != null) {
                    String contentType = select.getDataObject().getContentType();
                    // A select whose dataObject has a null content type is not handled by this
                    // switch.
                    switch (contentType) {
                        case "const":
                            columnList.add(select.getDataObject().getAlias());
                            break;
                        case "calculate":
                            String computeName = select.getDataObject().getContent();
                            JSONArray computeArray = solutionStep.getComputeList().getJSONArray(computeName);
                            // The last item of the chain names the final output column. In the
                            // group branch this matches the newFields name that
                            // createFunctionFields gives to that aggregate.
                            String newField = computeArray.getJSONObject(computeArray.size() - 1).getString("newField");
                            columnList.add(newField);
                            break;
                        default:
                            columnList.add(select.getDataObject().getContent());
                            break;
                    }

                }
            }
            // The list is empty only when no select has a dataObject; in that case the stored data
            // is left untouched.
            if (!columnList.isEmpty()) {
                Object data = SolutionStepExecutionFacade.getTransDataMap().get(dataKey);
                JSONArray dataArray = JSONArray.parseArray(JSON.toJSONString(data, SerializerFeature.WriteMapNullValue));
                JSONArray newDataArray = new JSONArray();
                for (int i = 0; i < dataArray.size(); i++) {
                    JSONObject newJsonObject = new JSONObject();
                    JSONObject rowData = dataArray.getJSONObject(i);
                    Set<String> keys = rowData.keySet();
                    for (String key : keys) {
                        if (columnList.stream().anyMatch(key::equals)) {
                            newJsonObject.put(key, rowData.get(key));
                        }
                    }
                    // A row with none of the listed columns is dropped and not kept as an empty
                    // object.
                    if (!newJsonObject.isEmpty()) {
                        newDataArray.add(newJsonObject);
                    }
                }
                SolutionStepExecutionFacade.getTransDataMap().put(dataKey, newDataArray);
            }
        }
    }



    /**
     * Builds a group criteria definition from the group fields and the aggregate function specs,
     * runs it on dataMap (keyed by the step's data key), and then removes duplicate rows. It
     * returns the engine's result object.
     */
    public Object doGroupTrans(JSONArray groupFields, JSONArray functionFields, Map<String, Object> dataMap, SolutionStepContext context) {
        JSONObject schema = new JSONObject();
        schema.put("groupFields", groupFields);
        schema.put("functionFields", functionFields);
        JSONArray distinctFields = new JSONArray();
        for (int i = 0; i < functionFields.size(); i++) {
            String methodName = functionFields.getJSONObject(i).getString("method");
            // This is a substring test against the comma-joined list, so any method name that
            // appears inside it qualifies, for example "sum" or "accsum".
            if ("count,sum,average,min,max,group,variance,stddev,accSum,accsum".contains(methodName)) {
                distinctFields.add(functionFields.getJSONObject(i).getString("newFields"));
            }
        }
        // Example: groupFields ["region"] with one "sum" function whose newFields is "total" gives
        // distinctFields ["total","region"] in the group schema.
        distinctFields.addAll(groupFields);
        schema.put("distinctFields", distinctFields);
        JSONObject criteriaDefinition = new JSONObject();
        criteriaDefinition.put("technique", "group");
        criteriaDefinition.put("schema", schema);
        JSONObject jsonObject = transDefinitionConvertor.convert(criteriaDefinition);

        LOGGER.info("selectStep执行trans入参:{}", JSONObject.toJSONString(jsonObject));
        TransDataManger transDataManger = new TransDataManger(jsonObject, dataMap, context.getTenantId(), context.getEocMap(), context.getToken());
        TransEngine transEngine = ContextUtils.getBean(TransEngine.class);
        Object result = transEngine.runEngine(transDataManger);
        // This is always true once groupFields or any listed aggregate exists. The list is already
        // inside the converted schema, so appending to it only changes what the distinct pass
        // receives: ["total","region","region"] in the example above.
        if (!distinctFields.isEmpty()) {
            distinctFields.addAll(groupFields);
            //有distinct字段时再去重
            result = doDistinctTrans(distinctFields, result, context);
        }
        return result;
    }

    /**
     * Removes duplicate rows by the given fields. Unlike doGroupTrans, it passes the data object
     * straight to TransDataManger instead of a map keyed by step.
     */
    public Object doDistinctTrans(JSONArray distinctFields, Object data, SolutionStepContext context) {
        JSONObject schema = new JSONObject();
        schema.put("distinctFields", distinctFields);
        JSONObject criteriaDefinition = new JSONObject();
        criteriaDefinition.put("technique", "distinct");
        criteriaDefinition.put("schema", schema);
        JSONObject jsonObject = transDefinitionConvertor.convert(criteriaDefinition);
        LOGGER.info("distinctStep执行trans入参:{}", JSONObject.toJSONString(jsonObject));
        TransDataManger transDataManger = new TransDataManger(jsonObject, data, context.getTenantId(), context.getEocMap(), context.getToken());
        TransEngine transEngine = ContextUtils.getBean(TransEngine.class);
        return transEngine.runEngine(transDataManger);
    }


    //生产functionField
    public JSONArray createFunctionFields(List<String> computeKeys, JSONObject computeList) {
        JSONArray functionFields = new JSONArray();
        for (String computeKey : computeKeys) {
            JSONArray computeArray = computeList.getJSONArray(computeKey);
            //跳过包含行级计算函数或RowNumber的计算
            List<String> methodList = Arrays.stream("WEEKOFYEAROFDATE,ADD,ABS,MINUS,MULTIPLY,DIVIDE,DATEDIFFINDAYS,NUMBEROFINTERVALBYDAY,PRECISION,FORMATDATE,ROOTING,POWER,GROWTHRATE,DATEFORMAT".split(",")).collect(Collectors.toList());
            // A single row-level item rules out the whole chain, because such chains are evaluated
            // per row by doSelectCalculate or doGroupCalculate instead.
            if (computeArray.stream().anyMatch(compute -> {
                String functionName = ((JSONObject) compute).getString("calFunction");
                return methodList.contains(functionName.toUpperCase()) || functionName.equalsIgnoreCase("RowNumber");
            })) {
                continue;
            }
            for (int i = 0; i < computeArray.size(); i++) {
                JSONObject compute = computeArray.getJSONObject(i);
                //带FLAG的计算项不生成group函数
                if (!compute.containsKey("FLAG")) {
                    // Example: {calFunction "SUM", params [{content "amount"}], valueType
                    // "decimal", newField "sumAmount"} becomes {method "sum", fields ["amount"],
                    // valueType "decimal", newFields "sumAmount"}.
                    JSONObject function = new JSONObject();
                    function.put("method", compute.getString("calFunction").toLowerCase());
                    JSONArray fields = new JSONArray();
                    // Only each parameter's content is used, whatever its contentType is, so const
                    // parameters are passed as field names too.
                    JSONArray parameters = compute.getJSONArray("params");
                    for (int j = 0; j < parameters.size(); j++) {
                        JSONObject parameter = parameters.getJSONObject(j);
                        fields.add(parameter.getString("content"));
                    }
                    function.put("fields", fields);
                    function.put("valueType", compute.getString("valueType"));
                    function.put("newFields", compute.getString("newField"));
                    functionFields.add(function);
                }
            }
        }
        return functionFields;
    }

    /**
     * Calculates a calculated group key with the row-level items of its chain. It returns a
     * field-type GroupBy for the resulting column, or the input unchanged when nothing could be
     * calculated.
     */
    public GroupBy doGroupCalculate(GroupBy groupBy, JSONObject computeList, Set<String> fieldKeys, Object data, SolutionStepContext context, String dataKey) {
        GroupBy newObject = new GroupBy();
        if (!"calculate".equals(groupBy.getContentType())) {
            return groupBy;
        }
        String computeName = groupBy.getContent();
        JSONArray newComputeJsonArray = new JSONArray();
        JSONArray computeJsonArray = computeList.getJSONArray(computeName);

        for (int i = 0; i < computeJsonArray.size(); i++) {
            JSONObject compute = computeJsonArray.getJSONObject(i);
            //带FLAG的计算项不参与计算
            if (!compute.containsKey("FLAG")) {
                String calFunction = compute.getString("calFunction");
                List<String> methodList = Arrays.stream("WEEKOFYEAROFDATE,ADD,ABS,MINUS,MULTIPLY,DIVIDE,DATEDIFFINDAYS,NUMBEROFINTERVALBYDAY,PRECISION,FORMATDATE,ROOTING,POWER,GROWTHRATE,DATEFORMAT".split(",")).collect(Collectors.toList());
                // Non row-level items, aggregates included, are only logged and dropped from the
                // chain; the remaining items still run.
                if (!methodList.contains(calFunction.toUpperCase())) {
                    LOGGER.info("selectStep执行doCalculate.trans中计算暂不支持:{}", compute.getString("calFunction"));
                } else {
                    boolean flag = false;
                    JSONArray parameters = compute.getJSONArray("params");
                    for (int j = 0; j < parameters.size(); j++) {
                        JSONObject parameter = parameters.getJSONObject(j);
                        // Only field-type parameters are checked against the first-row columns.
                        // fieldKeys does not include columns made by earlier items in the same
                        // chain, so an item that reads such a column is dropped.
                        if (!fieldKeys.contains(parameter.getString("content")) && "field".equals(parameter.getString("contentType"))) {
                            flag = true;
                            LOGGER.info("selectStep执行doCalculate.trans中计算列不存在于数据集中:{}", parameter.toJSONString());
                        }
                    }
                    if (!flag) {
                        newComputeJsonArray.add(compute);
                    }
                }
            }
        }
        // Returning the original GroupBy keeps the compute name as the group field, and the stored
        // data stays unchanged.
        if (CollectionUtils.isEmpty(newComputeJsonArray)) {
            return groupBy;
        }
        Object calculateResult = doCalculate(newComputeJsonArray, data, context);
        if (calculateResult == null) {
            LOGGER.info("selectStep.doGroupCalculate执行doCalculate.trans出参为null");
            return groupBy;
        }
        //更改calculate的字段信息
        JSONObject lastCalculateFunction = computeJsonArray.getJSONObject(computeJsonArray.size() - 1);
        newObject.setContent(lastCalculateFunction.getString("newField"));
        newObject.setSource(groupBy.getSource());
        newObject.setContentType("field");
        newObject.setDataType(lastCalculateFunction.getString("valueType"));
        newObject.setAlias(groupBy.getAlias());
        // The calculated rows replace the entry, so later group keys and the aggregation work on
        // them.
        SolutionStepExecutionFacade.getTransDataMap().put(dataKey, calculateResult);
        return newObject;
    }


    /**
     * Runs a select's whole compute chain as row-level calculations and stores the result under
     * dataKey. It is all or nothing: one non row-level item leaves the data untouched.
     */
    public void doSelectCalculate(Select select, JSONObject computeList, Object data, SolutionStepContext context, String dataKey) {
        if (select.getDataObject() == null) {
            return;
        }
        if (!"calculate".equals(select.getDataObject().getContentType())) {
            return;
        }
        String computeName = select.getDataObject().getContent();
        JSONArray computeJsonArray = computeList.getJSONArray(computeName);

        for (int j = 0; j < computeJsonArray.size(); j++) {
            String computeType = computeJsonArray.getJSONObject(j).getString("calFunction");
            List<String> methodList = Arrays.stream("WEEKOFYEAROFDATE,ADD,ABS,MINUS,MULTIPLY,DIVIDE,DATEDIFFINDAYS,NUMBEROFINTERVALBYDAY,PRECISION,FORMATDATE,ROOTING,POWER,GROWTHRATE,DATEFORMAT".split(",")).collect(Collectors.toList());
            // FLAG items are not skipped here, so a FLAG item with a non row-level function also
            // blocks the chain.
            if (!methodList.contains(computeType.toUpperCase())) {
                return;
            }
        }
        Object calculateResult = doCalculate(computeJsonArray, data, context);
        // A null engine result leaves the previous entry in place, so the projection works on
        // uncalculated rows.
        if (calculateResult == null) {
            LOGGER.info("selectStep.doSelectCalculate执行doCalculate.trans出参为null");
            return;
        }
        SolutionStepExecutionFacade.getTransDataMap().put(dataKey, calculateResult);
    }

    /**
     * Wraps the rule chain as a calculate technique and runs it on the data object directly. It
     * returns the engine result, which may be null.
     */
    private Object doCalculate(JSONArray ruleJson, Object data, SolutionStepContext context) {
        JSONObject schema = new JSONObject();
        schema.put("rule", ruleJson);
        JSONObject criteriaDefinition = new JSONObject();
        criteriaDefinition.put("technique", "calculate");
        criteriaDefinition.put("schema", schema);
        JSONObject jsonObject = transDefinitionConvertor.convert(criteriaDefinition);
        LOGGER.info("selectStep执行doCalculate.trans入参:{}", JSONObject.toJSONString(jsonObject));
        TransDataManger transDataManger = new TransDataManger(jsonObject, data, context.getTenantId(), context.getEocMap(), context.getToken());
        TransEngine transEngine = ContextUtils.getBean(TransEngine.class);
        return transEngine.runEngine(transDataManger);
    }


    /**
     * Rebuilds the having tree recursively for the filter technique. Left operands and data-object
     * right operands are converted by createCalculateBaseObject. Dataset right operands are
     * resolved to data now and embedded as a JSON string constant.
     */
    private List<FilterHavingChildren> dealHavingChildren(List<FilterHavingChildren> children, JSONObject computeList, SolutionStepContext context, int stepIndex, String alias) {
        List<FilterHavingChildren> newChildren = new ArrayList<>();
        if (CollectionUtils.isEmpty(children)) {
            return newChildren;
        }
        for (FilterHavingChildren filterHavingChildren : children) {
            FilterHavingChildren newChild = new FilterHavingChildren();
            newChild.setOperator(filterHavingChildren.getOperator());
            newChild.setLogic(filterHavingChildren.getLogic());
            //处理Left
            BaseObject leftObject = createCalculateBaseObject(filterHavingChildren.getLeft(), computeList);
            // A converted left is required for the node to be kept at the end of the loop.
            if (leftObject != null) {
                newChild.setLeft(leftObject);
            }
            List<FilterHavingChildrenRight> newRightList = new ArrayList<>();
            List<FilterHavingChildrenRight> rightList = filterHavingChildren.getRight();
            for (FilterHavingChildrenRight filterHavingChildrenRight : rightList) {
                FilterHavingChildrenRight newChildRight = new FilterHavingChildrenRight();
                //处理Right
                if (filterHavingChildrenRight.getDataObject() != null) {
                    //处理calculate
                    BaseObject rightObject = createCalculateBaseObject(filterHavingChildrenRight.getDataObject(), computeList);
                    if (rightObject != null) {
                        newChildRight.setDataObject(rightObject);
                    } else {
                        // A null right is dropped below, so it never reaches the filter.
                        newChildRight = null;
                    }
                } else {
                    //处理Right DatasetObject
                    DatasetObject datasetObject = filterHavingChildrenRight.getDatasetObject();
                    Object rightData = null;
                    if ("metric".equals(datasetObject.getDatasetType())) {
                        // The metric's data is looked up by alias; if absent, rightData stays
                        // null.
                        rightData = SolutionStepExecutionFacade.getMetricData(datasetObject.getAlias());
                    } else if ("step".equals(datasetObject.getDatasetType())) {
                        Map<String, Object> dataMap = SolutionStepExecutionFacade.getTransDataMap();
                        // The step's output is looked up under the raw step value as the key,
                        // which is not built with the "stepIndex-alias" form.
                        if (dataMap.containsKey(datasetObject.getStep())) {
                            rightData = dataMap.get(datasetObject.getStep());
                        }
                    } else if ("subQuery".equals(datasetObject.getDatasetType())) {
                        DatasetObjectSolutionStepAnalyzer datasetObjectSolutionStepAnalyzer = (DatasetObjectSolutionStepAnalyzer) ContextUtils.getBean("datasetObjectStep");
                        // The subquery runs as a dataset step under the current step index, and
                        // its output lands in the shared map under "stepIndex-subQueryAlias". This
                        // is read back just below.
                        datasetObjectSolutionStepAnalyzer.executeStep(datasetObject.getSubQuery(), stepIndex, context);

                        Map<String, Object> dataMap = SolutionStepExecutionFacade.getTransDataMap();
                        String key = stepIndex + "-" + datasetObject.getSubQuery().getAlias();
                        if (dataMap.containsKey(key)) {
                            rightData = dataMap.get(key);
                        }
                    }

                    //定义以下BaseObject存储刚刚得到数据，放到上面children的right中,右区为const类型,数据暂且以string类型存放
                    BaseObject baseObject = new BaseObject();
                    // The resolved rows are serialized as one string so that they fit a const
                    // operand. The source is set to the main dataset alias passed in.
                    baseObject.setContent(JSONObject.toJSONString(rightData, SerializerFeature.WriteMapNullValue));
                    baseObject.setSource(alias);
                    baseObject.setContentType("const");
                    baseObject.setDataType("string");
                    newChildRight.setDataObject(baseObject);
                }
                if (newChildRight != null) {
                    newRightList.add(newChildRight);
                }
            }
            if (CollectionUtils.isNotEmpty(newRightList)) {
                newChild.setRight(newRightList);
            }
            // Nested children are converted by the same rules. Their result is attached only if
            // non-empty.
            List<FilterHavingChildren> childChildren = dealHavingChildren(filterHavingChildren.getChildren(), computeList, context, stepIndex, alias);
            if (CollectionUtils.isNotEmpty(childChildren)) {
                newChild.setChildren(childChildren);
            }
            // A node is kept only with both a left and at least one right; dropping it also drops
            // its converted nested children.
            if (newChild.getLeft() != null && CollectionUtils.isNotEmpty(newChild.getRight())) {
                newChildren.add(newChild);
            }
        }
        return newChildren;
    }

    //创建calculate类型的baseObject
    private BaseObject createCalculateBaseObject(BaseObject baseObject, JSONObject computeList) {
        BaseObject newBaseObject = new BaseObject();
        if ("calculate".equals(baseObject.getContentType())) {
            newBaseObject = new BaseObject();
            // The operand's content is the compute name; its last chain item's newField is the
            // column that the group or calculate stages wrote.
            JSONArray computeArray = computeList.getJSONArray(baseObject.getContent());
            JSONObject lastComputeJson = computeArray.getJSONObject(computeArray.size() - 1);
            String newFieldName = lastComputeJson.getString("newField");
            newBaseObject.setContent(newFieldName);
            newBaseObject.setContentType("field");
            newBaseObject.setSource(baseObject.getSource());
            newBaseObject.setDataType(baseObject.getDataType());
            return newBaseObject;
        } else {
            // BeanUtils copies the properties shallowly, so nested objects are shared with the
            // input.
            BeanUtils.copyProperties(baseObject, newBaseObject);
        }
        return newBaseObject;
    }
}
