/*
 * Sends the select items, with the source and target fields, tenant and locale, to chat-BI's
 * dimension conversion endpoint, and parses the reply's "data" into a new SelectItem list. A
 * result counts as usable only if the status is 2xx, the body is present, its code is 200 and its
 * data is non-null. In every other case, and on any exception, the failure is logged and the input
 * list itself is returned. The token travels only in the request head, never in the body.
 */
package com.drarenor.smartdata.agiledataengine.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.app.common.DWApplicationPropertiesUtils;
import com.drarenor.smartdata.agiledataengine.metric.model.SelectItem;
import com.drarenor.smartdata.agiledataengine.model.AthenaBasicHttpRequestHead;
import com.drarenor.smartdata.agiledataengine.service.ChatBiService;
import com.drarenor.smartdata.agiledataengine.service.HttpService;
import com.drarenor.smartdata.agiledataengine.util.JsonUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

/**
 * Client for the chat-BI (scrumbi) service at the "drarenor.scrumbi.url" property.
 */
@Service("chatBiService")
public class ChatBiServiceImpl implements ChatBiService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ChatBiServiceImpl.class);

    private final HttpService httpService;

    public ChatBiServiceImpl(HttpService httpService) {
        this.httpService = httpService;
    }

    /**
     * Called as (selectItems, fromField, toField, tenantId, locale, token): asks chat-BI to move
     * the selects from one cube level's field to another's; chat-BI answers {code, msg, data}. If
     * the call fails, the selects are returned unchanged.
     */
    @Override
    public List<SelectItem> dimensionConversion(List<SelectItem> selectItems, String fromField, String toField, String tenantId, String locale, String token) {
        // The base URL is read from the properties on each call rather than cached.
        String url = DWApplicationPropertiesUtils.getProperty("application", "drarenor.scrumbi.url") + API_PREFIX + "dimension/conversion";
        // Five entries for the five keys below. The token is left out on purpose because it is
        // carried in the head instead.
        Map<String, Object> reqMap = new HashMap<>(5);
        reqMap.put("selectItems", selectItems);
        reqMap.put("fromField", fromField);
        reqMap.put("toField", toField);
        reqMap.put("tenantId", tenantId);
        reqMap.put("locale", locale);
        try {
            ResponseEntity<JSONObject> responseEntity = httpService.doPost(url, new AthenaBasicHttpRequestHead(tenantId, locale, token),
                    JsonUtil.getJsonString(reqMap), JSONObject.class);
            JSONObject body = responseEntity.getBody();
            // If the code field is missing, fastjson's getIntValue gives 0, so the check fails.
            // For example, a 200 status with body {code:500, data:null} fails on the code test and
            // falls back to the input.
            if (!responseEntity.getStatusCode().is2xxSuccessful() || body == null || body.getIntValue("code") != 200 || body.get("data") == null) {
                LOGGER.error("调用chatBI维度转换未取得结果，入参:{}，出参:{}", JSON.toJSONString(reqMap), JSON.toJSONString(body));
                // This is the caller's own list instance, not a copy.
                return selectItems;
            }
            // The data is written back to JSON text and read as a list of SelectItem, so it is
            // expected to be a JSON array. If the conversion throws, the catch below returns the
            // input instead.
            return JsonUtil.getList(JsonUtil.getJsonString(body.get("data")), SelectItem.class);
        } catch (Exception e) {
            // Only the exception message is logged, not the stack trace.
            LOGGER.error("调用chatBI维度转换报错，入参:{}，错误信息：{}", JSON.toJSONString(reqMap), e.getMessage());
            return selectItems;
        }
    }
}
