/*
 * Bundles the inputs for a schema transformation: the query schema, a dynamic schema of unfixed
 * type, a compute object and a request data map. The only constructor sets all four at once, and
 * setters can replace any of them later, each storing the reference it is given.
 */
package com.drarenor.smartdata.agiledataengine.dto.schema;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

public class SchemaTransDto {
    private JSONObject querySchema;
    /**
     * Typed as Object, so readers must check its runtime type before they use it.
     */
    private Object dynamicSchema;
    private JSONObject computeObj;
    /**
     * Stored by reference; edits the caller makes to the map after construction show through here.
     */
    private Map<String, Object> reqData;

    public JSONObject getQuerySchema() {
        return querySchema;
    }

    public void setQuerySchema(JSONObject querySchema) {
        this.querySchema = querySchema;
    }

    public Object getDynamicSchema() {
        return dynamicSchema;
    }

    public void setDynamicSchema(Object dynamicSchema) {
        this.dynamicSchema = dynamicSchema;
    }

    public Map<String, Object> getReqData() {
        return reqData;
    }

    public void setReqData(Map<String, Object> reqData) {
        this.reqData = reqData;
    }

    public JSONObject getComputeObj() {
        return computeObj;
    }

    public void setComputeObj(JSONObject computeObj) {
        this.computeObj = computeObj;
    }

    /**
     * There is no no-argument constructor, so frameworks that need one cannot create this class
     * without it.
     */
    public SchemaTransDto(JSONObject querySchema, Object dynamicSchema, JSONObject computeObj, Map<String, Object> reqData) {
        this.querySchema = querySchema;
        this.dynamicSchema = dynamicSchema;
        this.computeObj = computeObj;
        this.reqData = reqData;
    }
}
