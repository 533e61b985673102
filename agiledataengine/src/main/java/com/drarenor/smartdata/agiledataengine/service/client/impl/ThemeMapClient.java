/*
 * Sends JSON POST requests to the knowledge-graph service and returns the response part of each
 * reply as a JSONObject. Three public calls take the tenant and locale from the current service
 * context through currentTenantId and currentLocale. getUIMetaData takes them as arguments. Every
 * call goes through post, which builds the URL, sends a request head made of the tenant, locale
 * and token, and unwraps the reply.
 */
package com.drarenor.smartdata.agiledataengine.service.client.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.app.common.DWApplicationPropertiesUtils;
import com.drarenor.app.service.DWServiceContext;
import com.drarenor.smartdata.agiledataengine.model.AthenaBasicHttpRequestHead;
import com.drarenor.smartdata.agiledataengine.service.HttpService;
import com.drarenor.smartdata.agiledataengine.service.client.IThemeMapClient;
import com.drarenor.smartdata.agiledataengine.util.JsonUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

/**
 * 主题地图(KM)客户端: every URL is the "drarenor.km.url" property plus a fixed path, and each call
 * answers the "response" part of the reply. A failed call is logged and answers an empty object.
 */
@Service
public class ThemeMapClient implements IThemeMapClient {

    private static final Logger LOGGER = LoggerFactory.getLogger(ThemeMapClient.class);

    /**
     * Given through the constructor and used by post for every request.
     */
    private final HttpService httpService;

    public ThemeMapClient(HttpService httpService) {
        this.httpService = httpService;
    }

    @Override
    public JSONObject getExecutionRules(String topicId, List<String> ruleIds, String token) {
        Map<String, Object> reqMap = new HashMap<>(2);
        reqMap.put("topicId", topicId);
        reqMap.put("ruleIds", ruleIds);
        return post("/service/knowledgegraph/rule/getExecutionRules", reqMap, currentTenantId(), currentLocale(), token);
    }

    @Override
    public JSONObject querySmartDataVariable(String topicId, List<String> variableIds, String token) {
        Map<String, Object> reqMap = new HashMap<>(2);
        reqMap.put("topicId", topicId);
        reqMap.put("variableIds", variableIds);
        return post("/service/knowledgegraph/variable/querySmartDataVariable", reqMap, currentTenantId(), currentLocale(), token);
    }

    @Override
    public JSONObject queryMetricQuerySchema(Set<String> metricIds) {
        // The token also comes from the service context, so this call only works inside a request
        // that carries a context.
        Map<String, Object> reqMap = new HashMap<>(1);
        reqMap.put("metricIds", metricIds);
        return post("/service/knowledgegraph/metric/queryMetricQuerySchema", reqMap, currentTenantId(), currentLocale(),
                DWServiceContext.getContext().getToken());
    }

    /**
     * Called as (actionId, token, tenantId, locale).
     */
    @Override
    public JSONObject getUIMetaData(String actionId, String token, String tenantId, String locale) {
        // The tenant and locale are sent in the body as well as in the request head.
        Map<String, Object> reqMap = new HashMap<>(3);
        reqMap.put("actionId", actionId);
        reqMap.put("tenantId", tenantId);
        reqMap.put("locale", locale);
        return post("/service/knowledgegraph/Action/uiMetaData", reqMap, tenantId, locale, token);
    }

    private JSONObject post(String path, Map<String, Object> reqMap, String tenantId, String locale, String token) {
        String url = DWApplicationPropertiesUtils.getProperty("application", "drarenor.km.url") + path;
        try {
            ResponseEntity<JSONObject> responseEntity = httpService.doPost(url,
                    new AthenaBasicHttpRequestHead(tenantId, locale, token), JsonUtil.getJsonString(reqMap), JSONObject.class);
            JSONObject body = responseEntity.getBody();
            // A non-2xx status, a null body and a missing "response" all give the same empty
            // object, so a caller can't tell a failure from an empty answer.
            if (!responseEntity.getStatusCode().is2xxSuccessful() || body == null || body.get("response") == null) {
                LOGGER.error("调用KM{}未取得结果，入参:{}，出参:{}", path, JSON.toJSONString(reqMap), JSON.toJSONString(body));
                return new JSONObject();
            }
            // The response part is written back to a JSON string and parsed again to get a
            // JSONObject.
            return JsonUtil.getObject(JsonUtil.getJsonString(body.get("response")));
        } catch (Exception e) {
            // Only the exception message is logged, without the stack trace, and the caller gets
            // an empty object.
            LOGGER.error("调用KM{}报错，入参:{}，错误信息：{}", path, JSON.toJSONString(reqMap), e.getMessage());
            return new JSONObject();
        }
    }

    /**
     * The profile tenantId is tried first and the routerKey header second; with neither present
     * the result is null.
     */
    private String currentTenantId() {
        Object tenantId = DWServiceContext.getContext().getProfile().get("tenantId");
        if (tenantId == null) {
            tenantId = DWServiceContext.getContext().getRequestHeader().get("routerKey");
        }
        return tenantId == null ? null : tenantId.toString();
    }

    private String currentLocale() {
        // The cast expects the locale header to be a String or missing.
        return (String) DWServiceContext.getContext().getRequestHeader().get("locale");
    }
}
