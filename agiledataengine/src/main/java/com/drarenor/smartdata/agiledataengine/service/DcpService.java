package com.drarenor.smartdata.agiledataengine.service;

import java.util.Map;

public interface DcpService {

    /**
     * The argument order places token after tenantId and transId, and before userId.
     */
    Map<String,Object> getDcpModelDataQuery(Map<String, Object> data, String tenantId, String transId, String token,String userId);

}
