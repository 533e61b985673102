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
     * @param pullingData
     * @param recasts
     * @param tenantId
     * @param locale
     * @param userToken
     * @param messageId
     * @return
     */
    Object getRecastData(Object pullingData, List<Map<String,Object>> recasts, String tenantId, String locale, String userToken, String messageId);
}
