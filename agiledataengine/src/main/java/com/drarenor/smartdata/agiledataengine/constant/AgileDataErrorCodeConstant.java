/*
 * Central table of the string error codes for the execution-path, formula, calculation,
 * date-format, DCP, DMC fetch and action-execution failures, all held as public static final
 * String constants. Codes starting with "U." share their numeric suffix with the "P." code beside
 * them, so a lookup by suffix alone cannot tell the two apart.
 */
package com.drarenor.smartdata.agiledataengine.constant;

/**
 * Only static constants; the class declares no constructor, so Java supplies a public one and
 * instances can be made, though they carry no state.
 */
public class AgileDataErrorCodeConstant {
    // 执行路径解析错误
    public static final String EXECUTION_PATH_ERROR_CODE = "P.EE.500.0005";
    // AI平台 执行路径解析错误
    public static final String AGILE_EXECUTION_PATH_ERROR_CODE = "U.EE.500.0005";
    // 自建公式
    public static final String FORMULA_ERROR_CODE = "P.EE.500.0006";
    // AI平台 自建公式
    public static final String AGILE_FORMULA_ERROR_CODE = "U.EE.500.0006";
    // 计算组件版本
    public static final String CALCULATE_ERROR_CODE = "P.EE.500.0007";
    // AI平台 计算组件版本
    public static final String AGILE_CALCULATE_ERROR_CODE = "U.EE.500.0007";
    // 日期格式错误
    public static final String DATE_FORMAT_ERROR_CODE = "P.EE.500.0008";
    // DCP错误
    public static final String DCP_ERROR_CODE = "P.EE.500.0009";
    // DMC 取数
    public static final String BMD_ERROR_CODE = "P.EE.500.0010";
    // 分析规则执行错误，规则错误
    public static final String ANALYSE_EXECUTION_RULE_ERROR = "P.EE.500.0012";
    // 执行bmd action，错误
    public static final String EXECUTE_BMD_ACTION_ERROR = "U.EE.500.0013";
    // 执行sql action，错误
    public static final String EXECUTE_SQL_ACTION_ERROR = "U.EE.500.0014";
    // 执行mictrans action，错误
    public static final String EXECUTE_MICTRANS_ACTION_ERROR = "P.EE.500.0016";
    // 执行bmd action，错误 查询并发次数过多
    public static final String EXECUTE_BMD_TOO_MANY_QUERIES = "P.EE.500.0017";

}
