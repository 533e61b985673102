package com.drarenor.smartdata.agiledataengine.exception;

import com.drarenor.app.container.exceptions.DWRuntimeException;

/**
 * Unchecked error of the engine's own processing (bad input, missing rule); message consumers
 * acknowledge messages that fail with it instead of requeueing them.
 */
public class CustomException extends DWRuntimeException {

    @Override
    public String getErrorType() {
        return "application";
    }

    public CustomException(String message) {
        super(null, message);
    }

    public CustomException(String code, String message) {
        super(code, message);
    }
}
