package com.drarenor.smartdata.agiledataengine.service;

import com.drarenor.app.service.DWService;

import java.util.List;
import java.util.Map;

public interface EdgeDataService extends DWService {
    public static final String API_PREFIX = "/dcdpgateway/dcdpitms";

    /**
     * Both take the tenant sid last and return a list of maps.
     */
    List<Map<String,Object>> getEdgeInfo(String tenantId, String locale, String userToken, String tenantSid);

    List<Map<String,Object>> getEdgeDBTypeInfo(String tenantId, String locale, String userToken, String tenantSid);
}
