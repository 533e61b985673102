/*
 * Calls a remote service, whose base URL comes from a configured application property, under the
 * "/api/ai" path. It saves report snapshots, reads scene parameters for a question and saves chart
 * snapshots. Every method builds its URL from that property, wraps tenant, locale and user token
 * in an AthenaBasicHttpRequestHead, and sends the call through the injected HttpService, which is
 * the only state the class holds. No method lets an exception escape. Failures are logged and
 * become an empty string, an empty map or, for the void method, nothing.
 */
package com.drarenor.smartdata.agiledataengine.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.app.common.DWApplicationPropertiesUtils;
import com.drarenor.smartdata.agiledataengine.model.AthenaBasicHttpRequestHead;
import com.drarenor.smartdata.agiledataengine.model.ErrorCodeDto;
import com.drarenor.smartdata.agiledataengine.model.Snapshot;
import com.drarenor.smartdata.agiledataengine.service.DataSnapshotService;
import com.drarenor.smartdata.agiledataengine.service.HttpService;
import com.drarenor.smartdata.agiledataengine.util.GsonUtil;
import com.drarenor.smartdata.agiledataengine.util.HttpClientUtil;
import com.drarenor.smartdata.agiledataengine.util.JsonUtil;
import com.drarenor.smartdata.agiledataengine.util.LogUtils;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;

@Service("dataSnapshotService")
public class DataSnapshotServiceImpl implements DataSnapshotService {
    private static final Logger LOGGER = LoggerFactory.getLogger(DataSnapshotServiceImpl.class);

    private final HttpService httpService;

    public DataSnapshotServiceImpl(HttpService httpService) {
        this.httpService = httpService;
    }

    /**
     * Posts the snapshot serialized with GsonUtil and returns the snapshot's own snapshotId when
     * the answer is 2xx; the response body itself is ignored. A non-2xx status and any exception
     * both yield "", so callers can only check for an empty result.
     */
    @Override
    public String saveDataSnapshot(String tenantId, String locale, String userToken, Snapshot snapshot) {
        String url = DWApplicationPropertiesUtils.getProperty("application", "athena.adt.url")
                + "/api/ai" + "/agileData/report/process";
        try {
            ResponseEntity<Object> responseEntity = httpService.doPost(
                    url,
                    new AthenaBasicHttpRequestHead(tenantId, locale, userToken),
                    GsonUtil.getJsonString(snapshot), Object.class);
            LogUtils.buildAgileDataEngineLog("saveDataSnapshot", LogUtils.SUCCESS, JsonUtil.getJsonString(snapshot), snapshot.getSnapshotId(), "");
            return responseEntity.getStatusCode().is2xxSuccessful() ? snapshot.getSnapshotId() : "";
        } catch (Exception e) {
            ErrorCodeDto errorCodeDto;
            LOGGER.error("存储快照失败，错误信息----url：" + url + "bodys：" + JsonUtil.getJsonString(snapshot));
            // HttpClientErrorException (4xx) and HttpServerErrorException (5xx) carry the response
            // body, which is decoded as UTF-8 and parsed into an ErrorCodeDto; any other failure
            // gets a fixed DTO with code "500".
            if (e instanceof HttpClientErrorException) {
                errorCodeDto = HttpClientUtil.parseErrorInfo(new String(((HttpClientErrorException) e).getResponseBodyAsByteArray(), StandardCharsets.UTF_8));
            } else if (e instanceof HttpServerErrorException) {
                errorCodeDto = HttpClientUtil.parseErrorInfo(new String(((HttpServerErrorException) e).getResponseBodyAsByteArray(), StandardCharsets.UTF_8));
            } else {
                errorCodeDto = new ErrorCodeDto("500", "存储快照失败");
            }
            // Only the tenant id goes into the structured log context; the snapshot body appears
            // only in the error log above.
            JSONObject jsonObject = new JSONObject(4);
            jsonObject.put("tenantId", tenantId);
            LogUtils.buildAgileDataEngineLog("saveDataSnapshot", "U.ADE.501.0121",
                    jsonObject.toJSONString(), "组装快照报错，可能是文档中心服务不可用，失败原因:" + LogUtils.appendBracket(e.getMessage()), "请等待30秒再重试，如果仍没有恢复，请联系平台管理员。");
            // The parsed error is used only for this log line; it is neither returned nor
            // rethrown.
            LOGGER.error("agiledata_adt_请求的回参：" + errorCodeDto.getMessage());
            return "";
        }
    }

    /**
     * Fetches scene parameters with a GET whose {question} placeholder is paired with the question
     * in the variables map. A 2xx body is unwrapped along response, then body, then response, and
     * that innermost map is returned. For example {"response":{"body":{"response":{...}}}} returns
     * the inner map. If either outer level is missing, the NullPointerException is caught and an
     * empty map is returned, the same as for a non-2xx status. A missing innermost key returns
     * null instead.
     */
    public Map<String, Object> getScene(String tenantId, String locale, String userToken, String question) {
        String url = DWApplicationPropertiesUtils.getProperty("application", "athena.adt.url")
                + "/api/ai" + "/assist/data/getADEParams/{question}";
        ParameterizedTypeReference<Map<String, Object>> paramType = new ParameterizedTypeReference<Map<String, Object>>() {};
        try {
            ResponseEntity<Map<String, Object>> responseEntity = httpService.doGet(url,
                    new AthenaBasicHttpRequestHead(tenantId, locale, userToken), Collections.singletonMap("question", question), paramType);
             return responseEntity.getStatusCode().is2xxSuccessful() ? (Map<String, Object>) ((Map<String, Object>) ((Map<String, Object>)
                 responseEntity.getBody().get("response")).get("body")).get("response") : Collections.emptyMap();
        } catch (Exception e) {
            LOGGER.error("获取场景失败，失败原因：{}", e.getMessage());
            return Collections.emptyMap();
        }
    }

    /**
     * Uses the same three-level unwrapping and empty-map fallbacks as getScene, but posts the
     * caller's body map as JSON to the endpoint without the path variable.
     */
    public Map<String, Object> getSceneByMore(String tenantId, String locale, String userToken, Map<String, Object> body) {
        String url = DWApplicationPropertiesUtils.getProperty("application", "athena.adt.url")
                + "/api/ai" + "/assist/data/getADEParams";
        ParameterizedTypeReference<Map<String, Object>> paramType = new ParameterizedTypeReference<Map<String, Object>>() {};
        try {
            ResponseEntity<Map<String, Object>> responseEntity = httpService.doPost(url,
                    new AthenaBasicHttpRequestHead(tenantId, locale, userToken),JsonUtil.getJsonString(body), paramType);
             return responseEntity.getStatusCode().is2xxSuccessful() ? (Map<String, Object>) ((Map<String, Object>) ((Map<String, Object>)
                 responseEntity.getBody().get("response")).get("body")).get("response") : Collections.emptyMap();
        } catch (Exception e) {
            LOGGER.error("获取多场景下指定场景失败，失败原因：{}", e.getMessage());
            return Collections.emptyMap();
        }
    }

    /**
     * Posts snapshotId, chartType, snapshotContent and isTempSnap as one JSON object built with
     * JsonUtil, not GsonUtil as in saveDataSnapshot. Nothing is returned, so success is visible
     * only through the two logs written on a 2xx status; a non-2xx status that does not throw
     * writes no log.
     */
    public void saveChartSnapshot(String tenantId, String locale, String userToken, String snapshotId, String chartType, Snapshot snapshotContent, Boolean isTempSnap) {
        String url = DWApplicationPropertiesUtils.getProperty("application", "athena.adt.url")
                + "/api/ai" + "/agileData/chartSnapshot/save";
        try {
            Map<String, Object> req = new HashMap<>(3);
            req.put("snapshotId", snapshotId);
            req.put("chartType", chartType);
            req.put("snapshotContent", snapshotContent);
            req.put("isTempSnap", isTempSnap);
            ResponseEntity<Object> responseEntity = httpService.doPost(
                    url,
                    new AthenaBasicHttpRequestHead(tenantId, locale, userToken),
                    JsonUtil.getJsonString(req), Object.class);
            boolean success = responseEntity.getStatusCode().is2xxSuccessful();
            if(success) {
                LOGGER.info("saveChartSnapshot:snapshotId:{},chartType:{} \n 入参:{}", snapshotId, chartType, JsonUtil.getJsonString(req));
                LogUtils.buildAgileDataEngineLog("saveChartSnapshot", LogUtils.SUCCESS, "", snapshotId, "");
            }
        } catch (Exception e) {
            // Records only the snapshotId as the body, not the whole request with its snapshot
            // content.
            LOGGER.error("保存图表流畅度快照失败，错误信息----url：{} bodys：{}",url, snapshotId);
            ErrorCodeDto errorCodeDto;
            if (e instanceof HttpClientErrorException) {
                errorCodeDto = HttpClientUtil.parseErrorInfo(new String(((HttpClientErrorException) e).getResponseBodyAsByteArray(), StandardCharsets.UTF_8));
            } else if (e instanceof HttpServerErrorException) {
                errorCodeDto = HttpClientUtil.parseErrorInfo(new String(((HttpServerErrorException) e).getResponseBodyAsByteArray(), StandardCharsets.UTF_8));
            } else {
                errorCodeDto = new ErrorCodeDto("500", "保存图表快照失败");
            }
            JSONObject jsonObject = new JSONObject(4);
            jsonObject.put("tenantId", tenantId);
            LogUtils.buildAgileDataEngineLog("saveChartSnapshot", "U.ADE.501.0123",
                    jsonObject.toJSONString(), "保存图表快照失败，原因:" + LogUtils.appendBracket(e.getMessage()), "请稍后重试，若持续失败请联系平台管理员。");
            LOGGER.error("agiledata_adt_流畅度请求的回参：{}", errorCodeDto.getMessage());
        }
    }
}
