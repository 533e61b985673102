/*
 * Calls a remote identity service over HTTP to read a tenant's language, the users in a role, a
 * user's roles and permissions, and row and column data permissions, and to log a user in for a
 * token. Each method builds its URL from the "drarenor.iam.url" application property plus
 * "/api/iam/v2", sends the request through the injected HttpService with a request head carrying
 * tenant, locale and token, and reads one field or the whole body of the JSON reply. Most methods
 * catch failures and return an empty list, an empty map or null instead of throwing; the
 * permission calls also time themselves and record a success entry or an error code through
 * LogUtils. The login path depends on a fixed order of calls: make a client RSA pair, fetch the
 * server public key, send the encrypted client key to get an AES key back, decrypt it, then
 * encrypt the password with it.
 */
package com.drarenor.smartdata.agiledataengine.service.impl;

import com.alibaba.fastjson.JSON;
import com.drarenor.app.common.DWApplicationPropertiesUtils;
import com.drarenor.app.service.DWServiceContext;
import com.drarenor.smartdata.agiledataengine.model.AthenaBasicHttpRequestHead;
import com.drarenor.smartdata.agiledataengine.model.StructureModel;
import com.drarenor.smartdata.agiledataengine.pojo.DrarenorIamUserRole;
import com.drarenor.smartdata.agiledataengine.service.HttpService;
import com.drarenor.smartdata.agiledataengine.service.IamService;
import com.drarenor.smartdata.agiledataengine.util.AESUtils;
import com.drarenor.smartdata.agiledataengine.util.JsonUtil;
import com.drarenor.smartdata.agiledataengine.util.LogUtils;
import com.drarenor.smartdata.agiledataengine.util.RSAUtils;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

// drarenor iam service
@Service("iamService")
public class IamServiceImpl implements IamService {

    // 日志组件
    private static final Logger LOGGER = LoggerFactory.getLogger(IamServiceImpl.class);

    /**
     * Set once by the constructor; every remote call in this class goes through it.
     */
    private final HttpService httpService;

    public IamServiceImpl(HttpService httpService) {
        this.httpService = httpService;
    }
    /**
     * 根据租户ID获取租户的语言
     *
     * @param userToken 客戶用戶Token
     * @param tenantId  租户ID
     * @param locale    国际化语言
     * @return 语言标识
     */
    @Override
    public String getLanguageByTenantId(String userToken, String tenantId, String locale) {
        // This method has no try/catch, so any exception from doGet reaches the caller.
        String url = new StringBuilder().append(DWApplicationPropertiesUtils.getProperty("application", "drarenor.iam.url"))
                .append("/api/iam/v2").append("/tenant/metadata/language").toString();

        // The empty map means the URL has no template variables to fill.
        ResponseEntity<Map<String, Object>> responseEntity = httpService.doGet(url, new AthenaBasicHttpRequestHead(tenantId, locale, userToken), Collections.EMPTY_MAP, Map.class);
        // A non-2xx status gives an empty string; otherwise the "data" field is cast to String,
        // and a null body would throw NullPointerException here.
        return responseEntity.getStatusCode().is2xxSuccessful() ? (String) responseEntity.getBody().get("data") : "";
    }

    /**
     * 根据角色ID获取该角色下的用户列表
     *
     * @param userToken 客戶用戶Token
     * @param locale    国际化语言
     * @param tenantId  租户ID
     * @param params    查询条件：
     *                  {
     *                  "roleId": "0630624781474", 角色ID
     *                  "pageSize": 1,   每页展示的大小
     *                  "pageNum": 2     页标
     *                  }
     * @return 用户列表
     */

    @Override
    public List<DrarenorIamUserRole> getUserInRoleList(String userToken, String locale, String tenantId, Map<String, Object> params) {
        // Query values are appended as they are, with no encoding, and a missing key appends the
        // text "null". Example: roleId "R1", pageSize 10, pageNum 1 gives
        // ".../association/userinrole/list?roleId=R1&pageSize=10&pageNum=1".
        String url = new StringBuilder().append(DWApplicationPropertiesUtils.getProperty("application", "drarenor.iam.url"))
                .append("/api/iam/v2").append("/association/userinrole/list?roleId=").append(params.get("roleId"))
                .append("&pageSize=").append(params.get("pageSize"))
                .append("&pageNum=").append(params.get("pageNum"))
                .toString();

        // The anonymous subclass keeps the generic type at runtime, so the body is read as
        // Map<String, Object> rather than a raw Map.
        ParameterizedTypeReference<Map<String, Object>> responseType = new ParameterizedTypeReference<Map<String, Object>>() {
        };
        try {
            ResponseEntity<Map<String, Object>> responseEntity = httpService.doGet(url, new AthenaBasicHttpRequestHead(tenantId, locale, userToken), Collections.EMPTY_MAP, responseType);
            // Takes the top-level "list" array and converts each entry to DrarenorIamUserRole
            // through JsonUtil.
            return responseEntity.getStatusCode().is2xxSuccessful() ? JsonUtil.listMapToListT((List) (responseEntity.getBody()).get("list"), DrarenorIamUserRole.class) : Collections.emptyList();
        } catch (Exception e) {
            // Any failure, including in the conversion step, logs only the message and gives an
            // empty list.
            LOGGER.error("获取用户角色下用户列表失败，失败原因：{}", e.getMessage());
            return Collections.emptyList();
        }
    }

    /**
     * 根据userId获取该用户下面的角色列表
     *
     * @param tenantId  租户ID
     * @param locale    国际化
     * @param userToken 客户用户Token
     * @param userId    用户ID
     * @return 角色
     */

    @Override
    public List<DrarenorIamUserRole> getRoleListByUser(String tenantId, String locale, String userToken, String userId) {
        String url = new StringBuilder().append(DWApplicationPropertiesUtils.getProperty("application", "drarenor.iam.url"))
                .append("/api/iam/v2").append("/user/role")
                .toString();
        ParameterizedTypeReference<Map<String, Object>> responseType = new ParameterizedTypeReference<Map<String, Object>>() {
        };
        // The posted body is the JSON object {"id": userId}.
        Map<String, Object> params = new HashMap<>(2);
        params.put("id", userId);
        // The elapsed time is logged in the finally block, so it is recorded whether the call
        // succeeds or fails.
        long start = System.currentTimeMillis();

        try {
            ResponseEntity<Map<String, Object>> responseEntity = httpService.doPost(url, new AthenaBasicHttpRequestHead(tenantId, locale, userToken), JsonUtil.getJsonString(params), responseType);
            // Here the role entries come from the "roles" field, not "list".
            return responseEntity.getStatusCode().is2xxSuccessful() ? JsonUtil.listMapToListT((List) responseEntity.getBody().get("roles"), DrarenorIamUserRole.class) : Collections.emptyList();
        } catch (Exception e) {
            LOGGER.error("获取用户下角色列表失败，失败原因：{}", e.getMessage());
        } finally {
            LOGGER.info("IamServiceImpl#getRoleListByUser elapse time：{}ms",
                    System.currentTimeMillis() - start);
        }

        // Reached only after a caught exception; the finally block has already logged the elapsed
        // time.
        return Collections.emptyList();
    }

    /**
     * Returns the whole reply body as the row permission result when the status is 2xx and the
     * body is not null, and an empty map in every other case.
     */
    @Override
    public Map<String, Object> queryRowDataPermission(String tenantId, String token, String locale, String moduleId, String actionId, String sysId, String prefix, String method) {
        String url = new StringBuilder().append(DWApplicationPropertiesUtils.getProperty("application", "drarenor.iam.url"))
                .append("/api/iam/v2").append("/permission/data/row")
                .toString();


        Map<String, Object> reqMap = new HashMap<>(3);
        reqMap.put("moduleId", moduleId);
        // metric queries use the "<prefix>_standardParams" action instead of the given actionId
        if (StructureModel.METRIC.getModel().equals(method)) {
            // Example: prefix "sales" gives actionId "sales_standardParams".
            reqMap.put("actionId", prefix.concat("_").concat("standardParams"));
        } else {
            reqMap.put("actionId", actionId);
        }
        reqMap.put("sysId", sysId);
        ParameterizedTypeReference<Map<String, Object>> responseType = new ParameterizedTypeReference<Map<String, Object>>() {
        };
        long start = System.currentTimeMillis();
        try {
            // The router key is read from the "routerKey" header of the current service context
            // and forwarded, so a request context must be present when this runs.
            ResponseEntity<Map<String, Object>> responseEntity = httpService.doPost(url,
                    new AthenaBasicHttpRequestHead(tenantId, locale, token)
                            .setRouterKey((String) DWServiceContext.getContext().getRequestHeader().get("routerKey")),
                    JsonUtil.getJsonString(reqMap), responseType);

            if (responseEntity.getStatusCode().is2xxSuccessful() && responseEntity.getBody() != null) {
                // A successful call records both the request map and the full reply as JSON.
                LogUtils.buildAgileDataEngineLog("queryRowDataPermission", LogUtils.SUCCESS, JSON.toJSONString(reqMap),
                        JsonUtil.getJsonString(responseEntity.getBody()), "");
                return responseEntity.getBody();
            }
        } catch (Exception e) {
            // The failure entry carries only the error code and the request; the exception itself
            // is not logged.
            LogUtils.buildAgileDataEngineLog("queryRowDataPermission", "U.ADE.501.0113", JSON.toJSONString(reqMap), "", "");
        } finally {
            LOGGER.info("IamServiceImpl#queryRowDataPermission elapse time：{}ms",
                    System.currentTimeMillis() - start);
        }
        // Also reached when the status is not 2xx or the body is null, not only after an
        // exception.
        return Collections.EMPTY_MAP;
    }

    /**
     * 获取iam用户令牌
     */
    @Deprecated
    public String getIamUserToken(String tenantId, String username, String password) {
        // Each failure in the key exchange chain below ends in the catch block, which makes the
        // method return null.
        String url = new StringBuilder().append(DWApplicationPropertiesUtils.getProperty("application", "drarenor.iam.url"))
                .append("/api/iam/v2").append("/identity/login")
                .toString();
        Map<String, String> requestEntity = new HashMap<>(3);
        try {
            // A fresh 2048-bit pair is made on each call, and its private key is kept only for the
            // duration of this call.
            HashMap<String, String> keyMap = getKeyPairMap();
            if (keyMap == null) {
                return null;
            }
            String clientPublicKey = keyMap.get("publicKey");
            String privateKey = keyMap.get("privateKey");

            String serverPublicKey = getServerPublicKey(tenantId);
            // The client public key is encrypted with the server public key so that the server can
            // recover it.
            String encryptPublicKey = RSAUtils.encryptByPublicKey(clientPublicKey, serverPublicKey);

            // The server answers with an AES key encrypted for the client key; it is
            // Base64-decoded and decrypted with the matching private key below.
            String encryptAesKey = getEncryptAesKey(tenantId, encryptPublicKey);

            String aesKey = new String(RSAUtils.decryptByPrivateKey(Base64.decodeBase64(encryptAesKey), privateKey));
            // Only the AES-encrypted password, not the plain one, goes into the login request.
            String passwordHash = AESUtils.aesEncryptByBase64(password, aesKey);
            requestEntity.put("identityType", "token");
            requestEntity.put("userId", username);
            requestEntity.put("passwordHash", passwordHash);
            requestEntity.put("clientEncryptPublicKey", encryptPublicKey);
            // The login head carries the tenant and router key but no user token, since this call
            // is what produces the token.
            ResponseEntity<Map> responseEntity = httpService.doPost(url,
                    new AthenaBasicHttpRequestHead().setTenantId(tenantId)
                            .setRouterKey((String) DWServiceContext.getContext().getRequestHeader().get("routerKey")),
                    JsonUtil.getJsonString(requestEntity), Map.class);
            if (responseEntity.getStatusCode().is2xxSuccessful() && responseEntity.getBody() != null) {
                // The token is read from the top-level "token" field of the reply.
                return (String) responseEntity.getBody().get("token");
            } else {
                return null;
            }

        } catch (Exception e) {
            LOGGER.error("获取DMC用户权限:{},错误信息：{}", JSON.toJSONString(requestEntity), e.getMessage(), e);
            return null;
        }
    }

    /**
     * Returns an empty string on a non-2xx status; exceptions are not caught here and reach
     * getIamUserToken.
     */
    private String getServerPublicKey(String tenantId) {
        String url = new StringBuilder().append(DWApplicationPropertiesUtils.getProperty("application", "drarenor.iam.url"))
                .append("/api/iam/v2").append("/identity/publickey")
                .toString();
        ParameterizedTypeReference<Map<String, Object>> responseType = new ParameterizedTypeReference<Map<String, Object>>() {
        };
        ResponseEntity<Map<String, Object>> responseEntity = httpService.doGet(url,
                new AthenaBasicHttpRequestHead().setTenantId(tenantId), new HashMap(),
                responseType);
        if (responseEntity.getStatusCode().is2xxSuccessful()) {
            return (String) responseEntity.getBody().get("publicKey");
        }
        return "";
    }

    /**
     * Posts the encrypted client public key and returns the "encryptAesKey" field, or an empty
     * string on a non-2xx status; exceptions reach the caller.
     */
    private String getEncryptAesKey(String tenantId, String encryptPublicKey) {
        String url = new StringBuilder().append(DWApplicationPropertiesUtils.getProperty("application", "drarenor.iam.url"))
                .append("/api/iam/v2").append("/identity/aeskey")
                .toString();
        Map<String, String> params = new HashMap<>(1);
        params.put("clientEncryptPublicKey", encryptPublicKey);
        ResponseEntity<Map> responseEntity = httpService.doPost(url,
                new AthenaBasicHttpRequestHead().setTenantId(tenantId),
                JsonUtil.getJsonString(params), Map.class);
        if (responseEntity.getStatusCode().is2xxSuccessful()) {
            return (String) responseEntity.getBody().get("encryptAesKey");
        }
        return "";
    }

    /**
     * Both keys are the Base64 text of their standard Java encodings (X.509 for the public key,
     * PKCS#8 for the private key); it throws NoSuchAlgorithmException if RSA is not available.
     */
    public HashMap<String, String> getKeyPairMap() throws NoSuchAlgorithmException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();

        String privateKey = new String(Base64.encodeBase64(keyPair.getPrivate().getEncoded()));
        String publicKey = new String(Base64.encodeBase64(keyPair.getPublic().getEncoded()));

        HashMap<String, String> keyMap = new HashMap<>(2);

        keyMap.put("privateKey", privateKey);
        keyMap.put("publicKey", publicKey);
        return keyMap;
    }

    /**
     * Returns the "data" list of the user's permissions for the given system, or an empty list on
     * failure.
     */
    @Override
    public List<Map<String, Object>> getUserPermission(String tenantId, String locale, String userToken, String userId, String sysId) {
        String url = new StringBuilder().append(DWApplicationPropertiesUtils.getProperty("application", "drarenor.iam.url"))
                .append("/api/iam/v2").append("/permission/user")
                .toString();

        // The posted body holds only userId and sysId; the tenant goes in the request head.
        Map<String, Object> reqMap = new HashMap<>(3);
        reqMap.put("userId", userId);
        reqMap.put("sysId", sysId);

        ParameterizedTypeReference<Map<String, Object>> responseType = new ParameterizedTypeReference<Map<String, Object>>() {
        };
        long start = System.currentTimeMillis();
        try {
            ResponseEntity<Map<String, Object>> responseEntity = httpService.doPost(url,
                    new AthenaBasicHttpRequestHead(tenantId, locale, userToken)
                            .setRouterKey((String) DWServiceContext.getContext().getRequestHeader().get("routerKey")),
                    JsonUtil.getJsonString(reqMap), responseType);

            if (responseEntity.getStatusCode().is2xxSuccessful() && responseEntity.getBody() != null) {
                LogUtils.buildAgileDataEngineLog("getUserPermission", LogUtils.SUCCESS, JSON.toJSONString(reqMap),
                        JsonUtil.getJsonString(responseEntity.getBody().get("data")), "");
                // The cast is unchecked, so if "data" is missing this returns null rather than an
                // empty list.
                return (List<Map<String, Object>>) responseEntity.getBody().get("data");
            }
        } catch (Exception e) {
            LogUtils.buildAgileDataEngineLog("getUserPermission", "U.ADE.501.0114", JSON.toJSONString(reqMap), "", "");
        } finally {
            LOGGER.info("IamServiceImpl#getUserPermission elapse time：{}ms",
                    System.currentTimeMillis() - start);
        }
        return Collections.emptyList();
    }

    /**
     * Column permissions post six fields; unlike the row query, tenantId and the self flag are in
     * the body.
     */
    @Override
    public Map<String, Object> queryColDataPermission(String token, String locale, String tenantId, String userId, String sysId, String moduleId, String actionId, Boolean self) {
        String url = new StringBuilder().append(DWApplicationPropertiesUtils.getProperty("application", "drarenor.iam.url"))
                .append("/api/iam/v2").append("/permission/data/col")
                .toString();


        Map<String, Object> reqMap = new HashMap<>(3);
        reqMap.put("tenantId", tenantId);
        reqMap.put("userId", userId);
        reqMap.put("sysId", sysId);
        reqMap.put("moduleId", moduleId);
        reqMap.put("actionId", actionId);
        reqMap.put("self", self);
        ParameterizedTypeReference<Map<String, Object>> responseType = new ParameterizedTypeReference<Map<String, Object>>() {
        };
        long start = System.currentTimeMillis();
        try {
            ResponseEntity<Map<String, Object>> responseEntity = httpService.doPost(url,
                    new AthenaBasicHttpRequestHead(tenantId, locale, token)
                            .setRouterKey((String) DWServiceContext.getContext().getRequestHeader().get("routerKey")),
                    JsonUtil.getJsonString(reqMap), responseType);

            if (responseEntity.getStatusCode().is2xxSuccessful() && responseEntity.getBody() != null) {
                LogUtils.buildAgileDataEngineLog("queryColDataPermission", LogUtils.SUCCESS, JSON.toJSONString(reqMap),
                        JsonUtil.getJsonString(responseEntity.getBody()), "");
                return responseEntity.getBody();
            }
        } catch (Exception e) {
            LogUtils.buildAgileDataEngineLog("queryColDataPermission", "U.ADE.501.2006", JSON.toJSONString(reqMap), "", "");
        } finally {
            LOGGER.info("IamServiceImpl#queryColDataPermission elapse time：{}ms",
                    System.currentTimeMillis() - start);
        }
        // Both a failed call and a non-2xx or empty reply end here.
        return Collections.emptyMap();
    }
}
