package com.drarenor.smartdata.agiledataengine.constant;

import java.util.HashMap;
import java.util.Map;

/**
 * Vocabularies of the query and trans schemas: the convertor bean of each dynamic-schema section,
 * and how the solution-step operators (eq, neq, gt, gte, lt, lte, in, nin, pm = starts with,
 * sm = ends with, fm = contains, is_null, is_not_null) and aggregate functions are written for
 * the trans engine, the data center and the permission filters.
 */
public class TransConstant {

    /** dynamic-schema section -> convertor bean of the BMD query schema */
    public static final Map<String, String> CONVERTOR_MAP = new HashMap<>();

    /** dynamic-schema section -> convertor bean of the data-center query schema */
    public static final Map<String, String> DATA_CENTER_CONVERTOR_MAP = new HashMap<>();

    /** solution-step operator -> operator of a trans / BMD filter node */
    public static final Map<String, String> FILTER_TYPE_COMPARISON_MAP = new HashMap<>();

    /** solution-step operator -> operator code of a data-center filter node */
    public static final Map<String, Integer> DATA_CENTER_FILTER_TYPE_COMPARISON_MAP = new HashMap<>();

    /** IAM row-permission filterType -> operator code of a data-center filter node */
    public static final Map<String, Integer> DATASET_PERMISSION_FILTER_TYPE_COMPARISON_MAP = new HashMap<>();

    /** IAM row-permission filterType -> operator of a BMD filter node */
    public static final Map<String, String> PERMISSION_FILTER_TYPE_COMPARISON_MAP = new HashMap<>();

    /** upper-case aggregate function -> aggregator function of a query schema */
    public static final Map<String, String> AGGREGATOR_FUNCTION_MAP = new HashMap<>();

    static {
        CONVERTOR_MAP.put("filter", "filterConvertor");
        CONVERTOR_MAP.put("groupBy", "groupConvertor");
        CONVERTOR_MAP.put("having", "havingConvertor");

        DATA_CENTER_CONVERTOR_MAP.put("select", "dataCenterSelectConvertor");
        DATA_CENTER_CONVERTOR_MAP.put("filter", "dataCenterFilterConvertor");
        DATA_CENTER_CONVERTOR_MAP.put("having", "dataCenterHavingConvertor");

        String[][] operators = {
                {"eq", "=", "1"}, {"neq", "!=", "2"}, {"gt", ">", "3"}, {"gte", ">=", "4"}, {"lt", "<", "5"},
                {"lte", "<=", "6"}, {"in", "in", "7"}, {"nin", "not in", "8"}, {"pm", "start with", "9"},
                {"sm", "end with", "10"}, {"fm", "contains", "11"}, {"is_null", "is null", "12"},
                {"is_not_null", "is not null", "13"}};
        for (String[] operator : operators) {
            FILTER_TYPE_COMPARISON_MAP.put(operator[0], operator[1]);
            DATA_CENTER_FILTER_TYPE_COMPARISON_MAP.put(operator[0], Integer.valueOf(operator[2]));
        }

        String[][] permissionTypes = {{"equal", "eq"}, {"notEqual", "neq"}, {"greater", "gt"}, {"greaterEqual", "gte"},
                {"less", "lt"}, {"lessEqual", "lte"}, {"in", "in"}, {"notIn", "nin"}, {"startWith", "pm"},
                {"endWith", "sm"}, {"contains", "fm"}};
        for (String[] permissionType : permissionTypes) {
            PERMISSION_FILTER_TYPE_COMPARISON_MAP.put(permissionType[0], FILTER_TYPE_COMPARISON_MAP.get(permissionType[1]));
            DATASET_PERMISSION_FILTER_TYPE_COMPARISON_MAP.put(permissionType[0], DATA_CENTER_FILTER_TYPE_COMPARISON_MAP.get(permissionType[1]));
        }

        for (String function : new String[]{"SUM", "AVG", "COUNT", "MAX", "MIN", "STDDEV"}) {
            AGGREGATOR_FUNCTION_MAP.put(function, function.toLowerCase());
        }
        AGGREGATOR_FUNCTION_MAP.put("AVERAGE", "avg");
    }
}
