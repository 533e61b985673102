package com.drarenor.smartdata.agiledataengine.core.util;

import java.util.Arrays;
import java.util.regex.Pattern;

/**
 * String checks and splitting for the schedule and tenant services.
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
     * Splits at every occurrence of the separator (taken literally), trims the parts and drops
     * empty ones: "1, 3,,5" with "," gives [1, 3, 5]. A blank string gives an empty array.
     */
    public static String[] splitStr(String str, String separator) {
        if (isBlank(str)) {
            return new String[0];
        }
        return Arrays.stream(str.split(Pattern.quote(separator)))
                .map(String::trim)
                .filter(part -> !part.isEmpty())
                .toArray(String[]::new);
    }
}
