package com.drarenor.smartdata.agiledataengine.core.util;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Local date-time text for records.
 */
public final class LocalTimeUtil {

    private static final DateTimeFormatter DATE_TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private LocalTimeUtil() {
    }

    /**
     * The current local time as yyyy-MM-dd HH:mm:ss.
     */
    public static String getCurrentDateTime() {
        return LocalDateTime.now().format(DATE_TIME_FORMAT);
    }
}
