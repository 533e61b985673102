package com.drarenor.app.json.gson;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Stand-in for the maker's platform class: the shared Gson instance.
 */
public final class DWGsonProvider {

    private static final Gson GSON = new GsonBuilder().serializeNulls().create();

    private DWGsonProvider() {
    }

    public static Gson getGson() {
        return GSON;
    }
}
