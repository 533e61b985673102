package com.drarenor.smartdata.agiledataengine.service.analyze.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.drarenor.smartdata.agiledataengine.service.analyze.IDataValueExtractor;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

/**
 * Reads the values of one field out of a step's result so they can stand as the right side of a
 * condition: for "in"/"nin" the distinct values joined by commas, for any other operator the value
 * of the first row. Rows without the field are skipped; no value gives null.
 */
@Service
public class DataValueExtractor implements IDataValueExtractor {

    @Override
    public Object extract(String name, String expected, Object value) {
        if (value == null) {
            return null;
        }
        if (!(value instanceof Iterable) && !(value instanceof Map) && !value.getClass().isArray()) {
            // Already a single value.
            return value;
        }
        JSONArray rows = value instanceof Map
                ? JSONArray.parseArray("[" + JSON.toJSONString(value, SerializerFeature.WriteMapNullValue) + "]")
                : JSONArray.parseArray(JSON.toJSONString(value, SerializerFeature.WriteMapNullValue));
        Set<Object> values = new LinkedHashSet<>();
        for (Object row : rows) {
            if (row instanceof JSONObject) {
                Object fieldValue = ((JSONObject) row).get(name);
                if (fieldValue != null) {
                    values.add(fieldValue);
                }
            } else if (row != null) {
                values.add(row);
            }
        }
        if (values.isEmpty()) {
            return null;
        }
        if ("in".equals(expected) || "nin".equals(expected)) {
            return values.stream().map(String::valueOf).collect(Collectors.joining(","));
        }
        Object first = values.iterator().next();
        return first instanceof Number || first instanceof String ? first : String.valueOf(first);
    }
}
