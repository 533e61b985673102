/*
 * Gathers shared string keys as constants in a final class whose private constructor blocks
 * instances. They cover tenant, user and token fields, response and request payload keys grouped
 * by prefix, service and method names for variable and license key lookups, and the keys of a
 * dynamic schema definition. Its one method checks whether a path names one of the three input
 * parameter roots.
 */
package com.drarenor.smartdata.agiledataengine.constant;

/**
 * 常用字段名定义.
 */
public final class FieldNameConstant {

    private FieldNameConstant() {}

    public static final String TENANT_SID = "tenantSid";

    public static final String TENANT_ID = "tenantId";

    public static final String LOCALE = "locale";

    public static final String CAMEL_CASE_ROUTER_KEY = "routerKey";

    public static final String SOURCE = "source";

    public static final String TENANT_NAME = "tenantName";

    public static final String USER_ID = "userId";

    public static final String USER_NAME = "userName";

    public static final String USER_TOKEN = "token";

    public static final String APP_TOKEN = "digi-middleware-auth-app";

    public static final String APPLICATION_PROPERTIES_NAME = "application";

    public static final String SECRETKEY_KEY = "secretKey";

    public static final String IDENTITY_TYPE_KEY = "identityType";

    public static final String DATA = "data";

    public static final String VALUE = "value";

    
    public static final String DW_SERVICE_RESPONSE = "response";
    public static final String DW_SERVICE_STATUS = "status";
    

    public static final String ESP_STD_DATA = "std_data";
    public static final String ESP_PARAMETER = "parameter";
    public static final String ESP_EXECUTION = "execution";
    public static final String ESP_CODE = "code";

    public static final String THEMEMAP_SERVICE_SUCCESS = "success";
    /**
     * Same text as DATA, so a string comparison cannot tell these two keys apart.
     */
    public static final String THEMEMAP_SERVICE_DATA = "data";
    public static final String INPUT_PARAM_PARAS = "paras";
    public static final String INPUT_PARAM_PARAM = "param";
    public static final String INPUT_PARAM_SYSPARAM = "sysParam";
    public static final String VARIABLE_IDS = "variableIds";
    /**
     * Paired with VARIABLE_METHOD_NAME as the service and method names of one call;
     * LICENSEKEY_SERVICE_NAME and LICENSEKEY_METHOD_NAME below form a second such pair.
     */
    public static final String VARIABLE_SERVICE_NAME = "Mechanism";
    public static final String VARIABLE_METHOD_NAME = "getVariable";
    public static final String LICENSEKEY_SERVICE_NAME = "app";
    public static final String LICENSEKEY_METHOD_NAME = "getLicenseKey";
    public static final String SECURITY_TOKEN = "security-token";
    
    public static final String TRANS_SORT_LINENUMBER = "lineNumber";
    
    public static final String MECHANISM_QUERY_DATA = "queryData";
    public static final String MECHANISM_QUERY_DATA_VARIABLE_NAME = "variableName";
    public static final String MECHANISM_QUERY_DATA_EOC_MAP = "eocMap";
    public static final String MECHANISM_QUERY_DATA_EOC_LEVEL = "eocLevel";

    /**
     * 动态schema定义
     */
    public static final String DYNAMIC_SCHEMA_DEFINE = "dynamic_schema_definition";

    public static final String  DYNAMIC_SCHEMA_DIMENSIONS = "dimensions";

    public static final String  DYNAMIC_SCHEMA_FILTER = "filter";

    public static final String  DYNAMIC_SCHEMA_HAVING = "havingFilters";

    public static final String DYNAMIC_SCHEMA_MEASURES = "measures";

    /**
     * Holds the same text as RecastConstant.COMPONENT_TYPE, and DYNAMIC_SCHEMA_FIELD holds the
     * same text as MetaDefinitionConstant.FIELD, so string comparisons cannot tell them apart.
     */
    public static final String DYNAMIC_SCHEMA_CONTENT_TYPE = "contentType";

    public static final String  DYNAMIC_SCHEMA_FIELD = "field";

    public static final String  DYNAMIC_SCHEMA_CALCULATE = "calculate";

    public static final String DYNAMIC_SCHEMA_SHOWFIELDSMAPPING = "showFieldsMapping";

    public static final String DYNAMIC_SCHEMA_COMPUTELIST = "computeList";

    public static final String DYNAMIC_SCHEMA_CONTENT = "content";

    /**
     * Matches by exact, case-sensitive equality against "param", "paras" and "sysParam". Because
     * equals is called on the constants, a null argument returns false instead of throwing. For
     * example, "sysParam" gives true, while "sysparam" or "params" give false.
     */
    public static final boolean isValidInputParamPath(String inputParamPath) {
        if ((INPUT_PARAM_PARAM.equals(inputParamPath) || INPUT_PARAM_PARAS.equals(inputParamPath))
            || INPUT_PARAM_SYSPARAM.equals(inputParamPath)) {
            return true;
        }
        return false;
    }

}
