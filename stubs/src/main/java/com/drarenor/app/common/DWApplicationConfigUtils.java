package com.drarenor.app.common;

/**
 * Stand-in for the maker's platform class: the platform config, read from the module's
 * application.properties.
 */
public final class DWApplicationConfigUtils {

    private DWApplicationConfigUtils() {
    }

    public static String getProperty(String key) {
        return DWApplicationPropertiesUtils.getProperty("application", key);
    }
}
