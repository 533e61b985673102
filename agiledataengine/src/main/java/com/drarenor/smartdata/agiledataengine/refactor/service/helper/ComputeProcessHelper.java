/*
 * Runs window-style computations (row number, running or grand sum, partition max/min,
 * previous-row lag) and date-series generation over the current step's rows, then stores the
 * result in the execution context under the step's alias. Each handler reads rows through
 * getCurrentStepData and copies them by a JSON round trip. It splits them into partitions keyed by
 * joined field values and uses the trans engine for sorting or calculation. It then writes a new
 * array back with setData, so a later step reading the same alias sees the computed column.
 */
package com.drarenor.smartdata.agiledataengine.refactor.service.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.drarenor.athena.executionengine.trans.TransDataManger;
import com.drarenor.athena.executionengine.trans.TransEngine;
import com.drarenor.smartdata.agiledataengine.pojo.solutionstep.DataObject;
import com.drarenor.smartdata.agiledataengine.pojo.solutionstep.Sort;
import com.drarenor.smartdata.agiledataengine.refactor.context.ExecuteContext;
import com.drarenor.smartdata.agiledataengine.refactor.pojo.Step;
import com.drarenor.smartdata.agiledataengine.repository.dao.impl.DynamicDao;
import com.drarenor.smartdata.agiledataengine.service.convert.trans.ITransDefinitionConvertor;
import com.drarenor.smartdata.agiledataengine.util.CollectionUtil;
import com.drarenor.smartdata.agiledataengine.util.ContextUtils;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ComputeProcessHelper implements IComputeProcessHelper {

    private final static Logger LOGGER = LoggerFactory.getLogger(ComputeProcessHelper.class);

    /**
     * Turns the hand-built technique/schema definitions ("sorts", "calculate") into the JSON that
     * TransDataManger hands to the trans engine.
     */
    @Autowired
    private ITransDefinitionConvertor transDefinitionConvertor;

    /**
     * Used only by genDateRangeMap to evaluate the start and end date expressions in the database.
     */
    @Autowired
    private DynamicDao dynamicDao;

    /**
     * Picks the handler by exact, case-sensitive function name; any other name matches no case and
     * leaves the context unchanged.
     */
    @Override
    public void compute(ExecuteContext context, Step step, String function, JSONObject computeObj){
        switch (function){
            case "RowNumber":
                calRowNumber(context,step,computeObj);
                break;
            case "Sum":
                calCumulativeSum(context,step,computeObj);
                break;
            case "Max":
                calMaxMinOver(context,step,computeObj,true);
                break;
            case "Min":
                calMaxMinOver(context,step,computeObj,false);
                break;
            case "Lag":
                calLagOver(context,step,computeObj);
                break;
            case "DateSeries":
                calDateSeries(context,step,computeObj);
                break;
        }
    }

    /**
     * params must hold at least three entries in fixed positions: index 0 is the start expression,
     * 1 the end expression and 2 the granularity passed to generateDateSequence as its type.
     */
    private void calDateSeries(ExecuteContext context,Step step,JSONObject computeObj){
        String newField = computeObj.getString("newField");
        JSONArray params = computeObj.getJSONArray("params");
        String startTimeFunc = params.getJSONObject(0).getString("content");
        String endTimeFunc = params.getJSONObject(1).getString("content");
        String format = params.getJSONObject(2).getString("content");
        // Both expressions go into the SELECT text as given, so each must be an SQL expression the
        // database can evaluate against dual.
        Map<String,String> dateMap = genDateRangeMap(startTimeFunc,endTimeFunc);//DDL查询交由DynamicDao

        // The queried values are turned into text and must parse as ISO dates (yyyy-MM-dd) in
        // generateDateSequence; the series replaces whatever data the alias held.
        context.setData(step.getAlias(),generateDateSequence(String.valueOf(dateMap.get("startTime")),String.valueOf(dateMap.get("endTime")),format,newField));
    }

    /**
     * Builds one single-key row per period, with newField as the key; the end date is inclusive at
     * period level, and a start after the end gives an empty array.
     */
    public JSONArray generateDateSequence(String startDate, String endDate, String type, String newField){
        LocalDate start = LocalDate.parse(startDate);
        LocalDate end = LocalDate.parse(endDate);
        JSONArray result = new JSONArray();

        switch (type) {
            case "y_M":
                // Snapping to the first of the month lets a partial end month count: 2024-01-15 to
                // 2024-03-10 gives cursors Jan 1, Feb 1 and Mar 1, so 2024-01, 2024-02 and
                // 2024-03.
                LocalDate monthCursor = start.withDayOfMonth(1);
                while (!monthCursor.isAfter(end)) {
                    Map<String, String> map = new HashMap<>();
                    map.put(newField, monthCursor.format(DateTimeFormatter.ofPattern("yyyy-MM")));
                    result.add(map);
                    monthCursor = monthCursor.plusMonths(1);
                }
                break;
            case "y_Q":
                LocalDate quarterCursor = start.withDayOfMonth(1);
                while (!quarterCursor.isAfter(end)) {
                    int quarter = ((quarterCursor.getMonthValue() - 1) / 3) + 1;
                    Map<String, String> map = new HashMap<>();
                    map.put(newField, quarterCursor.getYear() + "-Q" + quarter);
                    result.add(map);
                    // Jumps to the first month of the next quarter: from February, (2-1)%3 is 1,
                    // so it adds 2 months to reach April (Q2); from January it adds 3.
                    quarterCursor = quarterCursor.plusMonths(3 - (quarterCursor.getMonthValue() - 1) % 3);
                }
                break;
            case "y":
                // Snaps to January 1 so the end year is included even when the end date falls
                // early in that year.
                LocalDate yearCursor = start.withDayOfYear(1);
                while (!yearCursor.isAfter(end)) {
                    Map<String, String> map = new HashMap<>();
                    map.put(newField, String.valueOf(yearCursor.getYear()));
                    result.add(map);
                    yearCursor = yearCursor.plusYears(1);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown type: " + type);
        }
        return result;
    }

    /**
     * Returns the single result row keyed by the aliases startTime and endTime, which
     * calDateSeries reads back by those names.
     */
    private Map<String,String> genDateRangeMap(String startTimeFunc, String endTimeFunc){
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("select ").append(startTimeFunc)
                .append(" as startTime, ")
                .append(endTimeFunc)
                .append(" as endTime from dual");
        return dynamicDao.selectDDL(sqlBuilder.toString());
    }

    /**
     * Lag with a fixed offset of one: rows are partitioned, each partition is sorted by orderBy
     * through the trans engine, and each row gets the previous row's value of the first param's
     * field.
     */
    private void calLagOver(ExecuteContext context,Step step,JSONObject computeObj){
        Object selectData = getCurrentStepData(context,step);
        //获取计算列表
        JSONArray orderByJson = computeObj.getJSONObject("overParams").getJSONArray("orderBy");
        JSONArray partitionArray = computeObj.getJSONObject("overParams").getJSONArray("partition");

        List<String> groupFields = Optional.ofNullable(partitionArray)
                .map(t -> t.stream()
                        .map(obj -> ((JSONObject) obj).getString("content"))
                        .collect(Collectors.toList()))
                .orElse(Collections.emptyList());
        // Serializing with WriteMapNullValue keeps keys whose value is null, so those fields
        // survive the round trip that copies the rows as fresh JSON maps.
        JSONArray dataArray = JSONArray.parseArray(JSON.toJSONString(selectData,SerializerFeature.WriteMapNullValue));
        List<Map<String, Object>> dataList = dataArray.stream()
                .map(obj -> (Map<String, Object>) obj)
                .collect(Collectors.toList());

        // Group by 组合 key
        Map<String, List<Map<String, Object>>> grouped = dataList.stream()
                .collect(Collectors.groupingBy(row ->
                        groupFields.stream()
                                .map(f -> String.valueOf(row.get(f)))
                                .collect(Collectors.joining("||"))
                ));
        int offset = 1;
        JSONArray resultData = new JSONArray();
        // groupingBy collects into a HashMap, so the partitions come out in hash order, not in
        // input order.
        for (List<Map<String, Object>> rows : grouped.values()) {
            //根据orderBy排序
            JSONObject criteriaDefinition = new JSONObject();
            criteriaDefinition.put("technique","sorts");

            JSONObject sortJson = new JSONObject();
            sortJson.put("sort",JSONArray.parseArray(JSONArray.toJSONString(orderByJson)));
            criteriaDefinition.put("schema",sortJson);
            JSONObject jsonObject = transDefinitionConvertor.convert(criteriaDefinition);
            LOGGER.info("lagStep执行trans入参:{}", JSONObject.toJSONString(jsonObject));
            //将数据放到dataMap中
            Map<String, Object> dataMap = new HashMap<>();
            dataMap.put(step.getAlias(),rows);
            TransDataManger transDataManger = new TransDataManger(jsonObject,dataMap,context.getTenantId(),context.getEocMap(),context.getToken());
            TransEngine transEngine = ContextUtils.getBean(TransEngine.class);
            // The engine's result is cast to a list of row maps, and the lag values are taken in
            // this sorted order.
            List<Map<String, Object>> data = (List<Map<String, Object>>) transEngine.runEngine(transDataManger);

            String newField = computeObj.getString("newField");
            String content = computeObj.getJSONArray("params").getJSONObject(0).getString("content");
            // 为每一行添加 lag 列
            for (int i = 0; i < data.size(); i++) {
                Map<String, Object> currentRow = data.get(i);
                Object lagValue = null;
                if (i >= offset) {
                    // 获取滞后行的数据（向前偏移 offset）
                    Map<String, Object> lagRow = data.get(i - offset);
                    lagValue = lagRow.get(content);
                }
                // 添加 lag 列
                currentRow.put(newField, lagValue);
                // The first offset rows of each partition are left out of the result: sorted
                // values 10, 20, 30 give two rows, 20 with lag 10 and 30 with lag 20.
                if(i >= offset){
                    resultData.add(currentRow);
                }
            }

        }
        context.setData(step.getAlias(),resultData);
    }

    /**
     * Sets the partition's largest (isMax true) or smallest value of the first param's field on
     * every row of that partition; rows keep their order within a partition.
     */
    private void calMaxMinOver(ExecuteContext context,Step step,JSONObject computeObj,boolean isMax){
        Object selectData = getCurrentStepData(context,step);
        //获取计算列表
        JSONArray partitionArray = computeObj.getJSONObject("overParams").getJSONArray("partition");

        List<String> groupFields = Optional.ofNullable(partitionArray)
                .map(t -> t.stream()
                        .map(obj -> ((JSONObject) obj).getString("content"))
                        .collect(Collectors.toList()))
                .orElse(Collections.emptyList());
        JSONArray dataArray = JSONArray.parseArray(JSON.toJSONString(selectData,SerializerFeature.WriteMapNullValue));
        List<Map<String, Object>> dataList = dataArray.stream()
                .map(obj -> (Map<String, Object>) obj)
                .collect(Collectors.toList());

        // Group by 组合 key
        Map<String, List<Map<String, Object>>> grouped = dataList.stream()
                .collect(Collectors.groupingBy(row ->
                        groupFields.stream()
                                .map(f -> String.valueOf(row.get(f)))
                                .collect(Collectors.joining("||"))
                ));
        String newField = computeObj.getString("newField");
        String content = computeObj.getJSONArray("params").getJSONObject(0).getString("content");
        JSONArray resultData = new JSONArray();
        for (List<Map<String, Object>> rows : grouped.values()) {
            // 找出当前组的最大值或最小值
            BigDecimal aggVal = rows.stream()
                    .map(r -> r.get(content))
                    .filter(Objects::nonNull)
                    .filter(v -> StringUtils.isNotEmpty(v.toString()))
                    .map(v -> new BigDecimal(v.toString()))
                    .max(isMax ? Comparator.naturalOrder() : Comparator.reverseOrder()) //max取自然序，min取逆序
                    .orElse(null);

            // 给当前组的每行都设置这个聚合值
            for (Map<String, Object> row : rows) {
                row.put(newField, aggVal);
            }
            resultData.addAll(rows);
        }
        context.setData(step.getAlias(),resultData);
    }

    /**
     * With no overParams every row gets the grand total; otherwise each partition gets a running
     * total in orderBy order, or in grouping order when no orderBy is given.
     */
    private void calCumulativeSum(ExecuteContext context,Step step,JSONObject computeObj){
        //获取当前步骤的数据
        Object tempData = getCurrentStepData(context,step);

        JSONArray dataArray = JSONArray.parseArray(JSON.toJSONString(tempData,SerializerFeature.WriteMapNullValue));
        List<Map<String, Object>> dataList = dataArray.stream()
                .map(obj -> (Map<String, Object>) obj)
                .collect(Collectors.toList());

        JSONObject overParams = computeObj.getJSONObject("overParams");
        String newField = computeObj.getString("newField");
        String content = computeObj.getJSONArray("params").getJSONObject(0).getString("content");
        if (overParams == null || overParams.isEmpty()) {
            // 无分区无排序，直接对整个数据集求总和
            BigDecimal totalSum = new BigDecimal(0);
            for (Map<String, Object> row : dataList) {
                Object val = row.get(content);
                // Numbers and non-empty strings are parsed as BigDecimal; other values, null and
                // empty strings add nothing.
                if (val instanceof Number) {
                    totalSum = totalSum.add(new BigDecimal(val.toString()));
                } else if (val instanceof String && StringUtils.isNotEmpty((String) val)) {
                    totalSum = totalSum.add(new BigDecimal((String) val));
                }
            }

            // 给每一行都添加这个总和
            JSONArray resultData = new JSONArray();
            for (Map<String, Object> row : dataList) {
                row.put(newField, totalSum);
                resultData.add(row);
            }
            context.setData(step.getAlias(), resultData);
        } else {
            JSONArray orderByJson = overParams.getJSONArray("orderBy");
            JSONArray partitionArray = overParams.getJSONArray("partition");

            List<String> groupFields = Optional.ofNullable(partitionArray)
                    .map(t -> t.stream()
                            .map(obj -> ((JSONObject) obj).getString("content"))
                            .collect(Collectors.toList()))
                    .orElse(Collections.emptyList());

            // Group by 组合 key
            Map<String, List<Map<String, Object>>> grouped = dataList.stream()
                    .collect(Collectors.groupingBy(row ->
                            groupFields.stream()
                                    .map(f -> String.valueOf(row.get(f)))
                                    .collect(Collectors.joining("||"))
                    ));

            JSONArray resultData = new JSONArray();
            for (List<Map<String, Object>> rows : grouped.values()) {
                List<Map<String, Object>> data = rows;
                // Sorting is done only when orderBy has entries; without it the running total
                // follows the rows' order within the group.
                if (orderByJson != null && !orderByJson.isEmpty()) {
                    //根据orderBy排序
                    JSONObject criteriaDefinition = new JSONObject();
                    criteriaDefinition.put("technique", "sorts");

                    JSONObject sortJson = new JSONObject();
                    sortJson.put("sort", JSONArray.parseArray(JSONArray.toJSONString(orderByJson)));
                    criteriaDefinition.put("schema", sortJson);
                    JSONObject jsonObject = transDefinitionConvertor.convert(criteriaDefinition);

                    //将数据放到dataMap中
                    Map<String, Object> dataMap = new HashMap<>();
                    dataMap.put(step.getAlias(), rows);

                    TransDataManger transDataManger = new TransDataManger(jsonObject, dataMap, context.getTenantId(), context.getEocMap(), context.getToken());
                    TransEngine transEngine = ContextUtils.getBean(TransEngine.class);
                    data = (List<Map<String, Object>>) transEngine.runEngine(transDataManger);
                }
                // 计算累计总和
                BigDecimal cumulativeSum = new BigDecimal(0);
                for (Map<String, Object> row : data) {
                    Object val = row.get(content);
                    if (val instanceof Number) {
                        cumulativeSum = cumulativeSum.add(new BigDecimal(val.toString()));
                    } else if (val instanceof String && StringUtils.isNotEmpty((String) val)) {
                        cumulativeSum = cumulativeSum.add(new BigDecimal((String) val));
                    }
                    // 将累计总和添加到当前行
                    row.put(newField, cumulativeSum);
                    resultData.add(row);
                }
            }
            context.setData(step.getAlias(), resultData);
        }
    }

    /**
     * Row numbering uses the trans engine's custom sort: partition fields become group fields and
     * extra ascending sort keys, and sortName names the column that gets the numbers.
     */
    private void calRowNumber(ExecuteContext context,Step step,JSONObject computeObj){
        Object tempData = getCurrentStepData(context,step);

        JSONArray dataArray = JSONArray.parseArray(JSON.toJSONString(tempData,SerializerFeature.WriteMapNullValue));

        JSONArray rowNumberGroupFields = new JSONArray();//rowNumber的group字段集合
        JSONArray oderByJson = computeObj.getJSONObject("overParams").getJSONArray("orderBy");
        // A missing orderBy becomes an empty array so partition sort keys can still be appended.
        if(oderByJson == null){
            oderByJson = new JSONArray();
        }
        JSONArray partitionArray = computeObj.getJSONObject("overParams").getJSONArray("partition");
        //将partition作为orderBy字段保存到oderByJson中
        if(partitionArray != null) {
            for (int j = 0; j < partitionArray.size(); j++) {
                JSONObject partition = partitionArray.getJSONObject(j);
                String content = partition.getString("content");
                if("field".equalsIgnoreCase(partition.getString("contentType"))){
                    rowNumberGroupFields.add(content);
                    DataObject dataObject = JSON.parseObject(partition.toJSONString(), DataObject.class);
                    Sort sort = new Sort();
                    sort.setDataObject(dataObject);
                    sort.setOrder("asc");
                    // Partition keys are appended after the orderBy entries, so rows are sorted by
                    // orderBy first and by the partition fields last.
                    oderByJson.add(JSONObject.parseObject(JSONObject.toJSONString(sort)));
                }else{
                    //partition是algorithmFormula
                    if (CollectionUtil.isNotEmpty(dataArray)){
                        JSONObject data = dataArray.getJSONObject(0);
                        Set<String> fieldKeys = data.keySet();
                        //进行calculate计算，写入到dataMap中
                        String newField = doRowNumberCalculate(content,computeObj,fieldKeys,getCurrentStepData(context,step),context,step.getAlias());
                        rowNumberGroupFields.add(newField);
                        DataObject dataObject = JSON.parseObject(partition.toJSONString(), DataObject.class);
                        dataObject.setContent(newField);
                        dataObject.setContentType("field");
                        Sort sort = new Sort();
                        sort.setDataObject(dataObject);
                        sort.setOrder("asc");
                        oderByJson.add(JSONObject.parseObject(JSONObject.toJSONString(sort)));
                    }
                }
            }

        }

        //用sorts实现rowNumber
        JSONObject sortJSON = new JSONObject();
        sortJSON.put("fields",rowNumberGroupFields);
        sortJSON.put("sort",oderByJson);
        sortJSON.put("mode","custom");
        sortJSON.put("sortName",computeObj.getString("newField"));
        JSONObject criteriaDefinition = new JSONObject();
        criteriaDefinition.put("technique","sorts");
        criteriaDefinition.put("schema",sortJSON);
        JSONObject jsonObject = transDefinitionConvertor.convert(criteriaDefinition);
        Map<String, Object> dataMap = new HashMap<>();
        // The data is read again here, not taken from tempData, so any column added by
        // doRowNumberCalculate above is present for the sort.
        dataMap.put(step.getAlias(),getCurrentStepData(context,step));
        TransDataManger transDataManger = new TransDataManger(jsonObject,dataMap,context.getTenantId(),context.getEocMap(),context.getToken());
        TransEngine transEngine = ContextUtils.getBean(TransEngine.class);
        Object resultData = transEngine.runEngine(transDataManger);
        context.setData(step.getAlias(),resultData);
    }

    /**
     * Looks up computeList[computeName] as an array of calculation rules and keeps only the
     * supported rules whose field parameters all exist in fieldKeys. It runs the kept rules once
     * and stores the result under dataKey. It returns the newField of the last kept rule, or null
     * when the key is absent or the calculation yields null.
     */
    public String doRowNumberCalculate(String computeName,JSONObject computeList,Set<String> fieldKeys, Object data,ExecuteContext context,String dataKey){
        //筛选可以进行计算的规则
        String newFieldName = null;
        if(!computeList.containsKey(computeName)){
            return null;
        }

        JSONArray newComputeJsonArray = new JSONArray();
        JSONArray computeJsonArray = computeList.getJSONArray(computeName);
        for (int i = 0; i < computeJsonArray.size(); i++) {
            JSONObject compute = computeJsonArray.getJSONObject(i);
            String calFunction = compute.getString("calFunction");
            //暂不支持的calFunction直接跳过
            List<String> methodList = Arrays.stream(("WEEKOFYEAROFDATE,ADD,ABS,MINUS,MULTIPLY,DIVIDE,DATEDIFFINDAYS,NUMBEROFINTERVALBYDAY,PRECISION," +
                    "FORMATDATE,ROOTING,POWER,GROWTHRATE,DATEFORMAT").split(","))
                    .collect(Collectors.toList());
            if (!methodList.contains(calFunction.toUpperCase())) {
                LOGGER.info("selectStep执行doRowNumberCalculate.trans中计算暂不支持:{}",compute.getString("calFunction"));
                continue;
            }
            JSONArray parameters = compute.getJSONArray("params");
            //不包含的计算列,直接跳过
            boolean flag = false;
            // A rule is dropped if any of its params has contentType "field" and names a field not
            // in the data; constant or other parameter types are not checked.
            for (int j = 0; j < parameters.size(); j++) {
                JSONObject parameter = parameters.getJSONObject(j);
                if(!fieldKeys.contains(parameter.getString("content")) && "field".equals(parameter.getString("contentType"))){
                    flag = true;
                    LOGGER.info("selectStep执行doRowNumberCalculate.trans中计算列不存在于数据集中:{}",parameter.toJSONString());
                }
            }
            if(!flag){
                // Each kept rule overwrites the name, so with several kept rules only the last
                // one's newField is returned.
                newFieldName = compute.getString("newField");
                newComputeJsonArray.add(compute);
            }
        }

        //进行计算
        Object calculateResult = doCalculate(newComputeJsonArray,data,context);
        if(calculateResult == null){
            LOGGER.info("selectStep.doRowNumberCalculate执行doCalculate.trans出参为null");
            return null;
        }
        // Replaces the step's data with the calculated rows, which getCurrentStepData then returns
        // to the caller.
        context.setData(dataKey,calculateResult);
        return newFieldName;
    }

    /**
     * 通过trans引擎做calculate计算
     * @param ruleJson 计算规则
     * @param data 待计算的数据
     * @param context 执行上下文
     * @return 计算结果
     */
    private Object doCalculate(JSONArray ruleJson, Object data,ExecuteContext context){
        // Wraps the rules as a "calculate" definition, converts it and runs it once over data.
        JSONObject schema = new JSONObject();
        schema.put("rule",ruleJson);
        JSONObject criteriaDefinition = new JSONObject();
        criteriaDefinition.put("technique","calculate");
        criteriaDefinition.put("schema",schema);
        JSONObject jsonObject = transDefinitionConvertor.convert(criteriaDefinition);
        LOGGER.info("selectStep执行doCalculate.trans入参:{}",JSONObject.toJSONString(jsonObject));
        // data is handed to the engine as passed, not wrapped in an alias-keyed map as the sort
        // calls do.
        TransDataManger transDataManger = new TransDataManger(jsonObject,data,context.getTenantId(),context.getEocMap(),context.getToken());
        TransEngine transEngine = ContextUtils.getBean(TransEngine.class);
        return transEngine.runEngine(transDataManger);
    }

    /**
     * Prefers data already stored under this step's alias; if there is none, it falls back to the
     * data of the step named by the step's dataset.
     */
    public Object getCurrentStepData(ExecuteContext context,Step step){
        return Optional.ofNullable(context.getData(step.getAlias()))
                .orElse(context.getData(step.getDataset().getStep()));
    }
}
