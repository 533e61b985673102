/*
 * Sends a query schema as JSON to a parse endpoint on a configured base URL, routed by a router
 * key carried in the request head. It returns the detail map found inside the answer's data
 * object. Unlike the other services in this document, it rethrows exceptions after logging them.
 */
package com.drarenor.smartdata.agiledataengine.service.impl;

import com.drarenor.app.common.DWApplicationPropertiesUtils;
import com.drarenor.smartdata.agiledataengine.constant.BusinessConstant;
import com.drarenor.smartdata.agiledataengine.model.AthenaBasicHttpRequestHead;
import com.drarenor.smartdata.agiledataengine.service.DcpService;
import com.drarenor.smartdata.agiledataengine.service.HttpService;
import com.drarenor.smartdata.agiledataengine.util.JsonUtil;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service("dcpService")
public class DcpServiceImpl implements DcpService {

    private static final Logger LOGGER = LoggerFactory.getLogger(DcpServiceImpl.class);

    private final HttpService httpService;

    public DcpServiceImpl(HttpService httpService) {
        this.httpService = httpService;
    }


    /**
     * Returns null when the status is not 2xx, the body is empty, or body.data is not a map
     * (instanceof is also false for null). Otherwise it returns data.get(BusinessConstant.DETAIL),
     * which is null if that key is absent. For example, {"data":{...}} holding the DETAIL key
     * yields that entry, while {"data":[...]} yields null.
     */
    public Map<String, Object> getDcpModelDataQuery(final Map<String, Object> querySchema, String tenantId, String locale, String userToken, String routerKey) {
        String url = DWApplicationPropertiesUtils.getProperty("application", "drarenor.dcp.url") + "/api/ddl/parse/and/return";
        ParameterizedTypeReference<Map<String, Object>> paramType = new ParameterizedTypeReference<Map<String, Object>>() {
        };
        try {
            // The router key is set on the head after construction, next to the tenant, locale and
            // token passed to the constructor.
            ResponseEntity<Map<String, Object>> responseEntity = httpService.doPost(url, new AthenaBasicHttpRequestHead(tenantId, locale, userToken).setRouterKey(routerKey),
                    JsonUtil.getJsonString(querySchema), paramType);
            if (!responseEntity.getStatusCode().is2xxSuccessful() ||
                    CollectionUtils.isEmpty(responseEntity.getBody()) ||
                    !(responseEntity.getBody().get("data") instanceof Map) ||
                    responseEntity.getBody().get("data") == null) {
                return null;
            }
            return  (Map<String, Object>) ((Map<String, Object>) responseEntity.getBody().get("data")).get(BusinessConstant.DETAIL);
        } catch (Exception e) {
            LOGGER.error("调用边缘数据中台出错了，querySchema：{},错误信息为：{}", JsonUtil.getJsonString(querySchema), e.getMessage());
            // The exception is logged with the serialized schema and rethrown unchanged, so
            // callers must handle network and HTTP errors themselves.
            throw e;
        }
    }

}
