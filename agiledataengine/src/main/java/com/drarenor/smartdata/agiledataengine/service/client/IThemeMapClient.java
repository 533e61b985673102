/*
 * Declares the theme map service lookups, each returning its result as a fastjson JSONObject.
 */
package com.drarenor.smartdata.agiledataengine.service.client;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Set;

/**
 *主题地图客户端Client Service
 */
public interface IThemeMapClient {

    /**
     * Takes a topic id and rule ids, like the variable lookup below.
     */
    JSONObject getExecutionRules(String topicId, List<String> ruleIds, String token);

    JSONObject querySmartDataVariable(String topicId, List<String> variableIds, String token);

    /**
     * Unlike the other lookups, this one takes no token.
     */
    JSONObject queryMetricQuerySchema(Set<String> metricIds);

    /**
     * The only lookup that also takes a tenant id and a locale.
     */
    JSONObject getUIMetaData(String actionId, String token, String tenantId, String locale);
}
