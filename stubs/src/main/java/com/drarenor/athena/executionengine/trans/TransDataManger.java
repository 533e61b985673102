package com.drarenor.athena.executionengine.trans;

import com.alibaba.fastjson.JSONObject;
import lombok.Getter;
import lombok.Setter;

import java.util.Map;

/**
 * Stand-in for the maker's trans engine input: a rule, the data it runs on, and the caller's
 * tenant, EOC map and token.
 */
@Getter
public class TransDataManger {

    private final JSONObject rule;
    private final Object data;
    private final String tenantId;
    private final Map<String, ?> eocMap;
    private final String token;
    @Setter
    private String mode;

    public TransDataManger(JSONObject rule, Object data, String tenantId) {
        this(rule, data, tenantId, null, null);
    }

    public TransDataManger(JSONObject rule, Object data, String tenantId, Map<String, ?> eocMap) {
        this(rule, data, tenantId, eocMap, null);
    }

    public TransDataManger(JSONObject rule, Object data, String tenantId, Map<String, ?> eocMap, String token) {
        this.rule = rule;
        this.data = data;
        this.tenantId = tenantId;
        this.eocMap = eocMap;
        this.token = token;
    }
}
