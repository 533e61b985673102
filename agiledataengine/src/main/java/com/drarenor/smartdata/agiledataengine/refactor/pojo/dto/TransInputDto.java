/*
 * Carries a transformation rule and its input together with a tenant id, an eoc map and a token.
 * The two constructors differ only in their second parameter; each fills just one of dataMap and
 * data and leaves the other null until a setter sets it.
 */
package com.drarenor.smartdata.agiledataengine.refactor.pojo.dto;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

public class TransInputDto {
    private JSONObject transRule;
    private Map<String, Object> dataMap;
    private Object data;
    private String tenantId;
    private Map<String, String> eocMap;
    private String token;


    /**
     * Chosen when the second argument's static type is Map<String, Object>; data stays null.
     */
    public TransInputDto(JSONObject transRule, Map<String, Object> dataMap, String tenantId, Map<String, String> eocMap, String token) {
        this.transRule = transRule;
        this.dataMap = dataMap;
        this.tenantId = tenantId;
        this.eocMap = eocMap;
        this.token = token;
    }

    /**
     * Chosen for any other static type, including a map passed as a plain Object; dataMap stays
     * null.
     */
    public TransInputDto(JSONObject transRule, Object data, String tenantId, Map<String, String> eocMap, String token) {
        this.transRule = transRule;
        this.data = data;
        this.tenantId = tenantId;
        this.eocMap = eocMap;
        this.token = token;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public JSONObject getTransRule() {
        return transRule;
    }

    public void setTransRule(JSONObject transRule) {
        this.transRule = transRule;
    }

    public Map<String, Object> getDataMap() {
        return dataMap;
    }

    public void setDataMap(Map<String, Object> dataMap) {
        this.dataMap = dataMap;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public Map<String, String> getEocMap() {
        return eocMap;
    }

    public void setEocMap(Map<String, String> eocMap) {
        this.eocMap = eocMap;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

}
