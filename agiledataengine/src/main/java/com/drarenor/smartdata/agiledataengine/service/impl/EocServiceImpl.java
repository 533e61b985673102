/*
 * Looks up user and company records from the EOC service through HttpService and maps each entry
 * of the response "data" list into DrarenorEocUserInfo or DrarenorEocCompanyInfo with
 * JsonUtil.listMapToListT. Both methods first read the deploy-cloud value from the injected
 * XxlJobConfig and return an empty list for "local" without sending any request. Non-2xx statuses
 * and caught exceptions both end in an empty list. The elapsed time is logged in finally on every
 * path, including the early local return.
 */
package com.drarenor.smartdata.agiledataengine.service.impl;

import com.drarenor.app.common.DWApplicationPropertiesUtils;
import com.drarenor.smartdata.agiledataengine.core.config.XxlJobConfig;
import com.drarenor.smartdata.agiledataengine.model.AthenaBasicHttpRequestHead;
import com.drarenor.smartdata.agiledataengine.pojo.DrarenorEocCompanyInfo;
import com.drarenor.smartdata.agiledataengine.pojo.DrarenorEocUserInfo;
import com.drarenor.smartdata.agiledataengine.service.EocService;
import com.drarenor.smartdata.agiledataengine.service.HttpService;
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

/**
 * 调用eoc接口实现类
 */
@Service("eocService")
public class EocServiceImpl implements EocService {

    private static final Logger LOGGER = LoggerFactory.getLogger(EocServiceImpl.class);

    private final HttpService httpService;
    /**
     * Field-injected, unlike httpService, so it is set only after construction and is read only
     * inside the methods.
     */
    @Autowired
    XxlJobConfig xxlJobConfig;

    public EocServiceImpl(HttpService httpService) {
        this.httpService = httpService;
    }

    /**
     * Posts the user IDs as {"userIds": [...]} and maps each entry of the response "data" list to
     * DrarenorEocUserInfo. A "local" deployment skips the call entirely. Non-2xx responses and any
     * exception both yield an empty list.
     */
    @Override
    public List<DrarenorEocUserInfo> getUserInfoByIds(String tenantId, String locale, String userToken, List<String> userIds) {
        // The URL is built before the local check, so the property is read even when no request
        // follows.
        String url = DWApplicationPropertiesUtils.getProperty("application", "drarenor.eoc.url") + "/api/eoc/v2" + "/emp/infos";
        ParameterizedTypeReference<Map<String, Object>> responseType = new ParameterizedTypeReference<Map<String, Object>>() {
        };
        Map<String, Object> params = new HashMap<String, Object>(2);
        // The list is put into the body unchanged; a null or empty list is still sent.
        params.put("userIds", userIds);
        ResponseEntity<Map<String, Object>> responseEntity;
        long startTime = System.currentTimeMillis();
        try {
            // The check sits inside try, so finally still logs the time for the local return. A
            // null deploy-cloud value does not equal "local", so the request proceeds.
            if ("local".equals(xxlJobConfig.getDeployCloud())) {
                return Collections.emptyList();
            }
            responseEntity = httpService.doPost(url, new AthenaBasicHttpRequestHead(tenantId, locale, userToken), JsonUtil.getJsonString(params), responseType);
            // Each map in "data" becomes one DrarenorEocUserInfo. A failure in the cast or the
            // conversion is caught below and gives an empty list.
            return responseEntity.getStatusCode().is2xxSuccessful() ?
                    JsonUtil.listMapToListT((List<Map<String, Object>>) responseEntity.getBody().get("data"), DrarenorEocUserInfo.class) : Collections.emptyList();
        } catch (Exception e) {
            LOGGER.error("获取用户的eoc相关信息错误，错误原因：{}", e.getMessage());
        } finally {
            LOGGER.error("{}#getUserInfoByIds elapse time：{}ms", EocServiceImpl.class.getSimpleName(), System.currentTimeMillis() - startTime);
        }
        return Collections.emptyList();
    }

    /**
     * 超级管理员获取用户的eoc的company信息
     *
     * @param tenantId
     * @param locale
     * @param userToken
     */
    @Override
    public List<DrarenorEocCompanyInfo> getCompInfoBySuperAdmin(String tenantId, String locale, String userToken) {
        // Uses the same base URL and prefix as getUserInfoByIds, with the company path.
        String url = DWApplicationPropertiesUtils.getProperty("application", "drarenor.eoc.url") + "/api/eoc/v2" + "/corp/company";
        ParameterizedTypeReference<Map<String, Object>> responseType = new ParameterizedTypeReference<Map<String, Object>>() {
        };
        ResponseEntity<Map<String, Object>> responseEntity;
        long startTime = System.currentTimeMillis();
        try {
            if ("local".equals(xxlJobConfig.getDeployCloud())) {
                return Collections.emptyList();
            }
            // The body is a serialized empty map, so the company lookup depends only on the
            // tenant, locale and token in the request head.
            responseEntity = httpService.doPost(url, new AthenaBasicHttpRequestHead(tenantId, locale, userToken), JsonUtil.getJsonString(new HashMap<String, Object>(2)), responseType);
            // Maps each entry of "data" to DrarenorEocCompanyInfo, the same way getUserInfoByIds
            // maps users.
            return responseEntity.getStatusCode().is2xxSuccessful() ?
                    JsonUtil.listMapToListT((List<Map<String, Object>>) responseEntity.getBody().get("data"), DrarenorEocCompanyInfo.class) : Collections.emptyList();
        } catch (Exception e) {
            LOGGER.error("获取用户的eoc的company信息，错误原因：{}", e.getMessage());
        } finally {
            LOGGER.error("{}#getCompInfoBySuperAdmin elapse time：{}ms", EocServiceImpl.class.getSimpleName(), System.currentTimeMillis() - startTime);
        }
        // Reached only after an exception has been caught and logged.
        return Collections.emptyList();
    }

}
