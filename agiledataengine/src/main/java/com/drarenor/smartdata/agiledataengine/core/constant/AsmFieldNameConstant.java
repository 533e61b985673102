/*
 * Holds shared string keys: the application properties file name passed to
 * DWApplicationPropertiesUtils, field names for the routing key, secret key and identity type, and
 * the response and status field names.
 */
package com.drarenor.smartdata.agiledataengine.core.constant;

public final class AsmFieldNameConstant {
    /**
     * routerKey
     */
    public static final String ROUTER_KEY = "routerKey";
    /**
     * application字符串
     */
    public static final String APPLICATION_PROPERTIES_NAME = "application";
    /**
     * secretKey字符串
     */
    public static final String SECRETKEY_KEY = "secretKey";
    /**
     * identityType字符串
     */
    public static final String IDENTITY_TYPE_KEY = "identityType";
    /**
     * dwService response
     */
    public static final String DW_SERVICE_RESPONSE = "response";
    /**
     * dwService status
     */
    public static final String DW_SERVICE_STATUS = "status";

    private AsmFieldNameConstant() {
    }
}
