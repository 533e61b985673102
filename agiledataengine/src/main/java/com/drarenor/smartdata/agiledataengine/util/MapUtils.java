package com.drarenor.smartdata.agiledataengine.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Map helpers.
 */
public final class MapUtils {

    private MapUtils() {
    }

    /**
     * A new map with the entries of first, then those of second; a key in both keeps second's
     * value. Null maps count as empty and neither argument is changed.
     */
    public static Map<String, Object> mergeMaps(Map<String, Object> first, Map<String, Object> second) {
        Map<String, Object> merged = new HashMap<>();
        if (first != null) {
            merged.putAll(first);
        }
        if (second != null) {
            merged.putAll(second);
        }
        return merged;
    }
}
