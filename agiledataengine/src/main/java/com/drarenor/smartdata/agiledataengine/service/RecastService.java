package com.drarenor.smartdata.agiledataengine.service;

import java.util.List;
import java.util.Map;

/**
 * Takes and returns data as Object, so callers cast the result themselves.
 */
public interface RecastService {
    /**
     * 转换为转析后的data
     *
     * @param data
     * @param steps
     * @param tenantId
     * @param userId
     * @param topic
     * @param transId
     * @return
     */
    Object getRecastData(Object data, List<Map<String,Object>> steps, String tenantId, String userId, String topic, String transId);
}
