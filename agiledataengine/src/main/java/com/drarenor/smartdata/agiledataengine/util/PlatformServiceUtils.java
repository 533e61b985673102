/*
 * Connects to platform services: it delegates cross-service calls to a new ServiceClient, fetches
 * role data over HTTP through HttpClientUtil, and builds signed license parameters. The role
 * lookups put the auth headers on a GET. They return the "response" object of the JSON envelope
 * only when its status is 200, and null otherwise. The license parameters pair a tenant id and
 * timestamp with an MD5 key over those same values.
 */
package com.drarenor.smartdata.agiledataengine.util;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.app.service.DWServiceContext;
import com.drarenor.app.serviceclient.ServiceClient;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 租户信息，用户信息获取
 */
public class PlatformServiceUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(PlatformServiceUtils.class);

    /**
     * 登录验证
     */
    private static final String IAM_USER_LOGIN_URL = "/api/iam/v2/identity/login";
    /**
     * 请求来源
     */
    private static final String FROM = "SD";
    /**
     * 验签辅助参数
     */
    private static final String MD5_KEY = "<LICENSE_KEY_SALT>";

    private PlatformServiceUtils() {}

    public static ServiceClient getServiceClient() {
        // A new client is made on every call, with nothing cached.
        return new ServiceClient();
    }

    /**
     * 调用其他服务
     *
     * @param apName
     * @param moduleName
     * @param serviceName
     * @param methodName
     * @param parameter
     * @return
     */
    public static String invokeOtherService(String apName, String moduleName, String serviceName, String methodName, Map<String, Object> parameter) throws Exception {
        ServiceClient serviceClient = getServiceClient();
        return serviceClient.invokeOtherDapService(apName, moduleName, serviceName, methodName, parameter);
    }


    /**
     * 获取用户角色
     *
     * @param url
     * @return
     */
    public static JSONObject getRuleInfo(String url) {
        Map<String, String> header = new HashMap<>();
        // token and security-token are cast to String, so a missing header stays null, while
        // routerKey goes through String.valueOf and becomes the text "null" when missing.
        header.put("token", (String) DWServiceContext.getContext().getRequestHeader().get("token"));
        header.put("routerKey", String.valueOf(DWServiceContext.getContext().getRequestHeader().get("routerKey")));
        header.put("security-token", (String) DWServiceContext.getContext().getRequestHeader().get("security-token"));

        // Passing null parameters leaves the URL unchanged.
        String httpResp = HttpClientUtil.doGet(url, header, null);
        // HttpClientUtil returns null on failure or on a non-success HTTP status, and either case
        // ends here.
        if (StringUtils.isBlank(httpResp)) {
            return null;
        }

        // For {"status":200,"response":{...}} the inner object is returned. getIntValue yields 0
        // for a missing status, so such a body gives null.
        return Optional.of(httpResp)
                .map(resp -> JSONObject.parseObject(resp))
                .filter(obj -> 200 == obj.getIntValue("status"))
                .map(obj -> obj.getJSONObject("response"))
                .orElse(null);
    }


    /**
     * 获取用户角色
     *
     * @param url
     * @param token
     * @param routerKey
     * @return
     */
    public static JSONObject getRuleInfoParaller(String url, String token, String routerKey) {
        // token and routerKey come from the arguments, but security-token is still read from the
        // current DWServiceContext, so that context must be available on the calling thread.
        Map<String, String> header = new HashMap<>();
        header.put("token", token);
        header.put("routerKey", routerKey);
        header.put("security-token", (String) DWServiceContext.getContext().getRequestHeader().get("security-token"));

        String httpResp = HttpClientUtil.doGet(url, header, null);
        if (StringUtils.isBlank(httpResp)) {
            return null;
        }

        return Optional.of(httpResp)
                .map(resp -> JSONObject.parseObject(resp))
                .filter(obj -> 200 == obj.getIntValue("status"))
                .map(obj -> obj.getJSONObject("response"))
                .orElse(null);
    }

    /**
     * 获取license key参数
     *
     * @return
     */
    public static Map<String, Object> licenseKeyParam(String tenantId) {
        // The receiver must be sent exactly the timestamp that went into the hash, which is why
        // the timestamp is stored in the map as the same long.
        Map<String, Object> param = new HashMap<>();
        StringBuilder sb = new StringBuilder();
        //license key参数
        long timestamp = System.currentTimeMillis();
        // key is md5Hex of tenantId + FROM + timestamp + MD5_KEY, in that order. For example, tenantId
        // "t1" and timestamp 1700000000000 hash "t1SD1700000000000" followed by MD5_KEY. The same
        // timestamp must be sent in param for the key to match. A null tenantId is concatenated as
        // "null".
        String key = DigestUtils.md5Hex(sb.append(tenantId).append(PlatformServiceUtils.FROM).append(timestamp).append(PlatformServiceUtils.MD5_KEY).toString());
        param.put("tenantId", tenantId);
        param.put("requestFrom", PlatformServiceUtils.FROM);
        param.put("timestamp", timestamp);
        param.put("key", key);
        return param;
    }

}
