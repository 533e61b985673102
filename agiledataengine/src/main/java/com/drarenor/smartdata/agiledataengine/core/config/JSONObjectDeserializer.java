/*
 * Gson deserializer that produces a fastjson JSONObject by first reading the element into a
 * Map<String, Object> with the shared DWGsonProvider Gson and then copying every entry.
 */
package com.drarenor.smartdata.agiledataengine.core.config;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.app.json.gson.DWGsonProvider;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Map;

public class JSONObjectDeserializer implements JsonDeserializer<JSONObject> {

    @Override
    public JSONObject deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JSONObject jsonObject = new JSONObject();
        Map<String, Object> map = DWGsonProvider.getGson().fromJson(json, new TypeToken<Map<String, Object>>() {}.getType());
        jsonObject.putAll(map);
        return jsonObject;
    }
}
