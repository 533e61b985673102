package com.drarenor.app.common;

/**
 * Stand-in for the maker's platform class: the directory the program runs in.
 */
public final class DWPathUtils {

    private DWPathUtils() {
    }

    public static String getRunPath() {
        return System.getProperty("user.dir");
    }
}
