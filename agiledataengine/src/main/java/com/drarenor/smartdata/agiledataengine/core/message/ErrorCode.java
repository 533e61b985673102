/*
 * Engine error codes, each a fixed pair of code text and message that the core BusinessException
 * copies into the thrown exception.
 */
package com.drarenor.smartdata.agiledataengine.core.message;

/**
 * Error codes of the engine's own services, each with its message.
 */
public enum ErrorCode {

    /**
     * Codes in group 100 cover licence-key lookup; codes in group 500 cover login, schedule calls
     * and the catch-all.
     */
    PARAM_LICENSE_KEY_KEY_EMPTY_CODE("P.ADE.100.0001", "KM返回的LicenseKey为空"),
    PARAM_KM_LICENSE_KEY_EMPTY_CODE("P.ADE.100.0002", "调用KM获取LicenseKey失败"),
    ERROR_LOGIN_CODE("P.ADE.500.0001", "获取租户登录信息异常"),
    ERROR_SCHEDULE_CREATE_CODE("P.ADE.500.0002", "调用api创建排程失败"),
    ERROR_SCHEDULE_HANDLE_CODE("P.ADE.500.0003", "调用api处理排程失败"),
    UNKNOWN_EXCEPTION("P.ADE.500.9999", "未知异常");

    private final String code;

    private final String message;

    ErrorCode(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
