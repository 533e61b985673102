package com.drarenor.smartdata.agiledataengine.util;

import java.util.UUID;

/**
 * String checks shared by the engine.
 */
public final class StringUtil {

    private StringUtil() {
    }

    /**
     * True for null or "".
     */
    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    /**
     * True for null, "" or a string of whitespace only.
     */
    public static boolean isBlank(String str) {
        return str == null || str.trim().isEmpty();
    }

    public static boolean isNotBlank(String str) {
        return !isBlank(str);
    }

    /**
     * A random UUID as 32 hex digits without dashes, usable as a SQL alias suffix.
     */
    public static String getUUID() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
