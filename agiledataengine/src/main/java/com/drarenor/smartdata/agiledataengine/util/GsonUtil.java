/*
 * Serializes any object to JSON using one shared, default-configured Gson instance.
 */
package com.drarenor.smartdata.agiledataengine.util;

import com.google.gson.Gson;

public final class GsonUtil {

    private static final Gson GSON = new Gson();

    public static String getJsonString(Object object){
        return GSON.toJson(object);
    }
}
