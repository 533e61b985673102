/*
 * Builds the fixed-shape parameter map for submitting an echo message, mapping the caller's values
 * onto nine keys.
 */
package com.drarenor.smartdata.agiledataengine.util;

import java.util.HashMap;
import java.util.Map;

public final class AgileDataEchoUtil {
    public static Map<String, Object> buildSubmitParams(String messageId, String pinpointId, String appCode, String appName, String description, String content, String extend) {
        // The initial capacity 9 matches the nine keys put below.
        Map<String, Object> params = new HashMap(9);
        params.put("appCode", appCode);
        params.put("appName", appName);
        params.put("messageId", messageId);
        // The pinpoint id is stored under pixBackendId; pixFrontId is always empty and
        // informationType is always the string 1.
        params.put("pixBackendId", pinpointId);
        params.put("pixFrontId", "");
        params.put("description", description);
        params.put("content", content);
        params.put("extend", extend);
        params.put("informationType", "1");
        return params;
    }
}
