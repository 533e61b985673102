/*
 * Defines the string vocabulary of data transfer definitions as exact, case-sensitive text. It
 * covers component kinds, filter operand sources and operator codes, number range kinds and
 * runtime info options. It also covers value, percent and rounding types, group modes and limit
 * keys, three int result codes and a fixed list of time types. RECAST_CONDITION_NAME_SORTS is one
 * comma-joined string, not a list, so a membership test needs split(","), which gives six names; a
 * substring test on the whole string would also match fragments such as "lim".
 */
package com.drarenor.smartdata.agiledataengine.constant;

import java.util.Arrays;
import java.util.List;

/**
 * 资料转接
 */

public final class RecastConstant {

    // 统计类型-日期计算使用
    public static final String STATISTIC_TYPE_DATE = "date";

    /**
     * Same text as VALUE_TYPE_NUMBER; the "date" of STATISTIC_TYPE_DATE is also an entry of
     * TIME_TYPE_LIST.
     */
    public static final String STATISTIC_TYPE_NUMBER = "number";

    //资料转接结果标识
    //0-fail//1-成功并找到资料//2-成功未找到资料
    public static final int TRANS_FAIL = 0;
    /**
     * Both 1 and 2 mean the transfer succeeded, so a success test must accept either value; only 0
     * means failure.
     */
    public static final int TRANS_SUCCESS = 1;
    public static final int TRANS_MISS_DATA = 2;

    /**
     * 栏位类型
     * **/
    public static final String COMPONENT_TYPE = "contentType";
    /**
     * Component type values; matching is case-sensitive, so seqNo and truncateKey must keep their
     * capital letters.
     */
    public static final String COMPONENT_TYPE_GROUP = "group";
    public static final String COMPONENT_TYPE_MEASURE = "measure";
    public static final String COMPONENT_TYPE_FILTER = "filter";
    public static final String COMPONENT_TYPE_CHOOSE = "choose";
    public static final String COMPONENT_TYPE_HAVING = "having";
    public static final String COMPONENT_TYPE_GROUP_BY = "groupby";
    public static final String COMPONENT_TYPE_SORT = "sort";
    public static final String COMPONENT_TYPE_LIMIT = "limit";
    public static final String COMPONENT_TYPE_CONST = "const";
    public static final String COMPONENT_TYPE_SEQNO = "seqNo";
    public static final String COMPONENT_TYPE_POLYMERIZE = "polymerize";
    public static final String COMPONENT_TYPE_SPREAD = "spread";
    public static final String COMPONENT_TYPE_MECHANISM = "mechanism";
    public static final String COMPONENT_TYPE_DISTINCT = "distinct";
    public static final String COMPONENT_TYPE_CALCULATE = "calculate";
    /**
     * Uses a calculation function prefix rather than the component type prefix, and its value is
     * PascalCase: "DateFormat".
     */
    public static final String CALFUNCTION_TYPE_DATEFORMAT = "DateFormat";
    public static final String COMPONENT_TYPE_INPUT = "input";
    public static final String COMPONENT_TYPE_JOIN = "join";
    public static final String COMPONENT_TYPE_LEFT_JOIN = "left";
    public static final String COMPONENT_TYPE_RIGHT_JOIN = "right";
    public static final String COMPONENT_TYPE_FULL_JOIN = "full";
    //栏位类型
    public static final String COMPONENT_TYPE_TRUNCATEKEY = "truncateKey";

    //可自定义排序的条件（栏位类型）
    public static final String RECAST_CONDITION_NAME_SORTS = "filter,measure,calculate,having,sort,limit";

    /** 筛选操作员组件-子类 **/
    public static final String FILTER_COMPONENT_CONSTANT = "constant";
    /**
     * The constant, column and var values repeat the text of SOURCE_TYPE_CONSTANT,
     * SOURCE_TYPE_COLUMN and SOURCE_TYPE_MECHANISM, so the two groups compare equal.
     */
    public static final String FILTER_COMPONENT_COLUMN = "column";
    public static final String FILTER_COMPONENT_VAR = "var";
    public static final String FILTER_COMPONENT_MATCH = "match";
    public static final String OPERATOR = "operator";

    /** 组件类型-pm组件 **/
    public static final String OPERATOR_TYPE_PM = "pm";
    /** 组件类型-sm组件 **/
    public static final String OPERATOR_TYPE_SM = "sm";
    /** 组件类型-fm组件 **/
    public static final String OPERATOR_TYPE_FM = "fm";

    /** 各类组件的item元素 **/
    public static final String CONDITION_ITEMS = "items";
    /**
     * Operator codes are short lowercase forms for comparisons and snake_case for the null checks,
     * so "is_null" never equals "isNull".
     */
    public static final String CONDITION_ITEM_OP = "op";
    public static final String CONDITION_ITEM_GTE = "gte";
    public static final String CONDITION_ITEM_GT = "gt";
    public static final String CONDITION_ITEM_LTE = "lte";
    public static final String CONDITION_ITEM_LT = "lt";
    public static final String CONDITION_ITEM_EQ = "eq";
    public static final String CONDITION_ITEM_NEQ = "neq";
    public static final String CONDITION_ITEM_UNION = "union";
    public static final String CONDITION_ITEM_IN = "in";
    public static final String CONDITION_ITEM_NIN = "nin";
    public static final String CONDITION_ITEM_IS_NULL = "is_null";
    public static final String CONDITION_ITEM_IS_NOT_NULL = "is_not_null";
    public static final String CONDITION_ITEM_BETWEEN = "between";

    /** 数字范围组件 **/
    public static final String NUMBERRANGE_COMPONENT_RIGHTOPENRANGE = "rightOpenRange";
    /**
     * Together with the right-open range above, these give four interval kinds (right-open,
     * left-open, closed and open) plus equal and notEqual.
     */
    public static final String NUMBERRANGE_COMPONENT_LEFTOPENRANGE = "leftOpenRange";
    public static final String NUMBERRANGE_COMPONENT_CLOSERANGE = "closeRange";
    public static final String NUMBERRANGE_COMPONENT_OPENRANGE = "openRange";
    public static final String NUMBERRANGE_COMPONENT_EQUAL = "equal";
    public static final String NUMBERRANGE_COMPONENT_NOTEQUAL = "notEqual";

    /** 运行信息组件 **/
    public static final String RUNTIMEINFO_INFOTYPE_CURRENTTIME = "currentTime";
    /**
     * Static and dynamic are the only two method values defined for runtime info.
     */
    public static final String RUNTIMEINFO_METHOD_STATIC = "static";
    public static final String RUNTIMEINFO_METHOD_DYNAMIC = "dynamic";

    /** 资源类型 **/
    public static final String SOURCE_TYPE_CONSTANT = "constant";
    /**
     * The mechanism source type is stored as "var", not as the "mechanism" of
     * COMPONENT_TYPE_MECHANISM, so the two never match.
     */
    public static final String SOURCE_TYPE_MECHANISM = "var";
    public static final String SOURCE_TYPE_COLUMN = "column";

    /** 资料转接 单/多笔 **/
    public static final String DATA_TYPE = "dataType";

    /** 数值类型 **/
    public static final String VALUE_TYPE_STRING = "string";
    /**
     * The value "numeric" here and the value "number" of VALUE_TYPE_NUMBER are different strings
     * and never equal each other.
     */
    public static final String VALUE_TYPE_NUMERIC = "numeric";
    public static final String VALUE_TYPE_DATA_OBJECT = "dataObject";

    /** 千分比/百分比 **/
    public static final String PERCENT_TYPE_THOUSAND = "thousand";
    public static final String PERCENT_TYPE_PERCENT = "percent";

    public static final String VALUE_TYPE_NUMBER = "number";
    /**
     * VALUE_TYPE_DATE is "datetime", one of the two entries of TIME_TYPE_LIST. That list comes
     * from Arrays.asList, so add or remove throws UnsupportedOperationException, while set
     * replaces an element for every reader.
     */
    public static final String VALUE_TYPE_DATE = "datetime";
    public static final String VALUE_TYPE_COLLECTION = "collection";

    public static final String LOGITYPE_SINGLE = "single";
    public static final String LOGITYPE_AND = "and";
    public static final String LOGITYPE_OR = "or";

    /** 时间类型 **/
    public static final List<String> TIME_TYPE_LIST = Arrays.asList("datetime", "date");

    /**
     * Rounding mode names: ROUND_UP and ROUND_DOWN are snake_case, while the other three are
     * single words.
     */
    public static final String ROUNDING = "rounding";
    public static final String CEIL = "ceil";
    public static final String FLOOR = "floor";
    public static final String ROUND_UP = "round_up";
    public static final String ROUND_DOWN = "round_down";
    public static final String TRANCOVERT_NAME = "name";

    public static final String TRANCOVERT_CONDITION = "condition";

    public static final String TRANCOVERT_RULE = "rule";

    public static final String GROUP_MODE_LOGICAL = "logical";
    public static final String GROUP_MODE_NORMAL = "normal";

    public static final String GROUP_DIRECTION_HEAD = "head";
    public static final String GROUP_DIRECTION_TAIL = "tail";
    public static final String GROUP_LIMIT_START = "startPos";
    public static final String GROUP_LIMIT_END = "endPos";

    public static final String RIGHT_VALUE_TYPE = "right_value_type";

    public static final String LEFT_VALUE_TYPE = "left_value_type";

    /**
     * Hyphenated keys, "between-left" and "between-right"; an underscore spelling would not match
     * them.
     */
    public static final String BETWEEN_LEFT = "between-left";

    public static final String BETWEEN_RIGHT = "between-right";

    public static final String FIELDS = "fields";
}
