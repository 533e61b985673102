package com.drarenor.smartdata.agiledataengine.service.schema;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the schema convertors: look-ups on the query schema that every section needs.
 */
public abstract class AbstractSchemaConvertor implements ISchemaConvertor {

    /**
     * 查询schema中dimensions中是否存在指定字段
     */
    protected boolean dimensionsIsExist(JSONObject querySchema, String key) {
        JSONArray dimensions = querySchema.getJSONArray("dimensions");
        if (dimensions == null) {
            return false;
        }
        return dimensions.stream().anyMatch(o -> key.equals(((JSONObject) o).getString("name")));
    }

    /**
     * 获取反转的字段映射关系 k:realField v:showField. The query schema's showFieldsMapping maps a
     * schema field to its shown name; this gives the shown name to the schema field.
     */
    protected Map<String, String> getReversalShowFieldMapping(JSONObject querySchema) {
        Map<String, String> mapping = new HashMap<>();
        JSONObject showFieldsMapping = querySchema.getJSONObject("showFieldsMapping");
        if (showFieldsMapping == null) {
            return mapping;
        }
        showFieldsMapping.forEach((field, showField) -> {
            if (showField != null) {
                mapping.putIfAbsent(showField.toString(), field);
            }
        });
        return mapping;
    }
}
