package com.drarenor.app.container.exceptions;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the maker's platform exception: unchecked, with an error code, a message, message
 * arguments and instructors.
 */
public class DWRuntimeException extends RuntimeException implements IDWException {

    private final String errorCode;
    private final Object[] messageArgs;
    private final Map<String, Object> instructors = new HashMap<>();

    public DWRuntimeException(String errorCode, String message) {
        this(errorCode, message, (Throwable) null);
    }

    public DWRuntimeException(String errorCode, String message, String... messageArgs) {
        super(message);
        this.errorCode = errorCode;
        this.messageArgs = messageArgs;
    }

    public DWRuntimeException(String message, Throwable cause) {
        this(null, message, cause);
    }

    public DWRuntimeException(String errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
        this.messageArgs = new Object[0];
    }

    public String getErrorCode() {
        return errorCode;
    }

    public Object[] getMessageArgs() {
        return messageArgs;
    }

    public String getErrorType() {
        return "system";
    }

    @Override
    public Map<String, Object> getInstructors() {
        return instructors;
    }
}
