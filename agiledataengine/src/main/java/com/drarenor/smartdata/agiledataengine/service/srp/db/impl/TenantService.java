/*
 * Looks up a tenant's tenantSid in two remote steps. getProfile calls getUserTenantSid, which
 * first fetches the tenant's secret key from the license-key endpoint with a signed POST whose
 * parameters licenseKeyParam builds. It then logs in to IAM with that key and reads tenantSid from
 * the login response. Every call needs a current DWServiceContext, because the token header of the
 * ongoing request is forwarded. License-key failures surface as BusinessException and IAM call
 * errors as DWRuntimeException, while a non-200 IAM reply just leaves the profile empty.
 */
package com.drarenor.smartdata.agiledataengine.service.srp.db.impl;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.app.container.exceptions.DWRuntimeException;
import com.drarenor.app.service.DWServiceContext;
import com.drarenor.app.service.restful.DWRequestMethod;
import com.drarenor.iam.HttpResponseModel;
import com.drarenor.iam.IAMService;
import com.drarenor.iam.ServiceModel;
import com.drarenor.smartdata.agiledataengine.core.constant.StaticConfig;
import com.drarenor.smartdata.agiledataengine.core.exception.BusinessException;
import com.drarenor.smartdata.agiledataengine.core.message.ErrorCode;
import com.drarenor.smartdata.agiledataengine.util.CollectionUtil;
import com.drarenor.smartdata.agiledataengine.core.util.SecurityUtil;
import com.drarenor.smartdata.agiledataengine.core.util.StringUtil;
import com.drarenor.smartdata.agiledataengine.service.impl.CustomHttpClient;
import com.drarenor.smartdata.agiledataengine.util.DigestHashingUtils;
import com.drarenor.smartdata.agiledataengine.util.JsonUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TenantService {

    private static final Logger LOGGER = LoggerFactory.getLogger(TenantService.class);

    @Autowired
    private CustomHttpClient httpClient;

    public static final String LICENSEKEY_REQUEST_FROM = "requestFrom";
    public static final String LICENSEKEY_TIMESTAMP = "timestamp";
    public static final String LICENSEKEY_KEY = "key";


    /**
     *
     * 获取当前租户组Id
     *
     */
    private String getUserTenantSid(String tenantId) {
        String secretKey = getTenantSecretKey(tenantId);
        Map<String, Object> iamResult = getLoginResponse(secretKey);
        // A null result from a non-200 login reply gives an empty sid, which getProfile then
        // skips.
        if (MapUtils.isEmpty(iamResult)) {
            return "";
        }

        return MapUtils.getString(iamResult, "tenantSid");
    }


    /**
     *
     * 获取租户登录信息
     *
     */
    private Map<String, Object> getLoginResponse(String secretKey) {
        Map<String, Object> paramMap = new HashMap<>(4);
        paramMap.put("secretKey", secretKey);
        paramMap.put("identityType", "secretKey");

        ServiceModel iamModel = new ServiceModel();
        iamModel.setInvokeURL(StaticConfig.IAM_USERLOGINURL);
        iamModel.setParams(paramMap);
        iamModel.setRequestMethod(DWRequestMethod.POST);
        HttpResponseModel responseModel;
        try {
            // Any exception from the IAM call is logged and replaced by a DWRuntimeException
            // carrying the login error code and message.
            responseModel = (HttpResponseModel) IAMService.invoke(iamModel);
        } catch (Exception e) {
            LOGGER.error("获取租户登录信息异常", e);
            throw new DWRuntimeException(ErrorCode.ERROR_LOGIN_CODE.getCode(),
                    ErrorCode.ERROR_LOGIN_CODE.getMessage());
        }
        // Only HTTP 200 yields a parsed body; any other status returns null rather than throwing.
        if (200 == responseModel.getHttpStatusCode()) {
            return JSONObject.parseObject(responseModel.getResponseBody());
        }
        return null;
    }


    /**
     *
     * 调用themap参数封装
     *
     */
    private Map<String, Object> licenseKeyParam(String tenantId) {
        // The key is the mdhasing digest of tenantId, the request-from constant, the timestamp and
        // a configured key, joined in that order; the same timestamp value is also sent, so the
        // two always match.
        Map<String, Object> param = new HashMap<>(8);
        long timestamp = System.currentTimeMillis();
        StringBuilder sb = new StringBuilder();
        String key =
                DigestHashingUtils.mdhasing(sb.append(tenantId).append(StaticConfig.THEMEMAP_LICENSEKEY_REQUEST_FROM)
                        .append(timestamp).append(StaticConfig.THEMEMAP_LICENSEKEY_MD5_KEY).toString());

        param.put("tenantId", tenantId);
        param.put(LICENSEKEY_REQUEST_FROM, StaticConfig.THEMEMAP_LICENSEKEY_REQUEST_FROM);
        param.put(LICENSEKEY_TIMESTAMP, timestamp);
        param.put(LICENSEKEY_KEY, key);
        return param;
    }


    /**
     *
     * 调用themap获取secretKey
     *
     */
    private String getTenantSecretKey(String tenantId) {
        Map<String, Object> licenseKeyParam = licenseKeyParam(tenantId);
        // The token header of the current request is forwarded along with the tenant id.
        String httpResp = httpClient.doPost(StaticConfig.THEMEMAP_LICENSEKEY_URL, licenseKeyParam,
                (String) DWServiceContext.getContext().getRequestHeader().get("token"), tenantId);
        JSONObject httpRespOjb = JsonUtil.getObject(httpResp);
        // Success needs a non-empty JSON reply with status 200, where a missing status reads as 0,
        // and a non-empty response text, whose absence throws the empty-key error.
        if (CollectionUtil.isNotEmpty(httpRespOjb) && 200 == httpRespOjb.getIntValue("status")) {
            LOGGER.info("排程调用km获取LicenseKey成功！");
            String data = httpRespOjb.getString("response");
            if (StringUtil.isEmpty(data)) {
                throw new BusinessException(ErrorCode.PARAM_LICENSE_KEY_KEY_EMPTY_CODE);
            }
            // SecurityUtil decodes the response text with AES to give the secret key used for the
            // IAM login.
            return SecurityUtil.decodeAES(data);
        } else {
            LOGGER.error("排程调用ThemeMap获取LicenseKey异常，返回结果为[{}]", httpRespOjb);
            throw new BusinessException(ErrorCode.PARAM_KM_LICENSE_KEY_EMPTY_CODE);
        }
    }


    /**
     *
     * 获取租户的profile
     *
     */
    public Map<String, Object> getProfile(String tenantId) {
        // Returns tenantSid as a Long, or an empty map when no sid was found; a non-numeric sid
        // makes Long.parseLong throw NumberFormatException.
        Map<String, Object> profileMap = new HashMap<>(1);
        String tenantSid = getUserTenantSid(tenantId);
        if (StringUtil.isNotBlank(tenantSid)) {
            profileMap.put("tenantSid", Long.parseLong(tenantSid));
        }
        return profileMap;
    }
}
