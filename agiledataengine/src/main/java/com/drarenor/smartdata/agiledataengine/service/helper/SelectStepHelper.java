/*
 * Computes window-style columns (row number, running sum, max/min, lag) and a generated date
 * series for a select step. All of them work on a row list stored under dataKey in the static map
 * returned by SolutionStepExecutionFacade.getTransDataMap(). Each handler reads that entry,
 * re-serializes it through fastjson into row maps, splits rows into partitions keyed by the joined
 * partition values, and writes its result back under the same key. Handlers therefore run one
 * after another over the same shared dataset. Sorting and expression calculation go to the
 * TransEngine bean, fed with definitions built by the injected convertor, and date bounds come
 * from a SQL query through DynamicDao.
 */
package com.drarenor.smartdata.agiledataengine.service.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.drarenor.athena.executionengine.trans.TransDataManger;
import com.drarenor.athena.executionengine.trans.TransEngine;
import com.drarenor.smartdata.agiledataengine.core.container.SolutionStepContext;
import com.drarenor.smartdata.agiledataengine.pojo.solutionstep.DataObject;
import com.drarenor.smartdata.agiledataengine.pojo.solutionstep.Select;
import com.drarenor.smartdata.agiledataengine.pojo.solutionstep.SolutionStep;
import com.drarenor.smartdata.agiledataengine.pojo.solutionstep.Sort;
import com.drarenor.smartdata.agiledataengine.repository.dao.impl.DynamicDao;
import com.drarenor.smartdata.agiledataengine.service.convert.trans.ITransDefinitionConvertor;
import com.drarenor.smartdata.agiledataengine.service.execution.impl.SolutionStepExecutionFacade;
import com.drarenor.smartdata.agiledataengine.util.ContextUtils;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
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
public class SelectStepHelper implements ISelectStepHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger(SelectStepHelper.class);

    /**
     * Turns the {technique, schema} definitions built below into the JSON definition that
     * TransEngine runs; every sort and calculate call in this class goes through it.
     */
    @Autowired
    private ITransDefinitionConvertor transDefinitionConvertor;

    /**
     * Runs the generated date-bound query in genDateRangeMap.
     */
    @Autowired
    private DynamicDao dynamicDao;

    /**
     * Processes entries in the map's iteration order. Each handler reads and rewrites the same
     * transDataMap entry, so a later function sees columns added or rows dropped by an earlier
     * one.
     */
    @Override
    public void handleOverFunction(SolutionStep solutionStep, SolutionStepContext context, Map<String, Select> overFunctionSelectMap, String dataKey) {
        // Over Function  计算
        overFunctionSelectMap.forEach((key,select) -> {
            // Only the text before the first hyphen picks the function, so keys such as "Sum-1"
            // and "Sum-2" both run the cumulative sum with their own Select. A key without a
            // hyphen is used whole, and unknown prefixes are ignored.
            switch (key.split("-")[0]) {
                case "RowNumber":
                    calRowNumber(solutionStep,context,select,dataKey);
                    break;
                case "Sum":
                    calCumulativeSum(solutionStep,context,select,dataKey);
                    break;
                case "Max":
                    // Max and Min share one routine; the boolean flag only switches the
                    // comparator.
                    calMaxMinOver(solutionStep,context,select,dataKey,true);
                    break;
                case "Min":
                    calMaxMinOver(solutionStep,context,select,dataKey,false);
                    break;
                case "Lag":
                    calLagOver(solutionStep,context,select,dataKey);
                    break;
                default:
                    break;
            }
        });
    }

    /**
     * Unlike the over functions, keys must match exactly here; only "DateSeries" is handled and
     * any other key is skipped.
     */
    @Override
    public void handleInnerCompute(SolutionStep solutionStep, SolutionStepContext context, Map<String, Select> customizeFunctionSelectMap, String dataKey) {
        // customizeFunction 计算
        customizeFunctionSelectMap.forEach((key,select) -> {
            switch (key) {
                case "DateSeries":
                    calDateSeries(solutionStep,context,select,dataKey);
                    break;
                default:
                    break;
            }
        });
    }

    /**
     * Reads the first compute entry's params by position: 0 is the start-time SQL expression, 1
     * the end-time expression, 2 the format code. It then replaces the whole dataset under dataKey
     * with the generated series, discarding any rows already there.
     */
    private void calDateSeries(SolutionStep solutionStep, SolutionStepContext context, Select select, String dataKey) {
        String computeName = select.getDataObject().getContent();
        JSONArray computeArray = solutionStep.getComputeList().getJSONArray(computeName);
        JSONArray params = computeArray.getJSONObject(0).getJSONArray("params");
        String startTimeFunc = params.getJSONObject(0).getString("content");
        String endTimeFunc = params.getJSONObject(1).getString("content");
        String format = params.getJSONObject(2).getString("content");

        Map<String,String> dateMap = genDateRangeMap(startTimeFunc, endTimeFunc);
        // String.valueOf turns a missing bound into "null", which LocalDate.parse rejects with a
        // DateTimeParseException; both values must read as ISO yyyy-MM-dd dates.
        SolutionStepExecutionFacade.getTransDataMap().put(dataKey, generateDateSequence(String.valueOf(dateMap.get("startTime")), String.valueOf(dateMap.get("endTime")),format,computeName));
    }

    /**
     * Builds one single-entry row per period from start to end inclusive, keyed by computeName.
     * The cursor is first moved to the start of its period so a partial first period is still
     * emitted. For y_M, 2023-01-31 to 2023-03-01 starts at 2023-01-01 and yields 2023-01, 2023-02
     * and 2023-03. A start in a later period than the end yields an empty list.
     */
    public static List<Map<String,String>> generateDateSequence(String startDate, String endDate, String type,String computeName) {
        LocalDate start = LocalDate.parse(startDate);
        LocalDate end = LocalDate.parse(endDate);
        List<Map<String,String>> result = new ArrayList<>();

        switch (type) {
            case "y_M":
                for (LocalDate cursor = start.withDayOfMonth(1); !cursor.isAfter(end); cursor = cursor.plusMonths(1)) {
                    Map<String,String> map = new HashMap<>();
                    map.put(computeName,cursor.format(DateTimeFormatter.ofPattern("yyyy-MM")));
                    result.add(map);
                }
                break;
            case "y_Q":
                // The step jumps to the first month of the next quarter, so a mid-quarter start
                // realigns. From 2023-02-01 the offset (2-1)%3 = 1 gives a 2-month step to
                // 2023-04-01, then steps of 3. The range 2023-02-15..2023-05-10 yields "2023-1"
                // and "2023-2".
                for (LocalDate cursor = start.withDayOfMonth(1); !cursor.isAfter(end); cursor = cursor.plusMonths(3 - ((cursor.getMonthValue() - 1) % 3))) {
                    // Months 1-3 map to quarter 1, 4-6 to 2 and so on; the label has no zero
                    // padding, e.g. "2023-3".
                    int quarter = ((cursor.getMonthValue() - 1) / 3) + 1;
                    Map<String,String> map = new HashMap<>();
                    map.put(computeName,cursor.getYear() + "-" + quarter);
                    result.add(map);
                }
                break;
            case "y":
                // Moving to January 1 lets a start late in the year still emit that year.
                for (LocalDate cursor = start.withDayOfYear(1); !cursor.isAfter(end); cursor = cursor.plusYears(1)) {
                    Map<String,String> map = new HashMap<>();
                    map.put(computeName,String.valueOf(cursor.getYear()));
                    result.add(map);
                }
                break;
            default:
                // Any format other than the three codes fails the whole compute.
                throw new IllegalArgumentException("Unknown type: " + type);
        }

        return result;
    }

    /**
     * Concatenates both expressions into one query against dual so the database evaluates them
     * together. The returned map is read by the aliases startTime and endTime.
     */
    private Map<String, String> genDateRangeMap(String startTimeFunc, String endTimeFunc) {
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("select " ).append(startTimeFunc).append(" as startTime, ").append(endTimeFunc).append(" as endTime from dual");
        return dynamicDao.selectDDL(sqlBuilder.toString());
    }

    /**
     * Running total per partition: rows are split by partition values, and each partition is
     * sorted by the configured orderBy through TransEngine. Then newField on each row gets the sum
     * of the first param's column up to and including that row. Partitions are appended in the
     * order grouped.values() returns them, which follows the HashMap from groupingBy rather than
     * input order.
     */
    private void calCumulativeSum(SolutionStep solutionStep, SolutionStepContext context, Select select, String dataKey) {
        Object selectData = SolutionStepExecutionFacade.getTransDataMap().get(dataKey);

        String computeName = select.getDataObject().getContent();
        JSONArray computeArray = solutionStep.getComputeList().getJSONArray(computeName);
        JSONArray oderByJson = computeArray.getJSONObject(0).getJSONObject("overParams").getJSONArray("orderBy");
        JSONArray partitionArray = computeArray.getJSONObject(0).getJSONObject("overParams").getJSONArray("partition");
        // A missing partition yields no fields, so every row gets the grouping key "" and the
        // whole dataset is one partition.
        List<String> groupFields = Optional.ofNullable(partitionArray).map(t -> t.stream().map(obj -> ((JSONObject)obj).getString("content")).collect(Collectors.toList())).orElse(Collections.emptyList());

        // Round-tripping through JSON with WriteMapNullValue keeps keys whose value is null, so
        // every row map still carries each column it had.
        JSONArray dataArray = JSONArray.parseArray(JSON.toJSONString(selectData, SerializerFeature.WriteMapNullValue));
        List<Map<String, Object>> dataList = dataArray.stream()
                .map(obj -> (Map<String, Object>) obj)
                .collect(Collectors.toList());

        // Keys join the partition values with "||" after String.valueOf, so region=A, year=2023
        // lands under "A||2023" and a null value groups as "null".
        Map<String, List<Map<String, Object>>> grouped = dataList.stream()
                .collect(Collectors.groupingBy(row ->
                        groupFields.stream()
                                .map(f -> String.valueOf(row.get(f)))
                                .collect(Collectors.joining("||"))
                ));
        
        List<Map<String, Object>> resultData = new ArrayList<>();
        for (List<Map<String, Object>> rows : grouped.values()) {
            JSONObject criteriaDefinition = new JSONObject();
            criteriaDefinition.put("technique", "sorts");
            JSONObject sortJson = new JSONObject();
            // The orderBy array is rebuilt from its string form, so each partition's definition
            // gets its own array.
            sortJson.put("sort",JSONArray.parseArray(JSONArray.toJSONString(oderByJson)));
            criteriaDefinition.put("schema", sortJson);

            JSONObject jsonObject = transDefinitionConvertor.convert(criteriaDefinition);

            // 传参 执行schemaTrans
            Map<String, Object> dataMap = new HashMap<>();
            dataMap.put(dataKey,rows);
            com.drarenor.athena.executionengine.trans.TransDataManger transDataManger = new com.drarenor.athena.executionengine.trans.TransDataManger(jsonObject, dataMap, context.getTenantId(), context.getEocMap(), context.getToken());
            com.drarenor.athena.executionengine.trans.TransEngine transEngine = ContextUtils.getBean(TransEngine.class);

            // The engine's result is used as the sorted row list, and the running totals follow
            // this order.
            List<Map<String, Object>> data = (List<Map<String, Object>>) transEngine.runEngine(transDataManger);

            // 累加计算
            String newField = computeArray.getJSONObject(0).getString("newField");
            String content = computeArray.getJSONObject(0).getJSONArray("params").getJSONObject(0).getString("content");
            // The total restarts at zero for every partition.
            BigDecimal cumulativeSum = new BigDecimal(0);
            for (Map<String, Object> row : data) {
                Object val = row.get(content);
                // Numbers and non-empty strings are added, while null or empty cells add nothing
                // but still receive the current total. Values 5, null, "3" give 5, 5, 8; a string
                // that is not a number throws NumberFormatException.
                if (val instanceof Number) {
                    cumulativeSum = cumulativeSum.add(new BigDecimal(val.toString()));
                } else if (val instanceof String && StringUtils.isNotEmpty((String) val)) {
                    cumulativeSum = cumulativeSum.add(new BigDecimal((String) val));
                }
                row.put(newField, cumulativeSum);
                resultData.add(row);
            }
        }
        // The previous dataset is replaced by the concatenated partitions.
        SolutionStepExecutionFacade.getTransDataMap().put(dataKey, resultData);
    }

    /**
     * Builds one sort definition for the whole dataset: the configured orderBy followed by an
     * ascending sort on each partition column. It adds the partition field list, mode "custom" and
     * the target column as sortName, then stores whatever TransEngine returns under dataKey.
     * Partition entries that are not plain fields are first computed into a new column so they can
     * be sorted and grouped on.
     */
    private void calRowNumber(SolutionStep solutionStep, SolutionStepContext context, Select select, String dataKey) {
        // 準備over函數數據集
        Object selectData = SolutionStepExecutionFacade.getTransDataMap().get(dataKey);
        JSONArray rowNumberGroupFields  = new JSONArray();
        String computeName = select.getDataObject().getContent();
        JSONArray computeArray = solutionStep.getComputeList().getJSONArray(computeName);
        JSONArray oderByJson = computeArray.getJSONObject(0).getJSONObject("overParams").getJSONArray("orderBy");
        // A missing orderBy becomes an empty array so the partition sorts can still be appended.
        if (oderByJson == null) {
            oderByJson = new JSONArray();
        }
        JSONArray partitionArray = computeArray.getJSONObject(0).getJSONObject("overParams").getJSONArray("partition");

        // partition存在的時候將分組欄位加入orderBy排序
        if (null != partitionArray) {

            for (int j = 0; j < partitionArray.size(); j++) {

                JSONObject partition = partitionArray.getJSONObject(j);
                String content = partition.getString("content");
                // A plain field partition is used directly: it goes into the grouping list and is
                // appended as an ascending sort.
                if ("field".equalsIgnoreCase(partition.getString("contentType"))) {
                    rowNumberGroupFields.add(content);
                    DataObject dataObject = JSON.parseObject(partition.toJSONString(), DataObject.class);
                    Sort sort = new Sort();
                    sort.setDataObject(dataObject);
                    sort.setOrder("asc");
                    oderByJson.add(JSONObject.parseObject(JSONObject.toJSONString(sort)));
                } else {
                    // The dataset is reread on each pass because doRowNumberCalculate may have
                    // replaced it with a version holding an earlier computed column.
                    Object tempData = SolutionStepExecutionFacade.getTransDataMap().get(dataKey);
                    JSONArray dataArray = JSONArray.parseArray(JSON.toJSONString(tempData, SerializerFeature.WriteMapNullValue));

                    // With no rows there are no column names to inspect, so this partition is left
                    // out of both the grouping and the sort.
                    if (!dataArray.isEmpty()) {
                        JSONObject data = dataArray.getJSONObject(0);

                        // Column names come from the first row only; doRowNumberCalculate uses
                        // them to drop calculations that reference absent fields.
                        Set<String> fieldKeys = data.keySet();

                        String newField = doRowNumberCalculate(content, solutionStep.getComputeList(), fieldKeys, tempData, context, dataKey);
                        rowNumberGroupFields.add(newField);

                        DataObject dataObject = JSON.parseObject(partition.toJSONString(), DataObject.class);
                        // The sort points at the computed column, marked as a field, instead of
                        // the partition expression.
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

        JSONObject sortJSON = new JSONObject();
        sortJSON.put("fields", rowNumberGroupFields);
        sortJSON.put("sort", oderByJson);
        sortJSON.put("mode", "custom");
        sortJSON.put("sortName", computeArray.getJSONObject(0).getString("newField"));

        JSONObject criteriaDefinition = new JSONObject();
        criteriaDefinition.put("technique", "sorts");
        criteriaDefinition.put("schema", sortJSON);
        JSONObject jsonObject = transDefinitionConvertor.convert(criteriaDefinition);
        // 传参 执行schemaTrans
        Map<String, Object> dataMap = new HashMap<>();
        // Read after the partition loop so the engine sees any computed partition columns.
        dataMap.put(dataKey, SolutionStepExecutionFacade.getTransDataMap().get(dataKey));
        TransDataManger transDataManger = new TransDataManger(jsonObject, dataMap, context.getTenantId(), context.getEocMap(), context.getToken());
        TransEngine transEngine = ContextUtils.getBean(TransEngine.class);

        Object resultData = transEngine.runEngine(transDataManger);
        SolutionStepExecutionFacade.getTransDataMap().put(dataKey, resultData);
    }

    /**
     * over rowNumber计算中,新增计算字段计算
     *
     * @param computeName 计算名称
     * @return 新增计算字段名
     */
    public String doRowNumberCalculate(String computeName, JSONObject computeList, Set<String> fieldKeys, Object data,
                                       SolutionStepContext context, String dataKey) {
        // Keeps the compute entries for computeName whose calFunction is in the supported list and
        // whose field parameters all exist in fieldKeys. It runs them in one calculate pass and
        // returns the newField of the last entry kept. An unknown computeName or a null engine
        // result returns null and leaves the dataset untouched; otherwise the result replaces the
        // entry under dataKey.
        String newFieldName = null;
        if (!computeList.containsKey(computeName))
            return null;

        JSONArray newComputeJsonArray = new JSONArray();
        JSONArray computeJsonArray = computeList.getJSONArray(computeName);
        for (int i = 0; i < computeJsonArray.size(); i++) {
            JSONObject compute = computeJsonArray.getJSONObject(i);
            String calFunction = compute.getString("calFunction");
            List<String> methodList = Arrays.stream("WEEKOFYEAROFDATE,ADD,ABS,MINUS,MULTIPLY,DIVIDE,DATEDIFFINDAYS,NUMBEROFINTERVALBYDAY,PRECISION,FORMATDATE,ROOTING,POWER,GROWTHRATE,DATEFORMAT".split(",")).collect(Collectors.toList());
            // The lookup is case-insensitive because calFunction is upper-cased before the check.
            if (!methodList.contains(calFunction.toUpperCase())){
                LOGGER.info("selectStep执行doRowNumberCalculate.trans中计算暂不支持:{}", compute.getString("calFunction"));
                continue;
            }
            JSONArray parameters = compute.getJSONArray("params");
            boolean flag = false;

            // 参数中的字段不存在于数据集中时跳过该计算
            for (int j = 0; j < parameters.size(); j++) {
                JSONObject parameter = parameters.getJSONObject(j);
                // Only parameters typed "field" are checked; constants and other content types
                // pass even when absent from the row keys.
                if (!fieldKeys.contains(parameter.getString("content"))
                        && "field".equals(parameter.getString("contentType"))) {
                    flag = true;
                    LOGGER.info("selectStep执行doRowNumberCalculate.trans中计算列不存在于数据集中:{}", parameter.toJSONString());
                }
            }

            // If every entry is skipped, the calculate pass still runs with an empty rule list and
            // newFieldName stays null.
            if (!flag) {
                newFieldName = compute.getString("newField");
                newComputeJsonArray.add(compute);
            }
        }

        Object calculateResult = doCalculate(newComputeJsonArray, data, context);

        if (null == calculateResult) {
            LOGGER.info("selectStep.doRowNumberCalculate执行doCalculate.trans出参为null");
            return null;
        }
        SolutionStepExecutionFacade.getTransDataMap().put(dataKey, calculateResult);
        return newFieldName;
    }

    /**
     * 计算字段
     */
    private Object doCalculate(JSONArray ruleJson,Object data,SolutionStepContext context) {
        // 組巢成計算固定格式欄位
        JSONObject schema = new JSONObject();
        // Wraps the rule list as the schema of a "calculate" technique. The data goes to the
        // engine as given, not wrapped in a map keyed by dataKey as the sort calls do.
        schema.put("rule",ruleJson);

        JSONObject criteriaDefinition = new JSONObject();
        criteriaDefinition.put("technique", "calculate");
        criteriaDefinition.put("schema",schema);
        JSONObject jsonObject = transDefinitionConvertor.convert(criteriaDefinition);
        LOGGER.info("selectStep执行doCalculate.trans入参:{}",JSONObject.toJSONString(jsonObject));

        // 传参 执行schemaTrans
        TransDataManger transDataManger = new TransDataManger(jsonObject, data, context.getTenantId(), context.getEocMap(), context.getToken());
        TransEngine transEngine = ContextUtils.getBean(TransEngine.class);

        return transEngine.runEngine(transDataManger);
    }

    /**
     * Partition-wide max or min: every row in a partition gets the same newField value. That value
     * is the largest numeric value of the first param's column within the partition, or the
     * smallest when isMax is false. No sorting is done, and orderBy is not read.
     */
    private void calMaxMinOver(SolutionStep solutionStep, SolutionStepContext context,
                           Select select, String dataKey, boolean isMax) {
        Object selectData = SolutionStepExecutionFacade.getTransDataMap().get(dataKey);

        String computeName = select.getDataObject().getContent();
        JSONArray computeArray = solutionStep.getComputeList().getJSONArray(computeName);
        JSONArray partitionArray = computeArray.getJSONObject(0)
                .getJSONObject("overParams")
                .getJSONArray("partition");

        List<String> groupFields = Optional.ofNullable(partitionArray)
                .map(t -> t.stream()
                        .map(obj -> ((JSONObject) obj).getString("content"))
                        .collect(Collectors.toList()))
                .orElse(Collections.emptyList());

        JSONArray dataArray = JSONArray.parseArray(JSON.toJSONString(selectData, SerializerFeature.WriteMapNullValue));
        List<Map<String, Object>> dataList = dataArray.stream()
                .map(obj -> (Map<String, Object>) obj)
                .collect(Collectors.toList());

        Map<String, List<Map<String, Object>>> grouped = dataList.stream()
                .collect(Collectors.groupingBy(row ->
                        groupFields.stream()
                                .map(f -> String.valueOf(row.get(f)))
                                .collect(Collectors.joining("||"))
                ));

        String newField = computeArray.getJSONObject(0).getString("newField");
        String content = computeArray.getJSONObject(0)
                .getJSONArray("params")
                .getJSONObject(0)
                .getString("content");

        List<Map<String, Object>> resultData = new ArrayList<>();

        for (List<Map<String, Object>> rows : grouped.values()) {
            // Null and empty cells are skipped, and for min the comparator is reversed so max
            // picks the smallest. Values 3, null, "7" give 7 for max and 3 for min; a partition
            // with no usable values gets null. Non-numeric text throws NumberFormatException.
            BigDecimal aggVal = rows.stream()
                    .map(r -> r.get(content))
                    .filter(Objects::nonNull)
                    .filter(v -> StringUtils.isNotEmpty(v.toString()))
                    .map(v -> new BigDecimal(v.toString()))
                    .max(isMax? Comparator.naturalOrder() : Comparator.reverseOrder())
                    .orElse(null);

            for (Map<String, Object> row : rows) {
                // These rows are new maps from the JSON round trip, so writing here leaves the row
                // objects of the previous dataset unchanged.
                row.put(newField, aggVal);
            }
            resultData.addAll(rows);
        }

        // Partitions are written back in groupingBy's HashMap order, not input order.
        SolutionStepExecutionFacade.getTransDataMap().put(dataKey, resultData);
    }

    /**
     * Previous-row value per partition: each partition is sorted by orderBy through TransEngine.
     * Then each row's newField gets the first param's column from the row one position earlier. A
     * partition sorted with values 10, 20, 30 returns two rows whose lag values are 10 and 20.
     */
    private void calLagOver(SolutionStep solutionStep, SolutionStepContext context, Select select, String dataKey) {
        Object selectData = SolutionStepExecutionFacade.getTransDataMap().get(dataKey);

        String computeName = select.getDataObject().getContent();
        JSONArray computeArray = solutionStep.getComputeList().getJSONArray(computeName);
        JSONArray orderByJson = computeArray.getJSONObject(0)
                .getJSONObject("overParams")
                .getJSONArray("orderBy");
        JSONArray partitionArray = computeArray.getJSONObject(0)
                .getJSONObject("overParams")
                .getJSONArray("partition");

        List<String> groupFields = Optional.ofNullable(partitionArray)
                .map(t -> t.stream()
                        .map(obj -> ((JSONObject) obj).getString("content"))
                        .collect(Collectors.toList()))
                .orElse(Collections.emptyList());

        JSONArray dataArray = JSONArray.parseArray(JSON.toJSONString(selectData, SerializerFeature.WriteMapNullValue));
        List<Map<String, Object>> dataList = dataArray.stream()
                .map(obj -> (Map<String, Object>) obj)
                .collect(Collectors.toList());

        Map<String, List<Map<String, Object>>> grouped = dataList.stream()
                .collect(Collectors.groupingBy(row ->
                        groupFields.stream()
                                .map(f -> String.valueOf(row.get(f)))
                                .collect(Collectors.joining("||"))
                ));

        // Changing this also changes how many leading rows of each partition are dropped below.
        int offset = 1; // lag 偏移量固定为 1

        List<Map<String, Object>> resultData = new ArrayList<>();

        for (List<Map<String, Object>> rows : grouped.values()) {
            JSONObject criteriaDefinition = new JSONObject();
            criteriaDefinition.put("technique", "sorts");
            JSONObject sortJson = new JSONObject();
            sortJson.put("sort", JSONArray.parseArray(JSONArray.toJSONString(orderByJson)));
            criteriaDefinition.put("schema", sortJson);

            JSONObject jsonObject = transDefinitionConvertor.convert(criteriaDefinition);
            LOGGER.info("lagStep执行trans入参:{}",JSONObject.toJSONString(jsonObject));

            Map<String, Object> dataMap = new HashMap<>();
            dataMap.put(dataKey, rows);
            TransDataManger transDataManger = new TransDataManger(jsonObject, dataMap,
                    context.getTenantId(), context.getEocMap(), context.getToken());
            TransEngine transEngine = ContextUtils.getBean(TransEngine.class);

            // The cast relies on the engine returning the sorted rows as a list of maps.
            List<Map<String, Object>> data = (List<Map<String, Object>>) transEngine.runEngine(transDataManger);

            String newField = computeArray.getJSONObject(0).getString("newField");
            String content = computeArray.getJSONObject(0)
                    .getJSONArray("params")
                    .getJSONObject(0)
                    .getString("content");

            // lag 运算：当前行取 offset 行之前的字段值，没有前行的行不输出
            for (int i = 0; i < data.size(); i++) {
                Map<String, Object> currentRow = data.get(i);
                Object lagValue = null;
                if (i >= offset) {
                    Map<String, Object> lagRow = data.get(i - offset);
                    lagValue = lagRow.get(content);
                }
                // The first row still gets null written into its map before being left out, so a
                // one-row partition contributes nothing.
                currentRow.put(newField, lagValue);

                if (i >= offset) {
                    resultData.add(currentRow);
                }
            }
        }

        // Rows left out here are gone from the dataset for any later over function in the same
        // call.
        SolutionStepExecutionFacade.getTransDataMap().put(dataKey, resultData);
    }
}
