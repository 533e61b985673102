/*
 * Defines how a criteria JSON object is transformed into a new JSON object, with a helper that
 * maps value types.
 */
package com.drarenor.smartdata.agiledataengine.service.convert.trans;

import com.alibaba.fastjson.JSONObject;

public interface ICriteriaTransformer {
    JSONObject analysisVariable(JSONObject json);
    /**
     * Returns "number" for "decimal" and any other value, null included, unchanged.
     */
    default String getTransValueType(String valueType){
        return "decimal".equals(valueType) ? "number":valueType;
    }
}
