/*
 * Posts pulled data together with a list of recast rules, plus tenant, locale and user token, as
 * JSON to a remote execute endpoint through HttpService, and returns the "response" field of the
 * JSON reply. The request head carries tenant, locale, token, the caller's message id and a
 * routerKey taken from the current service context's request headers. A non-2xx status, a null
 * body and any thrown exception all end in an immutable empty map, so a failure reaches the caller
 * as an empty result rather than an exception.
 */
package com.drarenor.smartdata.agiledataengine.service.impl;

import com.alibaba.fastjson.JSON;
import com.drarenor.app.common.DWApplicationPropertiesUtils;
import com.drarenor.app.service.DWServiceContext;
import com.drarenor.smartdata.agiledataengine.model.AthenaBasicHttpRequestHead;
import com.drarenor.smartdata.agiledataengine.model.ErrorCodeDto;
import com.drarenor.smartdata.agiledataengine.service.HttpService;
import com.drarenor.smartdata.agiledataengine.service.RecastService;
import com.drarenor.smartdata.agiledataengine.util.HttpClientUtil;
import com.drarenor.smartdata.agiledataengine.util.JsonUtil;
import com.drarenor.smartdata.agiledataengine.util.LogUtils;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;

@Service("recastService")
public class RecastServiceImpl implements RecastService{

    private static final Logger LOGGER = LoggerFactory.getLogger(RecastServiceImpl.class);

    /**
     * Injected through the constructor and used only for the POST below.
     */
    private final HttpService httpService;

    public RecastServiceImpl(HttpService httpService) {
        this.httpService = httpService;
    }

    @Override
    public Object getRecastData(Object pullingData, List<Map<String, Object>> recasts,String tenantId,String locale,String userToken,final String messageId) {
        // The endpoint is the configured drarenor.recast.url with a fixed execute path appended,
        // read again on every call.
        String userUrl = DWApplicationPropertiesUtils.getProperty("application","drarenor.recast.url") + "/restful/service/Recast/execute/";
        Map<String, Object> params = new HashMap<>(2);
        params.put("data", pullingData);
        params.put("recasts", recasts);
        params.put("locale", locale);
        params.put("userToken", userToken);
        params.put("tenantId", tenantId);
        // 日志中不输出用户令牌
        Map<String, Object> logParams = new HashMap<>(params);
        logParams.remove("userToken");

        ResponseEntity<String> responseEntity = null;
        try {
            // The routerKey header is read from the current service context and cast to String;
            // any exception here, like any from the POST itself, is handled by the catch below.
            responseEntity = httpService.doPost(userUrl, new AthenaBasicHttpRequestHead(tenantId,locale,userToken).setMessageId(messageId).setRouterKey(
                    (String) DWServiceContext.getContext().getRequestHeader().get("routerKey")),
                    JsonUtil.getJsonString(params), String.class);
            // Only a 2xx status with a non-null body counts as success; any other response falls
            // through to the empty-map return without a log entry.
            if (responseEntity.getStatusCode().is2xxSuccessful() && responseEntity.getBody() != null) {
                LogUtils.buildAgileDataEngineLog("getRecastData", LogUtils.SUCCESS, JSON.toJSONString(logParams),JSON.toJSONString(JsonUtil.getObject(responseEntity.getBody()).get("response")), "");
                // The body is parsed a second time to pull out the same "response" field that was
                // just logged.
                return JsonUtil.getObject(responseEntity.getBody()).get("response");
            }
        } catch (Exception e) {
            LOGGER.error("二次计算出错，入参数据为：{},错误信息为：{}", JsonUtil.getJsonString(logParams), e.getMessage());
            ErrorCodeDto errorCodeDto;
            // For 4xx and 5xx errors the remote error body is decoded as UTF-8 and parsed into an
            // error code, whose message is used only in the log line below.
            if (e instanceof HttpClientErrorException) {
                errorCodeDto = HttpClientUtil.parseErrorInfo(new String(((HttpClientErrorException) e).getResponseBodyAsByteArray(),
                        StandardCharsets.UTF_8));
            } else if (e instanceof HttpServerErrorException) {
                errorCodeDto = HttpClientUtil.parseErrorInfo(new String(((HttpServerErrorException) e).getResponseBodyAsByteArray(),
                        StandardCharsets.UTF_8));
            } else {
                // Other failures, such as connection errors or JSON parsing errors, get a generic
                // 500 error code.
                errorCodeDto = new ErrorCodeDto("500", "二次计算出错");
            }
            LogUtils.buildAgileDataEngineLog("getRecastData", "U.ADE.501.0120", JSON.toJSONString(logParams),
                    "请求二次计算报错，可能是设计器二次规则配置有问题，比如：排序二次计算规则中：排序字段不是输出字段之一或者数据流转中两数据集join操作没有匹配各自的字段等，失败原因："+LogUtils.appendBracket(e.getMessage()),
                    "设计器重新校验下计算规则,如问题仍然存在，请联系平台管理员。");
            LOGGER.error("agiledata_adt_请求的回参：{}", errorCodeDto.getMessage());
        }
        // Reached on a non-2xx status, a null body, or after any caught exception.
        return Collections.EMPTY_MAP;
    }


}
