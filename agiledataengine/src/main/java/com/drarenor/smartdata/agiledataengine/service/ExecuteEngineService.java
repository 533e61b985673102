package com.drarenor.smartdata.agiledataengine.service;

import java.util.List;
import java.util.Map;

/**
 * All three methods return Object, so callers must cast the result.
 */
public interface ExecuteEngineService {

    Object getPullData(String source, String tenantId, String userId, String transId, Map<String,Object> config);

    Object getPullDataDetail(String source, String tenantId, String userId, String transId, Map<String,Object> params);

    Object postRunTrans(List<Map<String,Object>> configs, Object data, String tenantId, String userId, String topic, String dataTrans, String language);


}
