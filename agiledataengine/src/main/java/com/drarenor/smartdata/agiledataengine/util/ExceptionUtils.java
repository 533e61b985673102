package com.drarenor.smartdata.agiledataengine.util;

import com.drarenor.smartdata.agiledataengine.enumtype.ErrorCodeEnum;
import com.drarenor.smartdata.agiledataengine.exception.CustomException;

/**
 * Builds exceptions from error code entries.
 */
public final class ExceptionUtils {

    private ExceptionUtils() {
    }

    /**
     * The entry's code, and its message template filled with args in order, e.g.
     * TRANS_RULE_NOT_FOUND with "r1" gives "通过ruleId:[r1]未获取到TransRule".
     */
    public static CustomException buildCustomException(ErrorCodeEnum errorCode, Object... args) {
        String message = args == null || args.length == 0 ? errorCode.getMessage() : String.format(errorCode.getMessage(), args);
        return new CustomException(errorCode.getCode(), message);
    }
}
