package com.drarenor.smartdata.agiledataengine.service;

import com.drarenor.app.service.DWService;

import java.util.Map;

public interface SendService extends DWService {

    Boolean sendMessage(String message, String type, String queue);

    /**
     * This overload takes a map and a queue instead of a message text and a type.
     */
    Boolean sendMessage(Map<String, Object> params, String queue);
}
