package com.drarenor.smartdata.agiledataengine.exception;

import com.drarenor.app.container.exceptions.DWRuntimeException;
import com.drarenor.smartdata.agiledataengine.enumtype.ErrorCodeEnum;

/**
 * A business rule stopped the request; carries an error code and a message for the caller.
 */
public class BusinessException extends DWRuntimeException {

    /**
     * Errors thrown with this type are reported under the "business" error type.
     */
    @Override
    public String getErrorType() {
        return "business";
    }

    public BusinessException(String message) {
        super(null, message);
    }

    public BusinessException(String code, String message) {
        super(code, message);
    }

    public BusinessException(ErrorCodeEnum errorCode) {
        super(errorCode.getCode(), errorCode.getMessage());
    }
}
