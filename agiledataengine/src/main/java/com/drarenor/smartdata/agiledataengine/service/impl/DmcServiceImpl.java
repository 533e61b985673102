/*
 * Talks to a file service on a configured base URL. Through its v2 API it uploads files, creates
 * share links, reads file info and downloads a stored snapshot; through its v1 API it logs in to
 * obtain a user token. Each method builds its URL, sends tenant, locale and token in an
 * AthenaBasicHttpRequestHead through the injected HttpService, and unwraps the JSON answer,
 * usually from its "data" object. Every public method logs failures and returns null instead of
 * throwing.
 */
package com.drarenor.smartdata.agiledataengine.service.impl;

import cn.hutool.core.util.ObjectUtil;

import com.drarenor.app.common.DWApplicationPropertiesUtils;
import com.drarenor.dmc.sdk.util.JsonUtils;
import com.drarenor.smartdata.agiledataengine.model.AthenaBasicHttpRequestHead;
import com.drarenor.smartdata.agiledataengine.model.DmcFileRequest;
import com.drarenor.smartdata.agiledataengine.model.DmcFileResponse;
import com.drarenor.smartdata.agiledataengine.model.DmcShareFileRequest;
import com.drarenor.smartdata.agiledataengine.model.Snapshot;
import com.drarenor.smartdata.agiledataengine.service.DmcService;
import com.drarenor.smartdata.agiledataengine.service.HttpService;
import com.drarenor.smartdata.agiledataengine.util.CommonInputStreamResourceUtil;
import com.drarenor.smartdata.agiledataengine.util.JsonUtil;

import io.seata.common.util.CollectionUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.MultipartBodyBuilder;
import org.springframework.stereotype.Service;

@Service("dmcService")
public class DmcServiceImpl implements DmcService {
    private static final Logger LOGGER = LoggerFactory.getLogger(DmcServiceImpl.class);
    private final HttpService httpService;

    public DmcServiceImpl(HttpService httpService) {
        this.httpService = httpService;
    }

    /**
     * fileType selects the file part: "file" wraps file.getFile() as a FileSystemResource,
     * "stream" wraps the input stream named description + ".json", and any other value sends only
     * the fileInfo part. The answer is read as a raw Map. An empty map gives null; otherwise its
     * "data" entry is converted into a DmcFileResponse through a JSON round trip.
     */
    @Override
    public DmcFileResponse uploadFile(String userToken, String locale, String tenantId, DmcFileRequest file, String fileType) {
        String url = DWApplicationPropertiesUtils.getProperty("application", "drarenor.dmc.url") + "/api/dmc/v2/" + "file/" + "asada" + "/upload";
        MultipartBodyBuilder builder = new MultipartBodyBuilder();
        if ("file".equals(fileType)) {
            builder.part("file", new FileSystemResource(file.getFile()));
        }
        if ("stream".equals(fileType)) {
            builder.part("file", new CommonInputStreamResourceUtil(file.getInputStream(), file.getFileInfo().getDescription() + ".json"));
        }
        // The fileInfo part is JSON with its own application/json;charset=UTF-8 type, while the
        // head below marks the whole request as multipart/form-data.
        builder.part("fileInfo", JsonUtils.writeValueAsString(file.getFileInfo())).header(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON_UTF8_VALUE);
        try {
            Map response = httpService.doPostForEntity(url, new AthenaBasicHttpRequestHead(tenantId, locale, userToken)
                    .setContentType(MediaType.MULTIPART_FORM_DATA_VALUE), builder.build(), Map.class);
            if (CollectionUtils.isEmpty(response)) {
                return null;
            }
            return JsonUtil.getObject(JsonUtil.getJsonString(response.get("data")), DmcFileResponse.class);
        } catch (Exception e) {
            LOGGER.error("上传文件中心失败，错误原因{}：", e.getMessage());
            return null;
        }
    }

    /**
     * Posts the share request as JSON and returns data.url from the answer. A non-2xx status or
     * empty body gives null. A missing data object throws a NullPointerException inside the try,
     * which is also caught and turned into null.
     */
    @Override
    public String getShareUrl(String userToken, String locale, String tenantId, DmcShareFileRequest file) {
        String url = DWApplicationPropertiesUtils.getProperty("application", "drarenor.dmc.url") + "/api/dmc/v2/" + "file/" + "asada" + "/share";
        ParameterizedTypeReference<Map<String, Object>> paramType = new ParameterizedTypeReference<Map<String, Object>>() {
        };
        try {
            ResponseEntity<Map<String, Object>> responseEntity = httpService.doPost(url, new AthenaBasicHttpRequestHead(tenantId, locale, userToken),
                    JsonUtil.getJsonString(file), paramType);
            if (!responseEntity.getStatusCode().is2xxSuccessful() || CollectionUtils.isEmpty(responseEntity.getBody())) {
                return null;
            }
            Map<String, Object> data = (Map<String, Object>) responseEntity.getBody().get("data");
            return (String) data.get("url");
        } catch (Exception e) {
            LOGGER.error("获取文件分享链接失败，错误原因{}：", e.getMessage());
            return null;
        }
    }

    /**
     * Logs in with tenantId, username and the pwdhash from buildPassword. The head carries only
     * the tenant because no user token exists yet. The token is read from the top level of the
     * answer body, not from a data object as in the v2 calls.
     */
    @Override
    public String getDMCUserToken(String tenantId, String agileDataUsername, String agileDataPassword) {
        String url = DWApplicationPropertiesUtils.getProperty("application", "drarenor.dmc.url") + "/api/dmc/v1/" + "auth/login";
        ParameterizedTypeReference<Map<String, Object>> paramType = new ParameterizedTypeReference<Map<String, Object>>() {
        };
        Map<String, String> pars = new HashMap<>(3);
        pars.put("tenantId", tenantId);
        pars.put("username", agileDataUsername);
        pars.put("pwdhash", buildPassword(agileDataPassword));
        try {
            ResponseEntity<Map<String, Object>> responseEntity = httpService.doPost(url, new AthenaBasicHttpRequestHead().setTenantId(tenantId),
                    JsonUtil.getJsonString(pars), paramType);
            if (!responseEntity.getStatusCode().is2xxSuccessful() || CollectionUtils.isEmpty(responseEntity.getBody())) {
                return null;
            }
            Map<String, Object> data = responseEntity.getBody();
            return (String) data.get("userToken");
        } catch (Exception e) {
            LOGGER.error("获取用户token失败，错误原因{}：", e.getMessage());
            return null;
        }
    }

    /**
     * 获取dmc文件信息
     */
    public DmcFileResponse getDmcFileInfo(String userToken, String locale, String tenantId, String fileId) {
        // The file id is appended to the path as is. The answer's data object becomes a
        // DmcFileResponse through a JSON round trip, and a non-2xx status, an empty body or any
        // exception gives null.
        String url = DWApplicationPropertiesUtils.getProperty("application", "drarenor.dmc.url") + "/api/dmc/v2/" + "fileinfo/" + "asada" + "/" + fileId;
        try {
            ResponseEntity<Map<String, Object>> response = httpService.doGet(url, new AthenaBasicHttpRequestHead(tenantId, locale, userToken),
                    new ParameterizedTypeReference<Map<String, Object>>() {});
            if (!response.getStatusCode().is2xxSuccessful()) {
                return null;
            }
            Map<String, Object> responseBody = response.getBody();
            if (CollectionUtils.isEmpty(responseBody)) {
                return null;
            }
            return JsonUtil.getObject(JsonUtil.getJsonString(responseBody.get("data")), DmcFileResponse.class);
        } catch (Exception e) {
            LOGGER.error("获取文件信息失败，错误原因{}：", e.getMessage());
            return null;
        }
    }

    /**
     * Unlike the other v2 calls, the bucket is a parameter here. The download answer is
     * deserialized straight into a Snapshot instead of being unwrapped from a data object.
     */
    public Snapshot downloadDmcFile(String userToken, String locale, String tenantId, String bucket, String fileId) {
        String url = DWApplicationPropertiesUtils.getProperty("application", "drarenor.dmc.url")
                + "/api/dmc/v2/" + "file/" + bucket + "/download/" + fileId;
        try {
            ResponseEntity<Snapshot> response = httpService.doGet(url, new AthenaBasicHttpRequestHead(tenantId, locale, userToken),
                   new ParameterizedTypeReference<Snapshot>() {});
            if (!response.getStatusCode().is2xxSuccessful()) {
                return null;
            }
            Snapshot responseBody = response.getBody();
            // Hutool's ObjectUtil.isNotEmpty is false for a null body, which then yields null.
            if (!ObjectUtil.isNotEmpty(responseBody)) {
                return null;
            }
            return responseBody;
        } catch (Exception e) {
            LOGGER.error("获取DMC文件预览失败，错误原因{}：", e.getMessage());
            return null;
        }
    }

    /**
     * Hashes the UTF-8 password with SHA-256, hashes that 32-byte digest again, and Base64-encodes
     * the result. The result is Base64(SHA-256(SHA-256(password))), which is always 44 characters.
     */
    private String buildPassword(String agileDataPassword) {
        try {
            // 对密码加密
            MessageDigest sha256MessageDigest;
            sha256MessageDigest = MessageDigest.getInstance("SHA-256");
            sha256MessageDigest.update(agileDataPassword.getBytes(StandardCharsets.UTF_8));
            byte[] tempByte = sha256MessageDigest.digest();
            // digest() resets the MessageDigest, so this update starts a fresh hash over the first
            // digest alone.
            sha256MessageDigest.update(tempByte);
            return new String(Base64.getEncoder().encode(sha256MessageDigest.digest()));
        } catch (Exception e) {
            LOGGER.error("dmc密码加密错误，错误原因{}：", e.getMessage());
            return agileDataPassword;
        }
    }

}
