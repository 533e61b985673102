package com.drarenor.smartdata.agiledataengine.service;

import java.util.Map;

public interface DcpService {

    /**
     * The argument order places userToken after tenantId and locale, and before routerKey.
     */
    Map<String,Object> getDcpModelDataQuery(Map<String, Object> querySchema, String tenantId, String locale, String userToken,String routerKey);

}
