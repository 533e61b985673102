/*
 * Wraps a fastjson array of parameters for a request, and prints itself as JSON through
 * JsonUtil.getJsonString instead of the default object identity string.
 */
package com.drarenor.smartdata.agiledataengine.pojo.request;

import com.alibaba.fastjson.JSONArray;
import com.drarenor.smartdata.agiledataengine.util.JsonUtil;

public class CrossReq {

    private JSONArray paramMap;

    public JSONArray getParamMap() {
        return paramMap;
    }

    public void setParamMap(JSONArray paramMap) {
        this.paramMap = paramMap;
    }

    @Override
    public String toString() {
        return JsonUtil.getJsonString(this);
    }
}
