/*
 * Fetches a tenant's edge-side data-source settings over HTTP through the injected HttpService,
 * building each URL from an application property plus a fixed path. Both methods time the call,
 * log the response's "data" field, and return that field cast to a list of maps when the status is
 * 2xx. Any exception is caught and logged, and the method then falls through to an empty list. The
 * elapsed-time log sits in finally, so it is written whether the method returns or throws.
 */
package com.drarenor.smartdata.agiledataengine.service.impl;

import com.alibaba.fastjson.JSON;
import com.drarenor.app.common.DWApplicationPropertiesUtils;
import com.drarenor.smartdata.agiledataengine.model.AthenaBasicHttpRequestHead;
import com.drarenor.smartdata.agiledataengine.service.EdgeDataService;
import com.drarenor.smartdata.agiledataengine.service.HttpService;
import com.drarenor.smartdata.agiledataengine.util.JsonUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

/**
 * 调用边缘接口实现类
 */
@Service("edgeDataService")
public class EdgeDataServiceImpl implements EdgeDataService {

    private static final Logger LOGGER = LoggerFactory.getLogger(EdgeDataServiceImpl.class);

    /**
     * Injected through the constructor and used for every outbound request in this class.
     */
    private final HttpService httpService;

    public EdgeDataServiceImpl(HttpService httpService) {
        this.httpService = httpService;
    }

    /**
     * The tenant SID is sent in the body under the key "eid", while tenantId, locale and userToken
     * travel only in the request head.
     */
    public List<Map<String, Object>> getEdgeInfo(String tenantId, String locale, String userToken, String tenantSid) {
        String url = DWApplicationPropertiesUtils.getProperty("application", "drarenor.edgedata.url") + "/dcdpgateway/dcdpitms" + "/v2/device/valid/app/setting/by/map";
        // The anonymous subclass keeps the generic type Map<String, Object> at runtime, so the
        // response body is read as a map that "data" can be taken from.
        ParameterizedTypeReference<Map<String, Object>> responseType = new ParameterizedTypeReference<Map<String, Object>>() {
        };
        // Holds the two body fields; the capacity of 6 leaves room for both without resizing.
        Map<String, Object> params = new HashMap<>(6);
        params.put("eid", tenantSid);
        params.put("deviceAppType", "ChatBI");
        ResponseEntity<Map<String, Object>> responseEntity;
        long startTime = System.currentTimeMillis();
        try {
            responseEntity = httpService.doPost(url, new AthenaBasicHttpRequestHead(tenantId, locale, userToken), JsonUtil.getJsonString(params), responseType);
            // The "data" field is logged before the status is checked, so non-2xx bodies are
            // logged as well.
            LOGGER.info("{}#getEdgeInfo {}", EdgeDataServiceImpl.class.getSimpleName(), JSON.toJSONString(responseEntity.getBody().get("data")));
            // The cast checks only that "data" is a List, not its element types; a non-list value
            // throws ClassCastException, which the catch turns into an empty list. A 2xx body with
            // no "data" key yields null here.
            return responseEntity.getStatusCode().is2xxSuccessful()
                    ? (List<Map<String, Object>>) responseEntity.getBody().get("data") : Collections.emptyList();
        } catch (Exception e) {
            // Only the exception message is logged, not the stack trace.
            LOGGER.error("调用边缘获取用户数据源类型出错，错误原因：{}", e.getMessage());
        } finally {
            LOGGER.info("{}#getEdgeInfo elapse time：{}ms", EdgeDataServiceImpl.class.getSimpleName(), System.currentTimeMillis() - startTime);
        }
        // Reached only when the try block threw.
        return Collections.emptyList();
    }

    /**
     * Reads DB-type settings from a second base URL, "drarenor.edgedata2.url", with a GET that has
     * no body. Success, status and exception handling match getEdgeInfo.
     */
    @Override
    public List<Map<String, Object>> getEdgeDBTypeInfo(String tenantId, String locale, String userToken, String tenantSid) {
        // The base URL comes from a different property than getEdgeInfo's.
        String url = DWApplicationPropertiesUtils.getProperty("application", "drarenor.edgedata2.url") + "/api/ddl/valid/db/setting/by/map";
        ParameterizedTypeReference<Map<String, Object>> responseType = new ParameterizedTypeReference<Map<String, Object>>() {
        };
        ResponseEntity<Map<String, Object>> responseEntity;
        long startTime = System.currentTimeMillis();
        try {
            // A GET carries no body, so the eid is not sent here; only the request head identifies
            // the caller.
            responseEntity = httpService.doGet(url, new AthenaBasicHttpRequestHead(tenantId, locale, userToken), responseType);
            LOGGER.info("{}#getEdgeDBTypeInfo {}", EdgeDataServiceImpl.class.getSimpleName(), JSON.toJSONString(responseEntity.getBody().get("data")));
            return responseEntity.getStatusCode().is2xxSuccessful()
                    ? (List<Map<String, Object>>) responseEntity.getBody().get("data") : Collections.emptyList();
        } catch (Exception e) {
            LOGGER.error("调用边缘获取DBType数据源类型出错，错误原因：{}", e.getMessage());
        } finally {
            LOGGER.info("{}#getEdgeDBTypeInfo elapse time：{}ms", EdgeDataServiceImpl.class.getSimpleName(), System.currentTimeMillis() - startTime);
        }
        return Collections.emptyList();
    }
}
