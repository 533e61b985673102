/*
 * Bundles a compute definition, the query schema being built and the field mapping into one
 * argument for IFunctionConvertor.convert. ComputePlan builds one when a function can be pushed
 * down and passes in its own querySchema object.
 */
package com.drarenor.smartdata.agiledataengine.refactor.pojo.dto;

import com.alibaba.fastjson.JSONObject;

public class FunctionConvertDto {

    private JSONObject querySchema;

    private JSONObject fieldMapping;
    private JSONObject computeSchema;

    public JSONObject getComputeSchema() {
        return computeSchema;
    }

    public void setComputeSchema(JSONObject computeSchema) {
        this.computeSchema = computeSchema;
    }

    public JSONObject getQuerySchema() {
        return querySchema;
    }

    public void setQuerySchema(JSONObject querySchema) {
        this.querySchema = querySchema;
    }

    public JSONObject getFieldMapping() {
        return fieldMapping;
    }

    public void setFieldMapping(JSONObject fieldMapping) {
        this.fieldMapping = fieldMapping;
    }

    /**
     * Arguments come in the order compute, query, mapping, which differs from the order of the
     * field declarations.
     */
    public FunctionConvertDto(JSONObject computeSchema, JSONObject querySchema, JSONObject fieldMapping) {
        this.computeSchema = computeSchema;
        this.querySchema = querySchema;
        this.fieldMapping = fieldMapping;
    }
}
