/*
 * Converts a list of solution steps, each a nested map describing select items, source, joins,
 * filter, grouping, having, sort, limit and unions, into one SQL string, and builds a templated
 * description of the same query as it goes. solutionStepConvert walks the steps in order and calls
 * convertQuery for each; every step but the last becomes a named WITH clause, and the last step's
 * query follows them. While SQL text is built, the helpers append description text with ${...}
 * placeholders to Analyzer.analyzerTL, store field titles in Analyzer.dataModelTL, and collect
 * labelled fragments per element kind in the map held by Analyzer.elementsTL. convertSemantic and
 * convertStepAnalysis then read those holders, replace placeholders with titles and return a
 * description or a sorted list of AnalysisItem rows. Calculated fields are compiled per query
 * alias into computeList by setComputeList, which reads the field currentStep, so currentStep must
 * point at a step before convertQuery runs.
 */
package com.drarenor.smartdata.agiledataengine.service.trans;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.smartdata.agiledataengine.metric.model.MetricDebugInfo;
import com.drarenor.smartdata.agiledataengine.metric.model.TemplateReplaceVars;
import com.drarenor.smartdata.agiledataengine.model.AnalysisItem;
import com.drarenor.smartdata.agiledataengine.model.MetricElements;
import com.drarenor.smartdata.agiledataengine.service.analyze.Analyzer;
import com.drarenor.smartdata.agiledataengine.util.CollectionUtil;
import com.drarenor.smartdata.agiledataengine.util.DateTimeUtil;
import com.drarenor.smartdata.agiledataengine.util.LogUtils;
import com.drarenor.smartdata.agiledataengine.util.MapUtils;
import com.drarenor.smartdata.agiledataengine.util.StringReplaceUtil;
import com.github.houbb.opencc4j.util.ZhTwConverterUtil;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.logging.log4j.util.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Instances keep state between calls: the step list is fixed at construction, and computeList
 * gains one entry per converted query alias.
 */
public class SolutionStepConvertToSql {

    private static final Logger LOGGER = LoggerFactory.getLogger(SolutionStepConvertToSql.class);

    /**
     * Typed view of solutionSteps, assigned at the start of solutionStepConvert.
     */
    private List<Map<String, Object>> ssList;
    /**
     * Step whose computeList setComputeList reads; solutionStepConvert sets it before each
     * convertQuery call, and it is still null if convertQuery is called first.
     */
    private Map<String, Object> currentStep;
    /**
     * Query alias mapped to calculated-field name mapped to the SQL expression for that field;
     * getComputeString reads it when a data object has contentType "calculate".
     */
    private Map<String, Map<String, String>> computeList = new HashMap<>();
    /**
     * Raw input, cast without a check to a list of step maps.
     */
    private Object solutionSteps;

    public SolutionStepConvertToSql(Object solutionSteps) {
        this.solutionSteps = solutionSteps;
    }

    /**
     * Example with steps a, b, c: the result is "WITH a AS (...)\n, b AS (...)\n" followed by c's
     * SQL, which keeps its closing semicolon. With a single step the result is that step's SQL
     * alone.
     */
    public String solutionStepConvert() {
        ssList = (List<Map<String, Object>>) solutionSteps;
        if (ssList.isEmpty()) {
            // An empty list returns empty text and adds nothing to the Analyzer holders.
            return new String("");
        }

        // init
        List<Map<String, Object>> sqlObjectList = new ArrayList<>(ssList.size());
        // One-based counter for the "Step n:" headers in the description.
        int stepNO = 1;

        for (Map<String, Object> solutionStep : ssList) {
            // Must be set before convertQuery, because setComputeList reads the calculated fields
            // of currentStep rather than its argument.
            currentStep = solutionStep;
            Map<String, Object> step = new HashMap<>();

            // 解决方法（分析）Step:
            Analyzer.analyzerTL.set(Optional.ofNullable(Analyzer.analyzerTL.get()).orElse("").concat(String.format(stepNO == 1 ? "Step %s:" : "\nStep %s:", stepNO)));

            // isUnion false makes convertQuery end this SQL with a semicolon; the WITH loop below
            // removes it for every step but the last.
            step.put("sql", convertQuery(solutionStep, false));
            // The step alias is required and becomes the WITH table name that later steps can
            // reference.
            step.put("stepName", currentStep.get("alias").toString());
            stepNO++;
            sqlObjectList.add(step);
        }

        String sql = "";
        // with (stepSql) as (\n S1(Q) \n)
        int count = 1;
        for (Object sqlObj : sqlObjectList) {
            // Every entry except the last is wrapped as a WITH table; the last entry is the main
            // query.
            if (count < sqlObjectList.size()) {
                String tableName = ((Map<String, String>) sqlObj).get("stepName").toString();
                String content = ((Map<String, String>) sqlObj).get("sql").toString();
                // Indents the continuation lines by two spaces so the body lines up inside the
                // parentheses.
                content = content.replace("\n", "\n  ");
                // replaceFirst removes the first semicolon in the text built so far; for plain
                // step SQL that is the terminator convertQuery put at the end of this step,
                // because earlier bodies already lost theirs.
                sql = sql.concat(String.format(count == 1 ? "WITH %s AS (\n  %s\n)\n" : ", %s AS (\n  %s\n)\n", tableName, content)).replaceFirst(";", "");
            } else {
                // The final query is appended as is, keeping its trailing semicolon.
                sql = sql.concat(((Map<String, String>) sqlObj).get("sql").toString());
            }
            count++;
        }
        return sql;
    }

    /**
     * Adds the predefined template models to the caller's dataModels, which changes that map. It
     * then takes the description collected in analyzerTL and fills its placeholders from the
     * merged data models. The result is returned with the SQL and the GPT explanation.
     */
    public MetricDebugInfo.SemanticItem convertSemantic(String sqlExpression, Map<String, Object> dataModels, String locale,
                                        String GPTExplain) {

        dataModels.putAll(TemplateReplaceVars.getDataModels());

        // Holds the text the convert methods appended, so a conversion must have run first.
        String originExpression = Analyzer.analyzerTL.get();

        // Only the exact locale "zh_CN" keeps the simplified text; any other value, including
        // null, is first converted to traditional characters.
        String traditionWord = StringReplaceUtil.replaceString(
                StringUtils.equals("zh_CN", locale) ? originExpression : ZhTwConverterUtil.toTraditional(originExpression),
                MapUtils.mergeMaps(dataModels, Analyzer.dataModelTL.get()));

        // Built only to log the SQL expression.
        JSONObject jsonObject = new JSONObject(4);
        jsonObject.put("sqlExpression", sqlExpression);

        LogUtils.buildAgileDataEngineLog("convertSemantic", LogUtils.SUCCESS, jsonObject.toJSONString(), traditionWord, "");

        return MetricDebugInfo.SemanticItem.builder().semanticSql(sqlExpression).semanticSqlDescription(traditionWord).explain4Gpt(GPTExplain).build();

    }

    /**
     * Turns the per-element fragments in elementsTL into display rows ordered by
     * MetricElements.getOrder. Non-condition elements give one row each; conditions give one row
     * per distinct condition. Example for metric tokens ["${m1}", ",", "${m2}", ","]: joined
     * "${m1} , ${m2} ,", titles substituted to "Sales , Cost ,", trailing comma cut, giving "Sales
     * , Cost".
     */
    public List<AnalysisItem> convertStepAnalysis(Map<String, Object> dataModels, String locale) {
        // 加入预定义的模型参数
        dataModels.putAll(TemplateReplaceVars.getDataModels());

        Map<String, Object> mergeDataModel;
        // The conversion's own titles are merged in only when the holder has a map; otherwise the
        // caller's models are used alone.
        if (Analyzer.dataModelTL.get() != null) {
            mergeDataModel = MapUtils.mergeMaps(Analyzer.dataModelTL.get(), dataModels);
        } else {
            mergeDataModel = dataModels;
        }

        // Stays the empty list when conversion below throws, since the assignment never completes.
        List<AnalysisItem> analysisItems = new ArrayList<>(4);

        try {
            // A missing element map yields an empty list rather than an error.
            analysisItems = Optional.ofNullable(Analyzer.elementsTL.get()).map(
                    maps -> maps.entrySet().stream()
                            // 按元素定义的顺序排序
                            .sorted(Comparator.comparingInt(e1 -> MetricElements.getOrder(e1.getKey())))
                            .map((entry -> {
                                // Tokens are joined with single spaces, which is why trims and ":
                                // " splits are used below.
                                String join = Strings.join(entry.getValue(), ' ');
                                // Text after the last ";" is dropped, which removes the separator
                                // left after the final condition; without any ";" the whole string
                                // is kept.
                                String trimData = StringReplaceUtil.replaceString(StringUtils.substringBeforeLast(join, ";"), mergeDataModel).trim();
                                // Any key other than "condition", in any case, produces exactly
                                // one row.
                                if (!"condition".equalsIgnoreCase(entry.getKey())) {
                                    // Removes the trailing "," that convertDatasetObject and
                                    // convertGroup add after each recorded name.
                                    String noConditionData = StringUtils.substringBeforeLast(trimData, ",").trim();
                                    AnalysisItem analysisItem = new AnalysisItem();
                                    String conditionName = MetricElements.getNameCN(entry.getKey(), locale);
                                    analysisItem.setName("group".equalsIgnoreCase(entry.getKey()) ? "" : conditionName.concat(": "));
                                    // Group rows have an empty name and a value of the form "按
                                    // <fields> <element name>".
                                    analysisItem.setValue("group".equalsIgnoreCase(entry.getKey()) ? String.format("按 %s %s", noConditionData, conditionName) : noConditionData);
                                    return Arrays.asList(analysisItem);
                                }
                                // Conditions were separated by ";" tokens, so each piece becomes
                                // its own row; blank and repeated pieces are dropped.
                                List<AnalysisItem> conditionValues = Arrays.stream(trimData.split(";"))
                                        .map(String::trim)
                                        .filter(StringUtils::isNotBlank)
                                        .distinct()
                                        .map(value -> {
                                            AnalysisItem analysisItem = new AnalysisItem();
                                            analysisItem.setName("");
                                            if (!StringUtils.isEmpty(value)) {
                                                /**
                                                 * 判断value是否满足条件，若满足条件，
                                                 * 例如：“prod_name: 开头以 测”  是以测开头
                                                 *      “prod_name: 结尾以 测”  是以测结尾
                                                 *      “row_time: 2023-08-24 00:00:00~2023-08-24 23:59:59” 是某天
                                                 *      “row_time: 2023-08-25 00:00:00~2023-09-19 23:59:59” 是开始到结束时间
                                                 *
                                                 *
                                                 */

                                                if (value.contains("开头以")) {
                                                    // Moves the match label to the end, e.g. "prod_name:
                                                    // 开头以 测" becomes "prod_name: 以 测开头".
                                                    value = value.replace("开头以", "以") + "开头";
                                                } else if (value.contains("结尾以")) {
                                                    value = value.replace("结尾以", "以") + "结尾";
                                                } else if (value.contains("~") && value.split(": ").length > 1) {
                                                    // 判断过滤条件中的时间条件
                                                    String name = value.split(": ")[0];
                                                    // Only the text between the first and second ": " is
                                                    // parsed as the range.
                                                    String[] values = value.split(": ")[1].split("~");

                                                    // Only full-day ranges are shortened; anything else
                                                    // keeps the raw text. Example "2023-08-24 00:00:00 ~
                                                    // 2023-08-24 23:59:59" gives start and end
                                                    // "2023-08-24", so the value becomes that single
                                                    // date.
                                                    if (values.length == 2 && values[0].contains("00:00:00") && values[1].contains("23:59:59")) {
                                                        String startTime = values[0].trim().split(" ")[0];
                                                        String endTime = values[1].trim().split(" ")[0];
                                                        if (startTime.equals(endTime)) {
                                                            value = startTime;
                                                        } else if (startTime.contains("-01-01") && endTime.contains("-12-31")) {
                                                            String startTimePre = startTime.split("-01-01")[0];
                                                            String endTimePre = endTime.split("-12-31")[0];
                                                            if (startTimePre.equals(endTimePre)) {
                                                                value = startTimePre + "年";
                                                            } else {
                                                                value = startTime + "~" + endTime;
                                                            }
                                                        } else if ("01".equals(startTime.split("-")[2]) && DateTimeUtil.isMonthLastDay(endTime)) {
                                                            value = startTime.substring(0, startTime.lastIndexOf("-")) + "~" + endTime.substring(0, endTime.lastIndexOf("-"));
                                                        } else {
                                                            value = startTime + "~" + endTime;
                                                        }

                                                        // Restores the field name that was split off above.
                                                        value = name + ": " + value;
                                                    }
                                                }
                                            }
                                            analysisItem.setValue(value);
                                            return analysisItem;
                                        }).collect(Collectors.toList());
                                return conditionValues;
                            })).flatMap(Collection::stream)
                            .collect(Collectors.toList())
            ).orElse(new ArrayList<>());
        } catch (Exception e) {
            // The failure is logged and the empty default list is returned.
            e.printStackTrace();
            LOGGER.error("转换标签失败，错误原因：{}", e.getMessage());
        }

        return analysisItems;
    }

    /**
     * Builds one SELECT statement with the clauses in SQL order; each optional clause is added
     * only when its key is present and non-empty. Java evaluates the format arguments left to
     * right, so the description text is appended in the same clause order. isUnion true leaves out
     * the semicolon so the SQL can sit inside parentheses.
     */
    public String convertQuery(Map<String, Object> solutionStep, boolean isUnion) {
        String queryName = solutionStep.get("alias").toString();
        // Must run before the clauses are converted, since calculated data objects look up this
        // alias. Because setComputeList reads currentStep, a subquery or union branch gets the
        // enclosing step's calculated fields under its own alias.
        computeList.put(queryName, setComputeList(queryName));

        // 拼接 SELECT/FROM/WHERE/GROUP BY/HAVING/ORDER BY/LIMIT，再处理 union
        String sql = String.format(
                "SELECT %s \n FROM %s%s%s%s%s%s",
                convertSelect((List<Map<String, Object>>) solutionStep.get("select"), queryName),
                convertFrom(solutionStep, queryName),
                (solutionStep.containsKey("filter")
                        && !CollectionUtil.isEmpty((Map<String, Object>) solutionStep.get("filter"))) ? "\n" +
                        convertWhere((Map<String, Object>) solutionStep.get("filter"), queryName, false)
                        : "",
                (solutionStep.containsKey("groupby") && !CollectionUtil.isEmpty((List<Map<String, Object>>) solutionStep.get("groupby"))) ?
                        "\n" +
                        convertGroup((List<Map<String, Object>>) solutionStep.get("groupby"), queryName)
                        : "",
                (solutionStep.containsKey("having") && !CollectionUtil.isEmpty((Map<String, Object>) solutionStep.get("having")))
                        ?
                        "\n" +
                                convertHaving((Map<String, Object>) solutionStep.get("having"), queryName)
                        : "",
                (solutionStep.containsKey("sort") && !CollectionUtil.isEmpty((List<Map<String, Object>>) solutionStep.get("sort")))
                        ?
                        "\n" +
                                convertSort((List<Map<String, Object>>) solutionStep.get("sort"), queryName)
                        : "",
                (solutionStep.containsKey("limit") && !CollectionUtil.isEmpty((Map<String, Object>) solutionStep.get("limit")))
                        ?
                        "\n" +
                                convertLimit((Map<String, Object>) solutionStep.get("limit"))
                        : ""
        );

        // With unions the query built above is parenthesised and followed by each branch; the
        // semicolon goes after everything.
        sql = String.format("%s%s",
                (solutionStep.containsKey("union") && !CollectionUtil.isEmpty((List<Map<String, Object>>) solutionStep.get("union")))
                        ? convertUnion((List<Map<String, Object>>) solutionStep.get("union"), sql)
                        : sql,
                isUnion ? "" : ";"
        );
        return sql;
    }

    /**
     * An unknown alias or field name gives empty text in the SQL.
     */
    private String getComputeString(String queryName, String contentName) {
        return computeList.containsKey(queryName) &&
                computeList.get(queryName).containsKey(contentName) ?
                computeList.get(queryName).get(contentName) :
                "";
    }

    /**
     * contentType picks the rendering and must be present. "calculate" gives the compiled
     * expression; "const" gives the literal, quoted for string and datetime with quotes doubled,
     * e.g. O'Brien becomes 'O''Brien'; "dateFormat" gives the raw content; anything else is a
     * column, e.g. source t1 and content amount give t1.amount.
     */
    private String convertDataObject(Map<String, Object> schema, String queryName) {
        String sql = "";
        if ("calculate".equals(schema.get("contentType").toString())) {
            String content = schema.get("content").toString();
            sql = getComputeString(queryName, content);
        } else if ("const".equals(schema.get("contentType").toString())) {
            sql = sql.concat(schema.get("content").toString());
            if ("string".equals(schema.get("dataType").toString()) || "datetime".equals(schema.get("dataType").toString())) {
                sql = "'".concat(sql.replace("'", "''")).concat("'");
            }
        } else if ("dateFormat".equals(schema.get("contentType").toString())) {
            sql = sql.concat(schema.get("content").toString());
        } else {
            if (schema.containsKey("source")) {
                sql = String.format("%s.%s", schema.get("source").toString(), schema.get("content").toString());
            } else {
                sql = schema.get("content").toString();
            }
        }
        return sql;
    }

    /**
     * Concatenates the pattern of each right-hand item with no separator.
     */
    private String convertDataObjectForlike(List<Map<String, Object>> schema) {
        String sql = "";
        for (Map<String, Object> step : schema) {
            sql = sql.concat(convertDataObjectForlike(step));
        }
        return sql;
    }

    /**
     * Builds a quoted LIKE pattern, escaping quotes the same way as constants, e.g. fm with ab'c
     * gives '%ab''c%'. Only constant data objects produce a pattern; other content types or
     * operators leave it empty, but an alias is still appended.
     */
    private String convertDataObjectForlike(Map<String, Object> schema) {
        String sql = "";
        if (schema.containsKey("dataObject")) {

            if ("const".equals(((Map<String, Object>) schema.get("dataObject")).get("contentType").toString())) {
                String likeParams = ((Map<String, Object>) schema.get("dataObject")).get("content").toString();
                if ("pm".equals(schema.get("operator"))) {
                    // pm --> '%likeParams'
                    sql = sql.concat("'").concat("%").concat(likeParams.replace("'", "''")).concat("'");
                } else if ("sm".equals(schema.get("operator"))) {
                    // sm --> 'likeParams%'
                    sql = sql.concat("'").concat(likeParams.replace("'", "''")).concat("%'");
                } else if ("fm".equals(schema.get("operator"))) {
                    // fm --> '%likeParams%'
                    sql = sql.concat("'%").concat(likeParams.replace("'", "''")).concat("%'");
                }

                // 解决方法 (条件)：
                Analyzer.analyzerTL.set(Optional.ofNullable(Analyzer.analyzerTL.get()).orElse("").concat(String.format("'%s'", likeParams)));

                // 用map存储表达式的参数
                Analyzer.elementsTL.get().computeIfAbsent(MetricElements.CONDITION.name, k -> new ArrayList<>(4)).add(String.format("'%s'", likeParams));

            }
            // alias
            if (((Map<String, Object>) schema.get("dataObject")).containsKey("alias")) {
                sql = sql.concat(" AS ").concat(((Map<String, Object>) schema.get("dataObject")).get("alias").toString());
            }
        }
        return sql;
    }

    /**
     * The first key present among metric, table, step and subQuery wins, and the name is tagged
     * with its kind, e.g. metric "sales" gives "sales[metric]". A subquery is converted with
     * isUnion true so no semicolon lands inside its parentheses.
     */
    private String convertDatasetObject(Map<String, Object> schema) {
        String sql = "";
        if (schema.containsKey("metric")) {
            sql = sql.concat(schema.get("metric").toString()).concat("[metric]");

            // 解决方法（语义）:  指标来源: schema.get("metric").toString()
            Analyzer.analyzerTL.set(Optional.ofNullable(Analyzer.analyzerTL.get()).orElse("").concat(String.format("\n %s: ${%s}", TemplateReplaceVars.METRIC.getValueDes(), schema.get("metric").toString())));

            // 用map存储表达式的参数
            List<String> dsEle = Analyzer.elementsTL.get().computeIfAbsent(MetricElements.METRICSOURCE.name, k -> new ArrayList<>(4));
            // Each metric is recorded once, followed by a "," separator that convertStepAnalysis
            // later trims.
            String metric = String.format("${%s}", schema.get("metric").toString()).trim();
            if (!dsEle.contains(metric)) {
                dsEle.add(metric);
                dsEle.add(",");
            }
        } else if (schema.containsKey("table")) {
            sql = sql.concat(schema.get("table").toString()).concat("[table]");
        } else if (schema.containsKey("step")) {
            sql = sql.concat(schema.get("step").toString()).concat("[step]");
        } else if (schema.containsKey("subQuery")) {
            sql = sql.concat("(")
                    .concat(convertQuery((Map<String, Object>) schema.get("subQuery"), true))
                    .concat(")");
        }
        if (schema.containsKey("alias") && !schema.get("alias").toString().isEmpty()) {
            sql = sql.concat(" AS ").concat(schema.get("alias").toString());
        }
        return sql;
    }

    /**
     * Each item is prefixed with ", " and the first one is removed at the end, e.g. ", a, b AS x"
     * becomes "a, b AS x". Plain data objects also register their title in dataModelTL so
     * description placeholders can be resolved.
     */
    private String convertSelect(List<Map<String, Object>> schema, String queryName) {
        if (schema.size() <= 0) {
            return "";
        }

        String sql = "";
        for (Map<String, Object> selectObject : schema) {
            Map<String, Object> selectUnit = new HashMap<>();
            String alias = "";

            sql = sql.concat(", ");
            if (selectObject.containsKey("dataObject")) {
                selectUnit = (Map<String, Object>) selectObject.get("dataObject");
                String contentType = (String) selectUnit.get("contentType");
                // Reuses the held map or starts a new one; it is set back below so later calls see
                // the added titles.
                Map tlMap = Optional.ofNullable(Analyzer.dataModelTL.get()).orElse(new HashMap<>(8));
                // Keys drop "#" to match the ${...} placeholders built elsewhere. The title comes
                // from language.title for the current locale, falling back to the plain title.
                tlMap.put(
                        ((String) selectUnit.get("alias")).replaceAll("#", ""), Optional.ofNullable((Map<String, Map<String, Object>>) selectUnit.get("language")).map((languageMap) -> languageMap.get("title")).map((lang) -> lang.get(Analyzer.localeTL.get())).orElse(selectUnit.get("title")));
                tlMap.put(
                        ((String) selectUnit.get("content")).replaceAll("#", ""),
                        Optional.ofNullable((Map<String, Map<String, Object>>) selectUnit.get("language")).map((languageMap) -> languageMap.get("title")).map((lang) -> lang.get(Analyzer.localeTL.get())).orElse(selectUnit.get("title")));
                Analyzer.dataModelTL.set(tlMap);
                sql = sql.concat(convertDataObject(selectUnit, queryName));
            } else if (selectObject.containsKey("datasetObject")) {
                selectUnit = (Map<String, Object>) selectObject.get("datasetObject");
                sql = sql.concat("(")
                        .concat(convertQuery(selectUnit, false))
                        .concat(")");
            }
            // The alias is read from whichever map was used; an empty alias adds no AS clause.
            alias = (String) selectUnit.get("alias");
            if (!alias.isEmpty()) {
                sql = sql.concat(" AS ").concat(alias);
            }
        }
        return sql.replaceFirst(", ", "");
    }

    private String convertFrom(Map<String, Object> schema, String queryName) {
        // Joins are converted before the main dataset, so a metric in a join is recorded in the
        // description ahead of the main one.
        String join = schema.containsKey("join") ? convertJoin((List<Map<String, Object>>) schema.get("join"), queryName) : "";
        return convertDatasetObject((Map<String, Object>) schema.get("datasetObject")) + join;
    }

    /**
     * Each part is prefixed with " <logic> " and the first prefix is removed at the end, e.g. "
     * AND a AND b" becomes "a AND b". Nested groups recurse; a group with more than one child is
     * parenthesised unless it is the root. After each leaf a separator is added to the condition
     * elements: ";" for most types, and "~" or ";" for dates, chosen by doubleTimePart.
     */
    private String convertConditions(Map<String, Object> schema, String queryName, boolean rootLevel) {
        String sql = "";

        // Counts date conditions in this group; convertSingleCondition receives it by value and
        // only reads it.
        Integer doubleTimePart = 0;
        if (schema.containsKey("children")) {
            String logicString = schema.get("logic").toString();
            List<Map<String, Object>> childrenList = (List<Map<String, Object>>) schema.get("children");

            for (Map<String, Object> condition : childrenList) {
                if (!condition.containsKey("children")) {

                    String dataType = (String) ((Map<String, Object>) condition.get("left")).get("dataType");
                    String operator = (String) condition.get("operator");

                    // isJoin false makes the leaf record its description and condition elements.
                    sql = sql.concat(String.format(" %s %s", logicString, convertSingleCondition(condition, queryName, false, doubleTimePart)));

                    // 解决方法 （条件）：
                    Analyzer.analyzerTL.set(Optional.ofNullable(Analyzer.analyzerTL.get()).orElse("").concat(String.format(" ${%s} ", logicString)));
                    if (!"datetime".equalsIgnoreCase(dataType) && !"date".equalsIgnoreCase(dataType)) {
                        Analyzer.elementsTL.get().computeIfAbsent(MetricElements.CONDITION.name, k -> new ArrayList<>(4)).add(";");
                    } else {
                        // 如果过滤条件是时间并且是一个区间
                        if (doubleTimePart == 0 && ("lte".equalsIgnoreCase(operator) || "lt".equalsIgnoreCase(operator))) {
                            // 加入 ~
                            doubleTimePart++;
                        }

                        // 主要是为了在<= 的情况加入                       &&  <= 操作符后面的允许加  ; 而不是 ~
                        doubleTimePart = doubleTimePart % 2;
                        if (doubleTimePart != 1) {
                            Analyzer.elementsTL.get().computeIfAbsent(MetricElements.CONDITION.name, k -> new ArrayList<>(4)).add("~");
                        } else {
                            Analyzer.elementsTL.get().computeIfAbsent(MetricElements.CONDITION.name, k -> new ArrayList<>(4)).add(";");
                        }
                        doubleTimePart++;
                    }
                }
                String otherSql = "";
                // Only children with a non-empty list of their own are converted as nested groups.
                if (condition.containsKey("children") && ((List<Map<String, Object>>) condition.get("children")).size() > 0) {
                    otherSql = convertConditions(condition, queryName, false);
                }

                if (!otherSql.isEmpty()) {
                    sql = String.format("%s %s %s", sql, logicString, otherSql);
                }
            }

            // 删除后缀逻辑表达式
            Analyzer.analyzerTL.set(StringUtils.substringBeforeLast(Analyzer.analyzerTL.get(), String.format(" ${%s} ", logicString)));
            // If the first part is a nested group, the text starts with " <logic> " from the
            // format above, and that prefix is what gets removed.
            sql = sql.replaceFirst(" " + logicString + " ", "");
            if (childrenList.size() > 1 && !rootLevel) {
                sql = String.format("(%s)", sql);
            }
        }
        return sql;
    }

    /**
     * Renders "left operator right" as SQL. Unless isJoin is true, it also appends the description
     * and pushes readable tokens to the condition elements. For date or datetime fields the
     * operator token is left out, and the field name is added only on an even counter, so a
     * two-part range names its field once.
     */
    private String convertSingleCondition(Map<String, Object> schema, String queryName, boolean isJoin, Integer doubleTimePart) {
        String sql = "";

        // 解决方法 （条件）：
        List<String> conditionEle = Analyzer.elementsTL.get().computeIfAbsent(MetricElements.CONDITION.name, k -> new ArrayList<>(4));
        boolean isTimeCondition = false;
        if (schema.containsKey("left") && ((Map<String, Object>) schema.get("left")).size() > 0) {
            String dataType = (String) ((Map<String, Object>) schema.get("left")).get("dataType");
            String operator = (String) schema.get("operator");
            sql = sql.concat(convertDataObject((Map<String, Object>) schema.get("left"), queryName));

            if (!isJoin) {
                Analyzer.analyzerTL.set(Optional.ofNullable(Analyzer.analyzerTL.get()).orElse("").concat(String.format("${%s}", ((Map<String, Object>) schema.get("left")).get("content")).replaceAll("#", "")));
                if ("datetime".equalsIgnoreCase(dataType) || "date".equalsIgnoreCase(dataType)) {
                    // 如果奇数次  是连接符  偶数次字段名
                    isTimeCondition = true;
                    if (doubleTimePart % 2 != 1) {
                        // 时间类型能确定值 新增 “:” 例如 row_time: 2023-08-24 00:00:00~2023-08-24 23:59:59 或者row_time:
                        conditionEle.add(String.format("${%s}:", ((Map<String, Object>) schema.get("left")).get("content")).replaceAll("#", ""));
                    }
                    // A first condition that is an upper bound marks an open start with "-" and
                    // "~".
                    if (doubleTimePart == 0 && ("lte".equalsIgnoreCase(operator) || "lt".equalsIgnoreCase(operator))) {
                        // 加入 ~  开始和结束
                        Analyzer.elementsTL.get().computeIfAbsent(MetricElements.CONDITION.name, k -> new ArrayList<>(4)).addAll(Arrays.asList("-", "~"));
                    }
                } else {
                    conditionEle.add(String.format("${%s}", ((Map<String, Object>) schema.get("left")).get("content")).replaceAll("#", ""));
                }
            }
        }

        // Without an operator this stays empty, and the right side falls through to the general
        // branch.
        String opr = "";
        if (schema.containsKey("operator")) {
            opr = schema.get("operator").toString();
            sql = sql.concat(convertOperator(opr));

            if (!isJoin) {
                // The description uses the SQL symbol, while the elements below use a word.
                Analyzer.analyzerTL.set(Optional.ofNullable(Analyzer.analyzerTL.get()).orElse("").concat(String.format(" %s ", convertOperator(opr))));

                // 时间的不需要操作符的解析了
                if (!isTimeCondition) {
                    String oprStr = convertOperator(opr);
                    // in and nin, the null checks, neq and the match operators get Chinese word
                    // labels; any other operator keeps its trimmed symbol, e.g. "=".
                    if (opr.equals("in") || opr.equals("nin")) {
                        oprStr = opr.equals("in") ? "在" : "不在";
                        conditionEle.add(oprStr);
                    } else if (opr.equals("is_null")) {
                        oprStr = "为空";
                        conditionEle.add(oprStr);
                    } else if (opr.equals("is_not_null")) {
                        oprStr = "不为空";
                        conditionEle.add(oprStr);
                    } else if (opr.equals("neq")) {
                        oprStr = "不等于";
                        conditionEle.add(oprStr);
                    } else if (opr.equals("pm") || opr.equals("sm")) {
                        oprStr = opr.equals("pm") ? "开头以" : "结尾以";
                        conditionEle.add(oprStr);
                    } else if (opr.equals("fm")) {
                        oprStr = "包含";
                        conditionEle.add(oprStr);
                    } else {
                        // = <= >=
                        conditionEle.add(String.format("%s", oprStr).trim());
                    }
                }
            }
        }

        // right may be a single map or a list; a single map is wrapped so every branch works on a
        // list, and an empty list adds nothing.
        if (schema.containsKey("right")
                && ((schema.get("right") instanceof List) ? (List<Map<String, Object>>) schema.get("right")
                : Arrays.asList((Map<String, Object>) schema.get("right"))).size() > 0) {

            // Match operators render their pattern; the elements get it with quotes removed.
            if (opr.equals("pm") || opr.equals("sm") || opr.equals("fm")) {
                List<Map<String, Object>> right = (schema.get("right") instanceof List)
                        ? (List<Map<String, Object>>) schema.get("right")
                        : Arrays.asList((Map<String, Object>) schema.get("right"));
                String likeOprCondition = convertDataObjectForlike(right);
                sql = sql.concat(likeOprCondition);

                if (!isJoin) {
                    Analyzer.analyzerTL.set(Optional.ofNullable(Analyzer.analyzerTL.get()).orElse("").concat(String.format(" %s ", likeOprCondition)));
                    conditionEle.add(String.format("%s", likeOprCondition.replaceAll("'", "")));
                }
            } else if (opr.equals("in") || opr.equals("nin")) {
                // Values are comma-joined in parentheses, e.g. ('a', 'b'); the element gets "(a,
                // b) ".
                String rightSql = rightParam(((schema.get("right") instanceof List) ? (List<Map<String, Object>>) schema.get("right")
                        : Arrays.asList((Map<String, Object>) schema.get("right"))), queryName, opr);
                sql = sql.concat(String.format("(%s)", rightSql));

                if (!isJoin) {
                    Analyzer.analyzerTL.set(Optional.ofNullable(Analyzer.analyzerTL.get()).orElse("").concat(String.format(" (%s) ", rightSql)));
                    conditionEle.add(String.format("%s", String.format("(%s) ", rightSql.replaceAll("'", ""))));
                }
            } else {
                List<Map<String, Object>> rightListMap = (schema.get("right") instanceof List)
                        ? (List<Map<String, Object>>) schema.get("right")
                        : Arrays.asList((Map<String, Object>) schema.get("right"));
                String rightPa = rightParam(rightListMap, queryName, opr);
                sql = sql.concat(rightPa);

                if (!isJoin) {
                    // 如果是常量  直接取   获取字段名的中文信息
                    String rightCondition = (String) Optional.ofNullable(rightListMap).map((mp) -> rightListMap.get(0)).map((dataObj) -> (Map<String, Object>) dataObj.get("dataObject")).map((obj) -> {
                        return "const".equalsIgnoreCase((String) obj.get("contentType")) ? obj.get("content") : String.format("${%s}", ((String) obj.get("content")).replaceAll("#", ""));
                    }).orElse(rightPa);
                    Analyzer.analyzerTL.set(Optional.ofNullable(Analyzer.analyzerTL.get()).orElse("").concat(String.format(" %s ", rightCondition.replaceAll("'", ""))));
                    conditionEle.add(String.format("%s", rightCondition.replaceAll("'", "")));
                }
            }
        }
        return sql;
    }

    /**
     * Only in and nin separate values with ", " (the leading one is removed); other operators
     * concatenate items with nothing between.
     */
    private String rightParam(List<Map<String, Object>> right, String queryName, String opr) {
        String sql = "";
        for (Map<String, Object> fieldObj : right) {
            if ("in".equals(opr) || "nin".equals(opr)) {
                sql = sql.concat(", ");
            }
            sql = sql.concat(rightParam(fieldObj, queryName));
        }
        if ("in".equals(opr) || "nin".equals(opr)) {
            sql = sql.replaceFirst(", ", "");
        }
        return sql;
    }

    /**
     * Falls back to reading source and content straight from the item when it has neither a
     * dataObject nor a datasetObject.
     */
    private String rightParam(Map<String, Object> right, String queryName) {
        String sql = "";
        if (right.containsKey("dataObject")) {
            sql = convertDataObject((Map<String, Object>) right.get("dataObject"), queryName);
        } else if (right.containsKey("datasetObject")) {
            sql = convertDatasetObject((Map<String, Object>) right.get("datasetObject"));
        } else {
            if (right.containsKey("source")) {
                sql = String.format("%s.%s", right.get("source").toString(), right.get("content").toString());
            } else {
                sql = right.get("content").toString();
            }
        }
        return sql;
    }

    /**
     * Each unit gives " <joinType> <dataset> ON c1 AND c2", e.g. " LEFT JOIN t2[table] AS b ON
     * a.id = b.id". The conditions use isJoin true with counter 0, so they add nothing to the
     * description or elements.
     */
    private String convertJoin(List<Map<String, Object>> schema, String queryName) {
        String sql = "";
        for (Map<String, Object> joinUnit : schema) {
            if (joinUnit.containsKey("joinType") && !joinUnit.get("joinType").toString().isEmpty()) {
                sql = sql.concat(" ").concat(joinUnit.get("joinType").toString());
            }
            if (joinUnit.containsKey("datasetObject") && ((Map<String, Object>) joinUnit.get("datasetObject")).size() > 0) {
                sql = sql.concat(" ").concat(convertDatasetObject((Map<String, Object>) joinUnit.get("datasetObject")));
            }
            if (joinUnit.containsKey("on") && ((List<Map<String, Object>>) joinUnit.get("on")).size() > 0) {
                List<Map<String, Object>> conditionList = (List<Map<String, Object>>) joinUnit.get("on");
                sql = sql.concat(" ON ");
                String onSql = "";
                for (Map<String, Object> condition : conditionList) {
                    onSql = onSql.concat(" AND ").concat(convertSingleCondition(condition, queryName, true, 0));
                }
                sql = sql.concat(onSql.replaceFirst(" AND ", ""));
            }
        }
        return sql;
    }

    /**
     * Output is produced only when children is non-empty. For a filter it writes "WHERE " and the
     * filter header; for having both are left to convertHaving. rootLevel true keeps the top-level
     * group unparenthesised.
     */
    private String convertWhere(Map<String, Object> schema, String queryName, boolean isHaving) {
        String sql = "";
        if (!schema.isEmpty() && schema.containsKey("children") && !((List<Map<String, Object>>) schema.get("children")).isEmpty()) {

            // having 和 where 合并

            sql = !isHaving ? sql.concat("WHERE ") : "";
            Analyzer.analyzerTL.set(isHaving ? (Optional.ofNullable(Analyzer.analyzerTL.get()).orElse("")) : Optional.ofNullable(Analyzer.analyzerTL.get()).orElse("").concat(String.format("\n %s: ", TemplateReplaceVars.WHERE.getValueDes())));

            sql = sql.concat(convertConditions(schema, queryName, true));
        }
        return sql;
    }

    /**
     * Builds "GROUP BY a, b" by removing the first ", ". The description gets "${field}" names
     * with "#" removed, e.g. "#region" becomes "${region}". Each name is recorded once in the
     * group elements, followed by ",".
     */
    private String convertGroup(List<Map<String, Object>> schema, String queryName) {
        String sql = "GROUP BY ";
        Analyzer.analyzerTL.set(Optional.ofNullable(Analyzer.analyzerTL.get()).orElse("").concat(String.format("\n %s:", TemplateReplaceVars.GROUP.getValueDes())));
        List<String> groupCons = Lists.newArrayListWithCapacity(8);
        for (Map<String, Object> field : schema) {
            // The SQL uses the full data object rendering, while the placeholder below uses the
            // raw content.
            String groupName = convertDataObject(field, queryName);

            groupCons.add(String.format("${%s}", field.get("content")).trim().replaceAll("#", ""));
            sql = sql.concat(", ").concat(groupName);
        }
        Analyzer.analyzerTL.set(Optional.ofNullable(Analyzer.analyzerTL.get()).orElse("").concat(String.format(" %s", Strings.join(groupCons, ','))));

        // 用map存储表达式的参数
        List<String> groupEles = Analyzer.elementsTL.get().computeIfAbsent(MetricElements.GROUP.name, k -> new ArrayList<>(4));
        groupCons.forEach(
                item -> {
                    if (!groupEles.contains(item)) {
                        groupEles.add(item);
                        groupEles.add(",");
                    }
                }
        );
        sql = sql.replaceFirst(", ", "");
        return sql;
    }

    /**
     * The header is added here because convertWhere skips both the header and the WHERE keyword
     * when isHaving is true.
     */
    private String convertHaving(Map<String, Object> schema, String queryName) {
        Analyzer.analyzerTL.set(Optional.ofNullable(Analyzer.analyzerTL.get()).orElse("").concat(String.format("\n %s:", TemplateReplaceVars.HAVING.getValueDes())));
        return String.format("HAVING %s", convertWhere(schema, queryName, true));
    }

    /**
     * Starts as "ORDER BY, a ASC, b DESC" and the replacement turns it into "ORDER BY a ASC, b
     * DESC". Each field must carry a dataObject and an order.
     */
    private String convertSort(List<Map<String, Object>> schema, String queryName) {
        String sql = "ORDER BY";

        Analyzer.analyzerTL.set(Optional.ofNullable(Analyzer.analyzerTL.get()).orElse("").concat(String.format("\n %s:", TemplateReplaceVars.SORT.getValueDes())));

        List<String> sortCons = Lists.newArrayListWithCapacity(8);
        for (Map<String, Object> field : schema) {
            Map<String, Object> dataObject = (Map<String, Object>) field.get("dataObject");

            String sortOj = convertDataObject(dataObject, queryName);
            sql = sql.concat(String.format(", %s %s", sortOj, field.get("order").toString()));
            String content = (String) dataObject.get("content");
            // Only the part after the last "#" is used, e.g. "t#amount" with DESC gives "
            // ${amount} ${DESC} ".
            sortCons.add(String.format(" ${%s} ${%s} ", content.contains("#") ? StringUtils.substringAfterLast(content, "#") : content, field.get("order")));
        }
        Analyzer.analyzerTL.set(Optional.ofNullable(Analyzer.analyzerTL.get()).orElse("").concat(Strings.join(sortCons, ',')));
        sql = sql.replaceFirst("ORDER BY,", "ORDER BY");
        return sql;
    }

    /**
     * Missing bounds default to 0 and Long.MAX_VALUE in the SQL, e.g. startPos 10 alone gives
     * "LIMIT 10, 9223372036854775807".
     */
    private String convertLimit(Map<String, Object> schema) {
        Analyzer.analyzerTL.set(Optional.ofNullable(Analyzer.analyzerTL.get()).orElse("").concat(String.format("\n %s: %s", TemplateReplaceVars.LIMIT.getValueDes(), transLimitScript(schema))));
        return String.format("LIMIT %s, %s", (schema.containsKey("startPos") ? schema.get("startPos").toString() : "0"),
                schema.containsKey("endPos") ? schema.get("endPos").toString() : String.valueOf(Long.MAX_VALUE));
    }

    /**
     * Shows positions one-based: startPos 0 and endPos 9 give "取第1笔到第10笔", and a missing endPos
     * shows "结束". startPos must be numeric, since NumberUtils.createNumber throws on other text.
     */
    private String transLimitScript(Map<String, Object> schema) {
        String startStr = schema.containsKey("startPos") ? schema.get("startPos").toString() : "0";
        String endStr = schema.containsKey("endPos") ? schema.get("endPos").toString() : "结束";

        return String.format("取%s到%s", String.format("第%s笔", NumberUtils.createNumber(startStr).intValue() + 1), NumberUtils.isNumber(endStr) ? String.format("第%s笔", NumberUtils.createNumber(endStr).intValue() + 1) : endStr);
    }

    /**
     * Example with one UNION ALL branch: "(main)\nUNION ALL\n(branch)". unionType is inserted
     * verbatim, and branches are converted with isUnion true so they carry no semicolon.
     */
    private String convertUnion(List<Map<String, Object>> schema, String sql) {
        String resSql = "";
        if (schema.size() > 0) {
            resSql = String.format("(%s)", sql);
        }
        for (Map<String, Object> union : schema) {
            resSql = resSql.concat(
                    String.format("\n%s\n(%s)",
                            union.get("unionType").toString(),
                            convertQuery((Map<String, Object>) union.get("subQuery"), true)
                    )
            );
        }
        return resSql;
    }

    /**
     * Codes map to SQL fragments padded with spaces so they can be concatenated directly. An
     * unknown code puts marker text into the SQL instead of throwing.
     */
    private String convertOperator(String opt) {
        // opt: eq, is_null, is_not_null, neq, lt, lte, gt, gte, in, nin, pm, fm, sm
        String str = "";
        switch (opt) {
            case "eq":
                str = " = ";
                break;
            case "is_null":
                str = " is null";
                break;
            case "is_not_null":
                str = " is not null";
                break;
            case "neq":
                str = " <> ";
                break;
            case "lt":
                str = " < ";
                break;
            case "lte":
                str = " <= ";
                break;
            case "gt":
                str = " > ";
                break;
            case "gte":
                str = " >= ";
                break;
            case "in":
                str = " in ";
                break;
            case "nin":
                str = " NOT IN ";
                break;
            case "pm":
                str = " START LIKE ";
                break;
            case "fm":
                str = " LIKE ";
                break;
            case "sm":
                str = " END LIKE ";
                break;
            default:
                str = "<<< unknown operator: " + opt + " >>>";
                break;
        }
        return str;
    }

    // set compute list
    private Map<String, String> setComputeList(String queryName) {
        if (!currentStep.containsKey("computeList")) {
            return new HashMap<>();
        }
        Map<String, Object> computeMap = (Map<String, Object>) currentStep.get("computeList");
        Map<String, String> computeList = new HashMap<>();
        for (Map.Entry<String, Object> entry : computeMap.entrySet()) {
            String paramName = entry.getKey();
            List<Object> computeSteps = (List<Object>) entry.getValue();
            computeList.put(paramName, convertComputeSteps(computeSteps, queryName, paramName));
        }
        return computeList;
    }

    /**
     * Concatenates the SQL of each compute step without separators, e.g. one Sum step over amount
     * gives "SUM(amount)". Only the first step of an entry registers its title, because later
     * steps find the name already present.
     */
    private String convertComputeSteps(List<Object> computeSteps, String queryName, String paramName) {
        // 最后返回字符串
        String sql = "";
        for (Object computeStep : computeSteps) {
            Map<String, Object> step = (Map<String, Object>) computeStep;
            String computeFunc = step.get("calFunction").toString();
            List<String> paramStrings = new ArrayList<>();
            List<Map<String, Object>> params = Optional
                    .ofNullable((List<Map<String, Object>>) step.get("params"))
                    .orElse(new ArrayList<>(0));
            Map<String, Object> overParams = Optional
                    .ofNullable((Map<String, Object>) step.get("overParams")).orElse(new HashMap<>(0));
            Map tlMap = Optional.ofNullable(Analyzer.dataModelTL.get()).orElse(new HashMap<>(8));

            // The title is a placeholder for the first parameter's content, or the step's newField
            // when there are no parameters.
            if (!tlMap.containsKey(paramName)) {
                tlMap.put(paramName,
                        params.size() > 0 ? ("${".concat((String) params.get(0).get("content")).concat("}"))
                                : ((Map<String, Object>) computeStep).get("newField"));
                Analyzer.dataModelTL.set(tlMap);
            }
            for (Map<String, Object> param : params) {
                paramStrings.add(convertDataObject(param, queryName));
            }

            // Over 计算
            if (CollectionUtil.isNotEmpty(overParams)) {
                // Window parameters are appended after the regular ones, so RowNumber receives
                // them last.
                paramStrings.addAll(convertRowNumber(overParams, queryName));
            }
            sql = sql.concat(convertFunctions(computeFunc, paramStrings));
        }
        return sql;
    }

    /**
     * Each function reads a fixed number of parameters, and fewer than that throws
     * IndexOutOfBoundsException. GrowthRate with current and previous gives "(cur - prev) / prev".
     * An unknown name puts marker text into the SQL.
     */
    private String convertFunctions(String computeFunc, List<String> paramStrings) {
        // Add, Minus , GrowthRate, Abs, Divide, Multiply, DateFormat, Sum, Avg, Count
        String str = "";
        switch (computeFunc) {
            case "GrowthRate":
                str = String.format("(%s - %s) / %s",
                        paramStrings.get(0),
                        paramStrings.get(1),
                        paramStrings.get(1));
                break;
            case "Add":
                str = String.format("%s + %s", paramStrings.get(0), paramStrings.get(1));
                break;
            case "Minus":
                str = String.format("%s - %s", paramStrings.get(0), paramStrings.get(1));
                break;
            case "Multiply":
                str = String.format("%s * %s", paramStrings.get(0), paramStrings.get(1));
                break;
            case "Divide":
                str = String.format("%s / %s", paramStrings.get(0), paramStrings.get(1));
                break;
            case "Abs":
                str = String.format("ABS(%s)", paramStrings.get(0));
                break;
            case "Sum":
                str = String.format("SUM(%s)", paramStrings.get(0));
                break;
            case "Avg":
                str = String.format("AVG(%s)", paramStrings.get(0));
                break;
            case "Count":
                str = String.format("COUNT(%s)", paramStrings.get(0));
                break;
            case "Max":
                str = String.format("MAX(%s)", paramStrings.get(0));
                break;
            case "Min":
                str = String.format("MIN(%s)", paramStrings.get(0));
                break;
            case "Stddev":
                str = String.format("STDDEV(%s)", paramStrings.get(0));
                break;
            case "DateFormat":
                str = convertDateFormat(paramStrings.get(0), paramStrings.get(1));
                break;
            case "RowNumber":
                // All parameters are joined with spaces, e.g. "RowNumber() OVER{ order by t.dt
                // DESC }".
                str = String.format("RowNumber() OVER{ %s }", Strings.join(paramStrings, ' '));
                break;
            default:
                str = "<<< unknown function: " + computeFunc + " >>>";
                break;
        }
        return str;
    }

    /**
     * Q and y_Q give QUARTER, W and y_W give WEEK(x, 0); other codes become DATE_FORMAT
     * specifiers. Example "y_M_d_H_m_s" becomes "%Y-%m-%d %H:%i:%s". Codes starting with M, d or H
     * only swap that letter, e.g. "M" gives "%m".
     */
    private String convertDateFormat(String paramString, String formatString) {
        if ("Q".equals(formatString) || "y_Q".equals(formatString)) {
            return "QUARTER(" + paramString + ")";
        }
        if ("W".equals(formatString) || "y_W".equals(formatString)) {
            return "WEEK(" + paramString + ", 0)";
        }
        String formatStr = "";
        if (formatString.startsWith("y")) {
            formatStr = formatString.replaceAll("y", "%Y").replaceAll("_M", "-%m").replaceAll("_d", "-%d").replaceAll("_H", " %H")
                    .replaceAll("_m", ":%i").replaceAll("_s", ":%s");
        } else if (formatString.startsWith("M")) {
            formatStr = formatString.replaceAll("M", "%m");
        } else if (formatString.startsWith("d")) {
            formatStr = formatString.replaceAll("d", "%d");
        } else if (formatString.startsWith("H")) {
            formatStr = formatString.replaceAll("H", "%H");
        } else {
            formatStr = formatString.replaceAll("_M", "-%m").replaceAll("_d", "-%d").replaceAll("_H", " %H")
                    .replaceAll("_m", ":%i").replaceAll("_s", ":%s");
        }
        return String.format("DATE_FORMAT(%s, '%s')", paramString, formatStr);
    }

    /**
     * Returns "order by", the first orderBy item's column and its order; entries after the first
     * are ignored, and a missing order gives " ".
     */
    private Collection<? extends String> convertRowNumber(Map<String, Object> overParams, String queryName) {
        List<String> strs = Lists.newArrayList();

        List<Map<String, Object>> orderByMap = (List<Map<String, Object>>) overParams.get("orderBy");
        strs.add("order by");
        strs.add(convertDataObject(
                (Map<String, Object>) Optional.ofNullable(orderByMap)
                        .map(ls -> ls.get(0))
                        .map(itme -> itme.get("dataObject"))
                        .orElse(new HashMap<>(2)), queryName));
        strs.add((String) Optional.ofNullable(orderByMap).map(ls -> ls.get(0)).map(itme -> itme.get("order")).orElse(" "));
        return strs;
    }
}
