/*
 * Fetches developer log entries from a log center service over HTTP and maps them to LmcLog
 * objects. Both methods work the same way and differ only in endpoint path and failure message:
 * they fill pageSize, pageNum and the JSON-encoded filter map into named URL placeholders, call
 * HttpService.doGet with a tenant, locale and token head, log the elapsed time, and read the list
 * at data.list. A non-2xx status or any exception gives an empty list.
 */
package com.drarenor.smartdata.agiledataengine.service.impl;

import com.drarenor.app.common.DWApplicationPropertiesUtils;
import com.drarenor.smartdata.agiledataengine.model.AthenaBasicHttpRequestHead;
import com.drarenor.smartdata.agiledataengine.pojo.LmcLog;
import com.drarenor.smartdata.agiledataengine.service.HttpService;
import com.drarenor.smartdata.agiledataengine.service.LmcService;
import com.drarenor.smartdata.agiledataengine.util.JsonUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

@Service("lmcService")
public class LmcServiceImpl implements LmcService {

    // 日志组件
    private static final Logger LOGGER = LoggerFactory.getLogger(LmcServiceImpl.class);

    // Athena Platform Service API
    @Autowired
    private HttpService httpService;

    /**
     * 获取日志中心日志
     *
     * @param tenantId  租户ID
     * @param locale    国际化
     * @param pageSize  每页大小
     * @param pageNum   页标
     * @param userToken 客戶用戶Token
     * @param params 属性信息
     * @return LmcLog集合
     */
    public List<LmcLog> getdevLogsByParams (String tenantId, String locale, String pageSize, String pageNum, String userToken, Map<String, Object> params) {
        Long startTime = System.currentTimeMillis();
        // The base URL comes from the "lmcUrl" property; the braced placeholders match the keys
        // put into uriVariables below.
        String url = DWApplicationPropertiesUtils.getProperty("application", "lmcUrl")
                + "/api/lmc/v1/devlogs?pageSize={pageSize}&pageNum={pageNum}&params={params}";

        Map<String, Object> uriVariables = new HashMap<>(3);
        uriVariables.put("pageSize", pageSize);
        uriVariables.put("pageNum", pageNum);
        // The whole filter map travels as a single JSON string in the params query value.
        uriVariables.put("params", JsonUtil.getJsonString(params));

        ParameterizedTypeReference<Map<String, Object>> responseType = new ParameterizedTypeReference<Map<String, Object>>() {
        };
        try {
            ResponseEntity<Map<String, Object>> responseEntity = httpService.doGet(url,
                    new AthenaBasicHttpRequestHead(tenantId, locale, userToken), uriVariables, responseType);
            Long endTime = System.currentTimeMillis();
            // The elapsed milliseconds are logged only when the call returns, not when it throws.
            LOGGER.error("调用日志中心耗时：" + (endTime - startTime) + "毫秒");
            // The list sits two levels down, at body.data.list; a missing "data" or "list" throws
            // and is caught, giving an empty list.
            return responseEntity.getStatusCode().is2xxSuccessful() ?  JsonUtil.listMapToListT
                    ((List) ((Map) responseEntity.getBody().get("data")).get("list"), LmcLog.class) : Collections.emptyList();
        } catch (Exception e) {
            LOGGER.error("调用日志中心接口失败，错误原因：{}", e.getMessage());
            return Collections.emptyList();
        }
    }

    /**
     * Same steps as getdevLogsByParams, but against the "/devlog/es/search" endpoint.
     */
    public List<LmcLog> getdevLogsByParamsNoPression (String tenantId, String locale, String pageSize, String pageNum, String userToken, Map<String, Object> params) {
        Long startTime = System.currentTimeMillis();
        String url = DWApplicationPropertiesUtils.getProperty("application", "lmcUrl")
                + "/api/lmc/v1/devlog/es/search?pageSize={pageSize}&pageNum={pageNum}&params={params}";

        Map<String, Object> uriVariables = new HashMap<>(3);
        uriVariables.put("pageSize", pageSize);
        uriVariables.put("pageNum", pageNum);
        uriVariables.put("params", JsonUtil.getJsonString(params));

        ParameterizedTypeReference<Map<String, Object>> responseType = new ParameterizedTypeReference<Map<String, Object>>() {
        };
        try {
            ResponseEntity<Map<String, Object>> responseEntity = httpService.doGet(url,
                    new AthenaBasicHttpRequestHead(tenantId, locale, userToken), uriVariables, responseType);
            Long endTime = System.currentTimeMillis();
            LOGGER.error("调用日志中心耗时：" + (endTime - startTime) + "毫秒");
            return responseEntity.getStatusCode().is2xxSuccessful() ?  JsonUtil.listMapToListT
                    ((List) ((Map) responseEntity.getBody().get("data")).get("list"), LmcLog.class) : Collections.emptyList();
        } catch (Exception e) {
            // Any exception, including one from reading the nested reply, logs the message and
            // gives an empty list.
            LOGGER.error("调用日志中心不鉴权接口失败，失败原因：{}", e.getMessage());
            return Collections.emptyList();
        }
    }
}
