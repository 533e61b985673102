/*
 * Declares execution-engine calls: two fetch pulled data for a message id and parameter map, and
 * one runs recast steps over supplied data.
 */
package com.drarenor.smartdata.agiledataengine.service;

import java.util.List;
import java.util.Map;

/**
 * All three methods return Object, so callers must cast the result.
 */
public interface ExecuteEngineService {

    Object getPullData(String userToken, String locale, String tenantId, String messageId, Map<String,Object> params);

    Object getPullDataDetail(String userToken, String locale, String tenantId, String messageId, Map<String,Object> params);

    /**
     * Unlike the two pull methods, userToken comes after tenantId and locale here, not first.
     */
    Object postRunTrans(List<Map<String,Object>> recasts, Object data, String tenantId, String locale, String userToken, String messageId, String actionId);


}
