package com.drarenor.smartdata.agiledataengine.service;

import com.drarenor.app.service.DWService;

import java.util.List;
import java.util.Map;

public interface EdgeDataService extends DWService {
    public static final String API_PREFIX = "/dcdpgateway/dcdpitms";

    /**
     * Looks up by id, while getEdgeDBTypeInfo looks up by code. Both return a list of maps.
     */
    List<Map<String,Object>> getEdgeInfo(String tenantId, String userId, String topic, String id);

    List<Map<String,Object>> getEdgeDBTypeInfo(String tenantId, String userId, String topic, String code);
}
