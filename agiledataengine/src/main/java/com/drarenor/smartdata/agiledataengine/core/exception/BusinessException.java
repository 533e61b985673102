package com.drarenor.smartdata.agiledataengine.core.exception;

import com.drarenor.app.container.exceptions.DWRuntimeException;
import com.drarenor.smartdata.agiledataengine.core.message.ErrorCode;

/**
 * A business rule of the engine's own services failed; carries the code and message of an
 * ErrorCode.
 */
public class BusinessException extends DWRuntimeException {

    @Override
    public String getErrorType() {
        return "business";
    }

    public BusinessException(ErrorCode errorCode) {
        super(errorCode.getCode(), errorCode.getMessage());
    }
}
