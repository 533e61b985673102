/*
 * Hooks that add to a query or transformation schema in place; both default to doing nothing, so
 * an implementer overrides only what applies.
 */
package com.drarenor.smartdata.agiledataengine.refactor.service.schema;

import com.alibaba.fastjson.JSONObject;

public interface ISchemaProcessor {
    /**
     * 构建查询schema
     *
     * @param fieldMapping 数据集映射
     */
    default void buildQuerySchema(JSONObject querySchema, JSONObject fieldMapping) {
    }

    /**
     * 构建转换Schema
     */
    default void buildTransSchema(JSONObject transSchema) {
    }
}
