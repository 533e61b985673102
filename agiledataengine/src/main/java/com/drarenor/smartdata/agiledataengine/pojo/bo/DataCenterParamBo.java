/*
 * Carries the inputs for a data query: the query_schema object and the sort columns sent by the
 * front end, both fastjson values kept as the references passed in.
 */
package com.drarenor.smartdata.agiledataengine.pojo.bo;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class DataCenterParamBo {

    /**
     * query_schema字段
     */
    private JSONObject querySchema;

    /**
     * 前端传入的排序字段
     */
    private JSONArray orderColumn;

    /**
     * Either argument may be null; nothing here checks it.
     */
    public DataCenterParamBo(JSONObject querySchema, JSONArray orderColumn){
        this.querySchema = querySchema;
        this.orderColumn = orderColumn;
    }

    public JSONObject getQuerySchema() {
        return querySchema;
    }

    public void setQuerySchema(JSONObject querySchema) {
        this.querySchema = querySchema;
    }

    public JSONArray getOrderColumn() {
        return orderColumn;
    }

    public void setOrderColumn(JSONArray orderColumn) {
        this.orderColumn = orderColumn;
    }
}
