/*
 * Each public method looks up one kind of metadata in the KM knowledge-graph service: execution
 * rules, scene maps, action parameters and metadata, assist dimensions, scene permissions, metric
 * data, metric business types and favourites-group config. Each builds a small request map (or,
 * for action metadata, a query string) and sends it through the injected HttpService. Most calls
 * POST JSON with an AthenaBasicHttpRequestHead holding tenant, locale, token and the "routerKey"
 * header read from the current DWServiceContext request. The payload is the "response" entry of
 * the reply body; it is cast or turned back into JSON and parsed into the return type. The methods
 * share no mutable state, only the HttpService bean, so they can be called in any order.
 */
package com.drarenor.smartdata.agiledataengine.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.app.common.DWApplicationPropertiesUtils;
import com.drarenor.app.service.DWServiceContext;
import com.drarenor.smartdata.agiledataengine.metric.model.KMMetricData;
import com.drarenor.smartdata.agiledataengine.model.ActionParams;
import com.drarenor.smartdata.agiledataengine.model.AthenaBasicHttpRequestHead;
import com.drarenor.smartdata.agiledataengine.model.ReportScene;
import com.drarenor.smartdata.agiledataengine.service.HttpService;
import com.drarenor.smartdata.agiledataengine.service.ThemeMapService;
import com.drarenor.smartdata.agiledataengine.util.DateTimeUtil;
import com.drarenor.smartdata.agiledataengine.util.JsonUtil;
import com.drarenor.smartdata.agiledataengine.util.LogUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Client for the KM knowledge-graph service; every URL is the "drarenor.km.url" property plus a
 * fixed path. Each method catches every exception and returns a fallback value instead of
 * throwing, so callers must check for that fallback rather than expect an error.
 */
@Service
public class ThemeMapServiceImpl implements ThemeMapService {

  private static final Logger LOGGER = LoggerFactory.getLogger(ThemeMapServiceImpl.class);

  /**
   * Does every HTTP exchange here; each method relies on it to return a ResponseEntity whose body
   * has already been parsed into the requested type.
   */
  @Autowired
  private HttpService httpService;

  /**
   * 查询数据拉取节点的执行规则 使用动作节点id获取执行规则
   */
  @Override
  public JSONObject getExecutionRule(String actionId, String tenantId, Set<String> paramKeys,
      Set<String> sysParamKeys, String token, String locale) {
    String url =
        DWApplicationPropertiesUtils.getProperty("application", "drarenor.km.url") + "/service/knowledgegraph/Action/queryExecutionPath";
    //请求体
    Map<String, Object> reqMap = new HashMap<>(4);
    // These keys are the request field names sent to KM; the two sets become JSON arrays of the
    // parameter and system-parameter keys the caller already holds.
    reqMap.put("actionId", actionId);
    reqMap.put("tenantId", tenantId);
    reqMap.put("existingActionParams", paramKeys);
    reqMap.put("existingSysParams", sysParamKeys);
    LOGGER.info("调用themeMap获取行动逻辑的入参:{}", JSON.toJSONString(reqMap));
    try {
      // The routerKey is read from the request headers of the current service context, so this
      // must run on a thread that serves a request; any exception here, including one from reading
      // that context, is caught below and gives null.
      ResponseEntity<JSONObject> responseEntity = httpService
          .doPost(url, new AthenaBasicHttpRequestHead(tenantId, locale, token)
              .setRouterKey((String) DWServiceContext.getContext().getRequestHeader().get("routerKey")),
              JsonUtil.getJsonString(reqMap), JSONObject.class);
      // The whole body is logged before the status check, so replies that fail with a non-2xx
      // status or an empty body are logged too.
      LOGGER.info("ThemeMap返回行动逻辑的内容:{}", JSON.toJSONString(responseEntity.getBody()));
      // JSONObject is a Map, so CollectionUtils.isEmpty returns true for a null or empty body; a
      // non-2xx status or an empty body returns null without a success log.
      if (!responseEntity.getStatusCode().is2xxSuccessful() || CollectionUtils
          .isEmpty(responseEntity.getBody())) {
        return null;
      }
      LogUtils.buildAgileDataEngineLog("getExecutionRule",
          LogUtils.SUCCESS, JSON.toJSONString(reqMap),
          JsonUtil.getJsonString(responseEntity.getBody().get("response")),
          "");
      // The "response" value is written back to a JSON string and parsed again, which turns
      // whatever fastjson built for it into a JSONObject for the caller.
      return JsonUtil
          .getObject(JsonUtil.getJsonString(responseEntity.getBody().get("response")));
    } catch (Exception e) {
      // The structured log carries the request map and the exception message, plus a hint for the
      // operator.
      LogUtils.buildAgileDataEngineLog("getExecutionRule",
          LogUtils.ERROR, JSON.toJSONString(reqMap),
          "请求km场景元数据报错，可能场景编码无对应的元数据信息，失败原因："+ LogUtils.appendBracket(e.getMessage()),
          "可尝试重新发版，如问题仍然存在，请联系平台管理员。");

      LOGGER.error("调用行动逻辑图谱报错了，调用themeMap获取行动逻辑的入参:{{}},错误信息：{}", JSON.toJSONString(reqMap),  e.getMessage());

      // This second log line has the fixed "agiledata_adt_" prefix, the current time and the
      // request map; it is written for every exception type caught here.
      LOGGER.error(
              "agiledata_adt_" + "请求的回参，问题位置：数据拉取组件(ADE)->知识图谱组件(KM)，问题描述：超时，发生时间：{}，错误内容：{}，可能原因及排错指引：请联系平台处理",
              DateTimeUtil.getTodayTimeUseDefaultPattern(), JSON.toJSONString(reqMap));
      return null;
    }
  }

  @Override
  public ReportScene querySceneMaps(String tenantId, String token, String locale, String sceneCode) {
    String url =
            DWApplicationPropertiesUtils.getProperty("application", "drarenor.km.url") + "/service/knowledgegraph/scene/querySceneMaps";
    //请求体
    Map<String, Object> reqMap = new HashMap<>(1);
    reqMap.put("code", sceneCode);
    LOGGER.info("调用themeMap获取场景图谱的入参:{}", JSON.toJSONString(reqMap));
    // An anonymous subclass keeps the generic type Map<String, Object> at runtime, so HttpService
    // can parse the body into a map instead of a raw type.
    ParameterizedTypeReference<Map<String, Object>> responseType = new ParameterizedTypeReference<Map<String, Object>>() {};
    try{
      ResponseEntity<Map<String, Object>> responseEntity = httpService.doPost(url, new AthenaBasicHttpRequestHead(tenantId, locale, token).setRouterKey((String) DWServiceContext.getContext().getRequestHeader().get("routerKey")), JsonUtil.getJsonString(reqMap), responseType);
      LOGGER.info("ThemeMap返回行动逻辑的内容:{}", JSON.toJSONString(responseEntity.getBody()));
      // The empty then-branch is deliberate: a non-2xx status, a null body or a missing "response"
      // skips the else and falls through to the empty ReportScene below.
      if(!responseEntity.getStatusCode().is2xxSuccessful() || responseEntity.getBody() == null || responseEntity.getBody().get("response") == null){
      }else{
        LogUtils.buildAgileDataEngineLog("querySceneMaps",
                LogUtils.SUCCESS, JSON.toJSONString(reqMap),
                JsonUtil.getJsonString(responseEntity.getBody().get("response")),
                "");
        // "response" is written back to JSON and bound to ReportScene, so KM fields with no
        // matching ReportScene property are not carried over.
        return JsonUtil.getObject(JsonUtil.getJsonString(responseEntity.getBody().get("response")), ReportScene.class);
      }
    } catch(Exception e){
      // This uses the specific code U.ADE.501.0109 instead of LogUtils.ERROR, and the message
      // names the sceneCode so the missing scene can be found.
      LogUtils.buildAgileDataEngineLog("querySceneMaps",
              "U.ADE.501.0109", JSON.toJSONString(reqMap),
              "请求场景信息报错，入参数据流节点标识{" + sceneCode + "}不存在，可能是由于设计器发版未同步KM," +
                      "失败原因:" + LogUtils.appendBracket(e.getMessage()),
              "1.执行发版切版操作，等待发版过程完成。\n" +
                      "2.如果问题仍然存在，联系平台技术支持人员的联系信息，向其详细说明问题情况，包括之前的操作步骤和发版结果等信息。");
      LOGGER.error("调用场景图谱报错了，调用themeMap获取场景图谱的入参:{{}},错误信息：{}",
              JSON.toJSONString(reqMap),  e.getMessage());

    }
    // Reached both on a failed or empty reply and after an exception, so a failure gives a blank
    // ReportScene, not null, and callers must check its content.
    return new ReportScene();
  }

  @Override
  public List<ActionParams> getActionParamsByActionIds(String tenantId, String token,
      String locale, List<String> actionIds) {
    String url =
        DWApplicationPropertiesUtils.getProperty("application", "drarenor.km.url") + "/service/knowledgegraph/Action/metaDataStruct";
    Map<String, Object> reqMap = new HashMap<>(1);
    // The actionIds list is sent as given; one POST carries every id, so a single failure loses
    // the metadata for all of them.
    reqMap.put("actionIds", actionIds);
    LOGGER.info("调用Action的出入参数的入参:{}", JSON.toJSONString(reqMap));
    ParameterizedTypeReference<Map<String, Object>> responseType = new ParameterizedTypeReference<Map<String, Object>>() {};
    try {
      ResponseEntity<Map<String, Object>> responseEntity = httpService
          .doPost(url, new AthenaBasicHttpRequestHead(tenantId, locale, token)
              .setRouterKey((String) DWServiceContext.getContext().getRequestHeader().get("routerKey")),
                  JsonUtil.getJsonString(reqMap), responseType);
      LOGGER.info("ThemeMap返回调用Action的出入参数的内容:{}", JSON.toJSONString(responseEntity.getBody()));
      // Same fall-through pattern: a bad status, null body or missing "response" leads to the
      // empty list at the end of the method.
      if(!responseEntity.getStatusCode().is2xxSuccessful() || responseEntity.getBody() == null || responseEntity.getBody().get("response") == null){
      }else{
        LogUtils.buildAgileDataEngineLog("getActionParamsByActionIds",
                LogUtils.SUCCESS, JSON.toJSONString(reqMap),
                JsonUtil.getJsonString(responseEntity.getBody().get("response")),
                "");
        // The "response" JSON array is parsed into ActionParams objects; for example, a
        // three-element array gives a three-element list.
        return JsonUtil.getList(JsonUtil.getJsonString(responseEntity.getBody().get("response")), ActionParams.class);
      }
    } catch (Exception e) {
    // Logged with code U.ADE.501.0119; no second timestamped error line is written, unlike
    // getExecutionRule.
    LogUtils.buildAgileDataEngineLog("getActionParamsByActionIds",
                "U.ADE.501.0119", JSON.toJSONString(reqMap),
                    "请求km场景元数据报错，可能场景编码无对应的出入参数信息," +
                                "失败原因:" + LogUtils.appendBracket(e.getMessage()),
                    "可尝试重新发版，如问题仍然存在，请联系系统管理员。");
      LOGGER.error("调用Action的出入参数报错了，调用Action的出入参数的入参:{" + JSON.toJSONString(reqMap) + "},错误信息：" + e.getMessage());
    }
    // Collections.EMPTY_LIST is a shared immutable list, so a caller that adds to the returned
    // list on failure gets an UnsupportedOperationException.
    return Collections.EMPTY_LIST;
  }

  /**
   * This call uses GET with actionId placed straight into the query string, sends no routerKey
   * header and writes no success log.
   */
  public Map<String, Object> getActionMetaDataByActionId(String tenantId, String token,
      String locale, String actionId) {
    String url =
        DWApplicationPropertiesUtils.getProperty("application", "drarenor.km.url") + "/service/knowledgegraph/Action/Metadata" + "?actionId=" + actionId;
    ParameterizedTypeReference<Map<String, Object>> responseType = new ParameterizedTypeReference<Map<String, Object>>() {};
    try {
      ResponseEntity<Map<String, Object>> responseEntity = httpService
          .doGet(url, new AthenaBasicHttpRequestHead(tenantId, locale, token),
              Collections.EMPTY_MAP, responseType);
      // Only the status is checked: a 2xx reply whose body has no "response" returns null, not the
      // empty map, while a null body throws NullPointerException, which is caught and gives the
      // empty map.
      if (responseEntity.getStatusCode().is2xxSuccessful()) {
        // The cast is unchecked; a non-map "response" throws ClassCastException inside the try and
        // also leads to the empty map.
        return (Map<String, Object>) responseEntity.getBody().get("response");
      }
    } catch (Exception e) {
      LOGGER.error("获取actionId:{}的元数据出错，错误原因：{}", actionId, e.getMessage());
    }
    return Collections.EMPTY_MAP;
  }

  /**
   * 查询该tenantId + appCode + dimensionCode下辅助维度的code列表
   */
  @Override
  public Map<String, List<String>> queryAssistDimension(String tenantId, String token, String locale,
      String appCode,List<String> dimensions) {
    String url =
        DWApplicationPropertiesUtils.getProperty("application", "drarenor.km.url") + "/service/knowledgegraph/AssistDimension/queryAssistDimension";
    Map<String, Object> reqMap = new HashMap<>(2);
    // A null or empty appCode is sent as "" so the request always carries the key.
    reqMap.put("appCode", StringUtils.hasLength(appCode)? appCode : "");
    reqMap.put("dimensions",dimensions);
    LOGGER.info("调用辅助维度的出入参数的入参:{}", JSON.toJSONString(reqMap));
    ParameterizedTypeReference<Map<String, Object>> responseType = new ParameterizedTypeReference<Map<String, Object>>() {};
    try {
      ResponseEntity<Map<String, Object>> responseEntity = httpService
          .doPost(url, new AthenaBasicHttpRequestHead(tenantId, locale, token)
              .setRouterKey((String) DWServiceContext.getContext().getRequestHeader().get("routerKey")),
                  JsonUtil.getJsonString(reqMap), responseType);
      LOGGER.info("ThemeMap返回调用辅助维度的出入参数的内容:{}", JSON.toJSONString(responseEntity.getBody()));
      if(!responseEntity.getStatusCode().is2xxSuccessful() || responseEntity.getBody() == null || responseEntity.getBody().get("response") == null){
      }else{
        // The cast is unchecked and generics are erased, so a value that is not a list of strings
        // fails only later, where a caller reads its elements.
        return (Map<String, List<String>>) responseEntity.getBody().get("response");
      }
    } catch (Exception e) {
      // Failures here go to the plain logger only; no structured LogUtils record is written.
      LOGGER.error("调用辅助维度的出入参数报错了，调用Action的出入参数的入参:{{}},错误信息：{}",
              JSON.toJSONString(reqMap),  e.getMessage());
      LOGGER.error(
              "agiledata_adt_" + "请求的回参，问题位置：数据拉取组件(ADE)->知识图谱组件(KM)，问题描述：超时，发生时间：{}，错误内容：{}，可能原因及排错指引：请联系平台处理",
              DateTimeUtil.getTodayTimeUseDefaultPattern(), JSON.toJSONString(reqMap));
    }
    // Shared immutable empty map; callers must not modify the returned map.
    return Collections.EMPTY_MAP;
  }

  /**
   * 按场景编码查询用户的场景权限
   */
  @Override
  public List<Map<String, Object>> queryPermissionSceneByCode(String tenantId, String token, String locale,
                                                              List<String> sceneCode, String userId) {
    String url =
        DWApplicationPropertiesUtils.getProperty("application", "drarenor.km.url") + "/service/knowledgegraph/tenant/queryPermissionSceneByCode";
    Map<String, Object> reqMap = new HashMap<>(3);
    reqMap.put("codes", sceneCode);
    reqMap.put("userId", userId);
    ParameterizedTypeReference<Map<String, Object>> responseType = new ParameterizedTypeReference<Map<String, Object>>() {};
    // The start time feeds the elapsed-time log in finally, which runs on success, on a
    // fall-through failure and after an exception.
    long start = System.currentTimeMillis();
    try {
      ResponseEntity<Map<String, Object>> responseEntity = httpService
          .doPost(url, new AthenaBasicHttpRequestHead(tenantId, locale, token)
                  .setRouterKey((String) DWServiceContext.getContext().getRequestHeader().get("routerKey")),
              JsonUtil.getJsonString(reqMap),
              responseType
          );
      // The same three conditions as the earlier methods, written as one positive test; if any
      // fails, control goes to the empty list after the finally block.
      if (responseEntity.getStatusCode().is2xxSuccessful() && responseEntity.getBody() != null && responseEntity.getBody().get("response") != null) {
        LogUtils.buildAgileDataEngineLog("queryPermissionSceneByCode",
            LogUtils.SUCCESS, JSON.toJSONString(reqMap),
            JsonUtil.getJsonString(responseEntity.getBody().get("response")),
            "");
        return (List<Map<String, Object>>) responseEntity.getBody().get("response");
      }
    } catch (Exception e) {
      // The message marks this failure as not blocking the main flow, and the empty list returned
      // below lets the caller carry on without permission rows.
      LogUtils.buildAgileDataEngineLog("queryPermissionSceneByCode",
          "U.ADE.501.0115", JSON.toJSONString(reqMap),
          "获取行权限报错，失败原因：" + LogUtils.appendBracket(e.getMessage()),
          "此请求行权限接口异常，不影响主流程运行，仅参考");
    } finally {
      // Runs even after the return inside try, so the time is logged for every call.
      LOGGER.info("ThemeMapServiceImpl#queryPermissionSceneByCode elapse time：{}ms", System.currentTimeMillis() - start);
    }
    return Collections.EMPTY_LIST;
  }


  @Override
  public List<KMMetricData> queryMetricOrDataSetData(String tenantId, String token,
      String locale, List<String> indicatorIds) {
    String url =
        DWApplicationPropertiesUtils.getProperty("application", "drarenor.km.url") + "/service/knowledgegraph/metric/metricDataSource";
    Map<String, Object> reqMap = new HashMap<>(3);
    // The list of indicator ids is the whole request body; one POST covers all of them.
    reqMap.put("indicatorIds", indicatorIds);
    ParameterizedTypeReference<Map<String, Object>> responseType = new ParameterizedTypeReference<Map<String, Object>>() {};
    long start = System.currentTimeMillis();
    try {
      ResponseEntity<Map<String, Object>> responseEntity = httpService
          .doPost(url, new AthenaBasicHttpRequestHead(tenantId, locale, token)
                  .setRouterKey((String) DWServiceContext.getContext().getRequestHeader().get("routerKey")),
              JsonUtil.getJsonString(reqMap),
              responseType
          );
      // A 2xx reply whose body or "response" is missing is not treated as an error and gets no
      // error log; only the empty list comes back.
      if (responseEntity.getStatusCode().is2xxSuccessful() && responseEntity.getBody() != null && responseEntity.getBody().get("response") != null) {
        LOGGER.info("ThemeMapServiceImpl#queryMetricData {}", JSON.toJSONString(responseEntity.getBody().get("response")));

        LogUtils.buildAgileDataEngineLog("queryMetricData",
            LogUtils.SUCCESS, JSON.toJSONString(reqMap),
            JsonUtil.getJsonString(responseEntity.getBody().get("response")),
            "");
        // The "response" array is parsed into KMMetricData objects, one element per array entry.
        return JsonUtil.getList(JsonUtil.getJsonString(responseEntity.getBody().get("response")),
                KMMetricData.class);
      }
    } catch (Exception e) {
      // An exception writes three records: a plain error with the request, the timestamped
      // "agiledata_adt_" line, and a structured log with code U.ADE.501.0116.
      LOGGER.error("调用指标数据的出入参数报错了，调用Action的出入参数的入参:{" + JSON.toJSONString(reqMap) + "},错误信息：" + e.getMessage());
      LOGGER.error(
              "agiledata_adt_" + "请求的回参，问题位置：数据拉取组件(ADE)->知识图谱组件(KM)，问题描述：超时，发生时间：{}，错误内容：{}，可能原因及排错指引：请联系平台处理",
              DateTimeUtil.getTodayTimeUseDefaultPattern(), JSON.toJSONString(reqMap));
      LogUtils.buildAgileDataEngineLog("queryMetricData",
              "U.ADE.501.0116", JSON.toJSONString(reqMap),
              "请求KM指标数据报错，可能是KM和设计器之间的数据未及时同步，或者入参字段校验有问题导致.失败原因:" + LogUtils.appendBracket(e.getMessage()),
              "可尝试重新发版，如问题仍然存在，请联系平台管理员。");
    } finally {
      LOGGER.info("ThemeMapServiceImpl#queryMetricData elapse time：{}ms", System.currentTimeMillis() - start);
    }
    // Returned after a failed reply or an exception, so callers cannot tell an empty KM result
    // from a failure by the return value alone.
    return Collections.EMPTY_LIST;
  }

  @Override
  public Map<String, Object> metricBusinessByCode(String tenantId, String token, String locale, List<String> codes, String appCode) {
    String url =
        DWApplicationPropertiesUtils.getProperty("application", "drarenor.km.url") + "/service/knowledgegraph/metric/metricBusinessByCode";
    Map<String, Object> reqMap = new HashMap<>(3);
    reqMap.put("codes", codes);
    // tenantId goes both in the body and in the request header; appCode is sent as given,
    // including null.
    reqMap.put("tenantId", tenantId);
    reqMap.put("appCode", appCode);
    ParameterizedTypeReference<Map<String, Object>> responseType = new ParameterizedTypeReference<Map<String, Object>>() {};
    long start = System.currentTimeMillis();
    try {
      ResponseEntity<Map<String, Object>> responseEntity = httpService
          .doPost(url, new AthenaBasicHttpRequestHead(tenantId, locale, token)
                  .setRouterKey((String) DWServiceContext.getContext().getRequestHeader().get("routerKey")),
              JsonUtil.getJsonString(reqMap),
              responseType
          );
      if (responseEntity.getStatusCode().is2xxSuccessful() && responseEntity.getBody() != null && responseEntity.getBody().get("response") != null) {
        LOGGER.info("ThemeMapServiceImpl#metricBusinessByCode {}", JSON.toJSONString(responseEntity.getBody().get("response")));

        LogUtils.buildAgileDataEngineLog("metricBusinessByCode",
            LogUtils.SUCCESS, JSON.toJSONString(reqMap),
                JSON.toJSONString(responseEntity.getBody().get("response")),
            "");
        // Unchecked cast of "response" to a map; a non-map value throws ClassCastException inside
        // the try and yields the empty map.
        return (Map<String, Object>)responseEntity.getBody().get("response");
      }
    } catch (Exception e) {
      LOGGER.error("调用指标数据的出入参数报错了，调用Action的出入参数的入参:{" + JSON.toJSONString(reqMap) + "},错误信息：" + e.getMessage());
      LOGGER.error(
              "agiledata_adt_" + "请求的回参，问题位置：数据拉取组件(ADE)->知识图谱组件(KM)，问题描述：超时，发生时间：{}，错误内容：{}，可能原因及排错指引：请联系平台处理",
              DateTimeUtil.getTodayTimeUseDefaultPattern(), JSON.toJSONString(reqMap));
      // Logged with code U.ADE.501.0117 after the two plain error lines.
      LogUtils.buildAgileDataEngineLog("metricBusinessByCode",
          "U.ADE.501.0117", JSON.toJSONString(reqMap),
          "获取km指标业务类型报错", "检查指标业务类型是否配置正确");
    } finally {
      LOGGER.info("ThemeMapServiceImpl#metricBusinessByCode elapse time：{}ms", System.currentTimeMillis() - start);
    }
    return Collections.EMPTY_MAP;
  }

  /*
    查询收藏分组配置
   */
  @Override
  public Map<String, Object> queryDataCollectGroupConfig(String tenantId, String token, String locale, Map<String, Object> reqMap) {
    // The caller's reqMap is serialized as given and used unchanged in the log records.
    String url =
            DWApplicationPropertiesUtils.getProperty("application", "drarenor.km.url") + "/service/knowledgegraph/dataCollectGroup/queryDataCollectGroupConfig";
    ParameterizedTypeReference<Map<String, Object>> responseType = new ParameterizedTypeReference<Map<String, Object>>() {};
    long start = System.currentTimeMillis();
    try {
      ResponseEntity<Map<String, Object>> responseEntity = httpService
              .doPost(url, new AthenaBasicHttpRequestHead(tenantId, locale, token)
                              .setRouterKey((String) DWServiceContext.getContext().getRequestHeader().get("routerKey")),
                      JsonUtil.getJsonString(reqMap),
                      responseType
              );
      // Success needs a 2xx status, a body and a "response" entry; otherwise the method returns
      // the empty map.
      if (responseEntity.getStatusCode().is2xxSuccessful() && responseEntity.getBody() != null && responseEntity.getBody().get("response") != null) {
        LOGGER.info("ThemeMapServiceImpl#queryDataCollectGroupConfig {}", JSON.toJSONString(responseEntity.getBody().get("response")));

        LogUtils.buildAgileDataEngineLog("queryDataCollectGroupConfig",
                LogUtils.SUCCESS, JSON.toJSONString(reqMap),
                JSON.toJSONString(responseEntity.getBody().get("response")),
                "");
        return (Map<String, Object>)responseEntity.getBody().get("response");
      }
    } catch (Exception e) {
      LOGGER.error("调用收藏分组的出入参数报错了，调用Action的出入参数的入参:{" + JSON.toJSONString(reqMap) + "},错误信息：" + e.getMessage());
      // Logged with code U.ADE.501.0118; there is no timestamped "agiledata_adt_" line in this
      // method.
      LogUtils.buildAgileDataEngineLog("queryDataCollectGroupConfig",
              "U.ADE.501.0118", JSON.toJSONString(reqMap),
              "获取km收藏看板报错", "检查收藏看版是否配置正确");
    } finally {
      // Runs on every path, so the elapsed time is logged whether the method returns the KM map or
      // the empty map.
      LOGGER.info("ThemeMapServiceImpl#metricBusinessByCode elapse time：{}ms", System.currentTimeMillis() - start);
    }
    return Collections.EMPTY_MAP;
  }
}
