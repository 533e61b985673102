package com.drarenor.smartdata.agiledataengine.service;

import com.drarenor.app.service.DWService;

import java.util.Map;

public interface SendService extends DWService {

    Boolean sendMessage(String transId, String sceneId, String contextId);

    /**
     * This overload takes a map and a rototingKey instead of the three ids.
     */
    Boolean sendMessage(Map<String, Object> getContextInfo, String rototingKey);
}
