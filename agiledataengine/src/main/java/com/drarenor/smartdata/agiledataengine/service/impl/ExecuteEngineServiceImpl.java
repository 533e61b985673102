/*
 * Sends requests to a remote execution engine over HTTP and unwraps the "response" field of its
 * JSON reply. Each method builds its URL from the configured base property "drarenor.adn.url" plus
 * a fixed path. It posts the parameters as a JSON body under a request head carrying tenant,
 * locale, user token, message ID and source "agiledata". The three pull methods return null when
 * the reply has the wrong shape and return an ErrorCodeDto, instead of throwing, on any exception.
 * postRunTrans returns its input data when the reply is unusable and throws
 * ResponseStatusException on failure.
 */
package com.drarenor.smartdata.agiledataengine.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.app.common.DWApplicationPropertiesUtils;
import com.drarenor.app.service.DWServiceContext;
import com.drarenor.smartdata.agiledataengine.exception.ResponseStatusException;
import com.drarenor.smartdata.agiledataengine.model.AthenaBasicHttpRequestHead;
import com.drarenor.smartdata.agiledataengine.model.ErrorCodeDto;
import com.drarenor.smartdata.agiledataengine.service.AgileDataEchoService;
import com.drarenor.smartdata.agiledataengine.service.ExecuteEngineService;
import com.drarenor.smartdata.agiledataengine.service.HttpService;
import com.drarenor.smartdata.agiledataengine.util.AgileDataEchoUtil;
import com.drarenor.smartdata.agiledataengine.util.DateTimeUtil;
import com.drarenor.smartdata.agiledataengine.util.HttpClientUtil;
import com.drarenor.smartdata.agiledataengine.util.JsonUtil;
import com.drarenor.smartdata.agiledataengine.util.LogUtils;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.ThreadContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;

/**
 * 请求引擎实现类
 */
@Service(value = "executeEngineService")
public class ExecuteEngineServiceImpl implements ExecuteEngineService {
  /**
   * Field-injected; only the non-HTTP failure branch of postRunTrans uses it, to report the error
   * to the echo service.
   */
  @Autowired
  private AgileDataEchoService agileDataEchoService;

  private static final Logger LOGGER = LoggerFactory.getLogger(ExecuteEngineServiceImpl.class);

  /**
   * Constructor-injected; every outgoing engine call in this class goes through its doPost.
   */
  private final HttpService httpService;

  public ExecuteEngineServiceImpl(HttpService httpService) {
    this.httpService = httpService;
  }


  /**
   *  拉取引擎
   *  应用层服务若要反馈抛错json数据格式：必须包括一个errorCode和一个message，示例如下：
   *  {
   *     "errorCode": "xxxx",
   *     "message": "错误提示"
   *   }
   * @param userToken 用户标识
   * @param locale 国际化信息
   * @param tenantId 租户ID
   * @param messageId 消息ID
   * @param params 请求入参
   * @return Object执行结果
   */
  @Override
  public Object getPullData(String userToken, String locale, String tenantId, String messageId, Map<String, Object> params) {
    String url = DWApplicationPropertiesUtils.getProperty("application", "drarenor.adn.url") + "/restful/service/ExecutionEngine/execute";
    // The anonymous subclass keeps the generic type at runtime, so doPost can deserialize the body
    // into Map<String, Object> rather than a raw Map.
    ParameterizedTypeReference<Map<String, Object>> responseType = new ParameterizedTypeReference<Map<String, Object>>() {
    };
    try {
      // The router key comes from the current DWServiceContext request header and is cast to
      // String. The cast runs inside the try, so a non-String value ends in the generic 500 branch
      // below rather than escaping.
      ResponseEntity<Map<String, Object>> responseEntity = httpService.doPost(url,
          new AthenaBasicHttpRequestHead(tenantId, locale, userToken).setMessageId(messageId).setRouterKey((String) DWServiceContext.getContext().getRequestHeader().get("routerKey")).setSource("agiledata"),
          JsonUtil.getJsonString(params),
          responseType);
      // Logs the request and the whole reply body before any validation, so failed replies are
      // logged too.
      LOGGER.info("EE_入参数据：{}  ，返回的数据是：{}", JsonUtil.getJsonString(params), JsonUtil.getJsonString(responseEntity.getBody()));
      //{"status":{"errorCode":2,"errorMessage":"getData拉平失败","execStatus":0},"response":null}
      if (!responseEntity.getStatusCode().is2xxSuccessful() || CollectionUtils.isEmpty(responseEntity.getBody()) || !(responseEntity.getBody().get("response") instanceof Map)) {
        // Null covers three cases: a non-2xx status, an empty body, or a "response" that is not a
        // Map. In the sample above "response" is null, which is not an instance of Map, so the
        // method returns null.
        return null;
      }
      // The success log is written only once the reply has passed the checks above.
      LogUtils.buildAgileDataEngineLog("reqQueryTransDataByMetric", LogUtils.SUCCESS,
          JSON.toJSONString(params), JSON.toJSONString(responseEntity.getBody().get("response")), "");
      return responseEntity.getBody().get("response");
    } catch (Exception e) {
      // Every exception thrown in the try, including failures to build the head, ends here and
      // becomes a return value.
      LOGGER.error("调用拉取引擎出错，请求地址：{},body：{}", url, JsonUtil.getJsonString(params));
      ErrorCodeDto errorCodeDto;
      // For a 4xx or 5xx error the engine's error body is decoded as UTF-8 and parsed into
      // errorCode and message, following the format in the Javadoc above.
      if (e instanceof HttpClientErrorException) {
        errorCodeDto = HttpClientUtil.parseErrorInfo(new String(((HttpClientErrorException) e).getResponseBodyAsByteArray(), StandardCharsets.UTF_8));
      } else if (e instanceof HttpServerErrorException) {
        errorCodeDto = HttpClientUtil.parseErrorInfo(new String(((HttpServerErrorException) e).getResponseBodyAsByteArray(), StandardCharsets.UTF_8));
      } else {
        // Any other exception, such as a connection failure or a cast error, gets the fixed code
        // "500" and a generic message.
        errorCodeDto = new ErrorCodeDto("500", "调用拉取引擎出错了");
      }
      LOGGER.error("EE_请求的回参：{}", JSON.toJSONString(errorCodeDto));
      // Callers get either the unwrapped Map or this ErrorCodeDto, so they must check the type of
      // the result.
      return errorCodeDto;
    }
  }

  /**
   * 场景化：五域订制指标过滤器获取明细
   * @param userToken 用户标识
   * @param locale 国际化信息
   * @param tenantId 租户ID
   * @param messageId 消息ID
   * @param params 请求入参
   * @return 明细
   */
  public Object getSencePullData(String userToken, String locale, String tenantId, String messageId, Map<String, Object> params) {
    // Follows the same flow as getPullData but posts to the getOldData endpoint.
    String url = DWApplicationPropertiesUtils.getProperty("application", "drarenor.adn.url") + "/restful/standard/trans/v1/getOldData";
    ParameterizedTypeReference<Map<String, Object>> responseType = new ParameterizedTypeReference<Map<String, Object>>() {
    };
    try {
      ResponseEntity<Map<String, Object>> responseEntity = httpService.doPost(url,
          new AthenaBasicHttpRequestHead(tenantId, locale, userToken).setMessageId(messageId).setRouterKey((String) DWServiceContext.getContext().getRequestHeader().get("routerKey")).setSource("agiledata"),
          JsonUtil.getJsonString(params),
          responseType);
      LOGGER.info("入参数据：{}  ，返回的数据是：{}", JsonUtil.getJsonString(params), JsonUtil.getJsonString(responseEntity.getBody()));
      //{"status":{"errorCode":2,"errorMessage":"getData拉平失败","execStatus":0},"response":null}
      if (!responseEntity.getStatusCode().is2xxSuccessful() || CollectionUtils.isEmpty(responseEntity.getBody()) || !(responseEntity.getBody().get("response") instanceof Map)) {
        // Same shape rule as getPullData: non-2xx, an empty body or a non-Map "response" all give
        // null.
        return null;
      }
      LogUtils.buildAgileDataEngineLog("reqQueryTransDataByMetric", LogUtils.SUCCESS,
          JSON.toJSONString(params), JSON.toJSONString(responseEntity.getBody().get("response")), "");
      return responseEntity.getBody().get("response");
    } catch (Exception e) {
      LOGGER.error("调用拉取引擎出错，请求地址：{},body{：{}}", url, JsonUtil.getJsonString(params));
      ErrorCodeDto errorCodeDto;
      if (e instanceof HttpClientErrorException) {
        errorCodeDto = HttpClientUtil.parseErrorInfo(new String(((HttpClientErrorException) e).getResponseBodyAsByteArray(), StandardCharsets.UTF_8));
      } else if (e instanceof HttpServerErrorException) {
        errorCodeDto = HttpClientUtil.parseErrorInfo(new String(((HttpServerErrorException) e).getResponseBodyAsByteArray(), StandardCharsets.UTF_8));
      } else {
        errorCodeDto = new ErrorCodeDto("500", "调用拉取引擎出错了");
      }
      LOGGER.error("EE_请求的回参：{}", JSON.toJSONString(errorCodeDto));
      // Failures are returned as an ErrorCodeDto, not thrown, just as in getPullData.
      return errorCodeDto;
    }
  }

  /**
   * 拉取异常：获取执行明细
   *
   * @param userToken 用户标识
   * @param locale    国际化信息
   * @param tenantId  租户ID
   * @param messageId 消息ID
   * @param params    请求入参
   * @return 询问结果
   */
  public Object getPullDataDetail(String userToken, String locale, String tenantId, String messageId, Map<String, Object> params) {
    // Posts to the export endpoint. Unlike the other pull methods, it expects a list of detail
    // rows back.
    String url = DWApplicationPropertiesUtils.getProperty("application", "drarenor.adn.url") + "/restful/service/ExecutionEngine/execute/export";
    ParameterizedTypeReference<Map<String, Object>> responseType = new ParameterizedTypeReference<Map<String, Object>>() {
    };
    try {
      ResponseEntity<Map<String, Object>> responseEntity = httpService.doPost(url,
          new AthenaBasicHttpRequestHead(tenantId, locale, userToken).setMessageId(messageId).setRouterKey((String) DWServiceContext.getContext().getRequestHeader().get("routerKey")).setSource("agiledata"),
          JsonUtil.getJsonString(params),
          responseType);
      LOGGER.info("入参数据：{}  ，返回的数据是：{}", JsonUtil.getJsonString(params), JsonUtil.getJsonString(responseEntity.getBody()));
      // A "response" that is a Map, rather than a List, is treated as invalid and yields null.
      if (!responseEntity.getStatusCode().is2xxSuccessful() || CollectionUtils.isEmpty(responseEntity.getBody()) || !(responseEntity.getBody().get("response") instanceof List)) {
        return null;
      }
      // No success log is written on this path, unlike the other two pull methods.
      return responseEntity.getBody().get("response");
    } catch (Exception e) {
      LOGGER.error("调用拉取引擎获取指标明细出错，请求地址：{},body{：{}}", url, JsonUtil.getJsonString(params));
      ErrorCodeDto errorCodeDto ;
      if (e instanceof HttpClientErrorException){
        errorCodeDto=HttpClientUtil.parseErrorInfo(new String(((HttpClientErrorException) e).getResponseBodyAsByteArray(), StandardCharsets.UTF_8));
      }else if (e instanceof HttpServerErrorException){
        errorCodeDto=HttpClientUtil.parseErrorInfo(new String(((HttpServerErrorException) e).getResponseBodyAsByteArray(), StandardCharsets.UTF_8));
      }else {
        errorCodeDto = new ErrorCodeDto("500", "调用拉取引擎获取指标明细出错");
      }
      // Only the message of the error object is logged, not the whole object.
      LOGGER.error("agiledata_adt_请求的回参：{}",errorCodeDto.getMessage());
      return errorCodeDto;
    }
  }

  /**
   * 数据重算trans-组件阈http调用
   *
   * @param recasts   重算入参
   * @param data      trans接口返回
   * @param tenantId  租户ID
   * @param locale    国际化
   * @param userToken 用户识别码
   * @param messageId 编号信息
   * @param actionId  动作ID
   * @return 结果
   */
  @Override
  public Object postRunTrans(List<Map<String, Object>> recasts, Object data, String tenantId, String locale, String userToken, String messageId, String actionId) {
    String url = DWApplicationPropertiesUtils.getProperty("application", "drarenor.adn.url") + "/restful/service/ExecutionEngine/trans/postRunTrans";
    // The body has four keys: recasts, data, actionId and tenantId. The engine receives the
    // earlier trans result as "data" together with the recast inputs.
    Map<String, Object> params = new HashMap<>(3);
    params.put("recasts", recasts);
    params.put("data", data);
    params.put("actionId", actionId);
    params.put("tenantId", tenantId);
    try {
      // Marks the start time used to report the round-trip duration in the log after the call.
      Long startTime = System.currentTimeMillis();
      LOGGER.error("agiledata_recast_请求的入参为:{}", JsonUtil.getJsonString(params));
      // Unlike the pull methods, this call reads the reply as a raw String, and JsonUtil.getObject
      // parses it below. This head sets no router key.
      ResponseEntity<String> responseEntity = httpService.doPost(
          url,
          new AthenaBasicHttpRequestHead(tenantId, locale, userToken).setSource("agiledata").setMessageId(messageId),
          JsonUtil.getJsonString(params),
          String.class);
      // On a non-2xx status or a null body, the original data comes back unchanged, so callers
      // keep the unrecomputed values rather than getting an error.
      if (!responseEntity.getStatusCode().is2xxSuccessful() || responseEntity.getBody() == null)
        return data;
      LogUtils.buildAgileDataEngineRecastLog("postRunTrans", "U.ADE.501.0129",
          JSONObject.toJSONString(params), JSON.toJSONString(JsonUtil.getObject(responseEntity.getBody()).get("response")), "");
      Long endTime = System.currentTimeMillis();
      // The duration is the difference of the two millisecond readings; for example, readings 1000
      // and 1200 log 200.
      LOGGER.error("agiledata_recast_请求的回参耗时{}毫秒，回参为:{}", endTime - startTime, JsonUtil.getObject(responseEntity.getBody()).get("response"));
      // Returns the "response" field as parsed, with no type check. That can be null when the
      // reply has no such key.
      return JsonUtil.getObject(responseEntity.getBody()).get("response");
    } catch (Exception e) {
      LOGGER.error("请求执行引擎-trans接口报错了，错误信息：" + e.getMessage());
      ErrorCodeDto errorCodeDto;
      if (e instanceof HttpClientErrorException) {
        // The HTTP error body is read with getResponseBodyAsString here, rather than decoding the
        // byte array as UTF-8 like the pull methods do.
        errorCodeDto = HttpClientUtil.parseErrorInfo(((HttpClientErrorException) e).getResponseBodyAsString());
      } else if (e instanceof HttpServerErrorException) {
        errorCodeDto = HttpClientUtil.parseErrorInfo(((HttpServerErrorException) e).getResponseBodyAsString());
      } else {
        // Only non-HTTP exceptions are reported to the echo service. The report uses the "PtxId"
        // from the log4j ThreadContext and the serialized request.
        errorCodeDto = new ErrorCodeDto("500", "请求执行引擎-trans接口报错了");
        agileDataEchoService.exceptionSubmit(userToken, tenantId, locale,
            AgileDataEchoUtil.buildSubmitParams(messageId, ThreadContext.get("PtxId"),
                "ade", "ade", "组件(ADE)->执行引擎组件(EE),请求报错了", JSON.toJSONString(params), "请联系平台处理"));
      }
      // The recast failure log is written for every exception type, with the exception message
      // bracketed.
      LogUtils.buildAgileDataEngineRecastLog("postRunTrans", "U.ADE.501.0129",
          JSONObject.toJSONString(params), "组件(ADE)->执行引擎组件(EE) 二次计算报错，失败原因:" + LogUtils.appendBracket(e.getMessage()), "");
      // Logs the failure with the current time, the request body and the support hint.
      LOGGER.error("agiledata_ade_请求的回参，问题位置：组件(ADE)->执行引擎组件(EE)，问题描述：超时，发生时间：" + DateTimeUtil.getTodayTimeUseDefaultPattern()
          + "，错误内容：" + JSON.toJSONString(params) + "，可能原因及排错指引：请联系平台处理");
      // Unlike the pull methods, this one rethrows, carrying the parsed or fallback errorCode and
      // message to the caller.
      throw new ResponseStatusException(errorCodeDto.getErrorCode(), errorCodeDto.getMessage());
    }
  }
}
