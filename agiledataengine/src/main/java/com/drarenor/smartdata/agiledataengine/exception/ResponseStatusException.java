/*
 * A runtime exception carrying an error code and message on top of DWRuntimeException, reporting a
 * fixed error type; each constructor hands its arguments straight to the parent.
 */
package com.drarenor.smartdata.agiledataengine.exception;

import com.drarenor.app.container.exceptions.DWRuntimeException;

public class ResponseStatusException extends DWRuntimeException {

    /**
     * The value is constant, so every instance reports the same error type regardless of its code.
     */
    @Override
    public String getErrorType() {
        return "application";
    }

    public ResponseStatusException(String code, String message) {
        super(code, message);
    }

    public ResponseStatusException(String errorCode, String message, String...messageArgs) {
        super(errorCode, message, messageArgs);
    }

    public ResponseStatusException(String message, Throwable cause) {
        super(message, cause);
    }

    public ResponseStatusException(String errorCode, String message, Throwable cause) {
        super(errorCode, message, cause);
    }

    /**
     * The code is passed on as both the error code and the message, together with the params.
     */
    public static ResponseStatusException buildResponseStatusException(String code, String...params){
        return new ResponseStatusException(code,code,params);
    }

}
