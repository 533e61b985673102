/*
 * Posts the query schema with data source, tenant, locale, user, eoc maps and roles as JSON to the
 * dcpUrl base plus a data or count path; the short getData sends no user, eoc maps or roles, and
 * the extra argument is not sent. A 200 reply is parsed with field order kept; any other status
 * gives a map of that code and the body as msg, and a failed send gives code 500.
 */
package com.drarenor.athena.smartdata.sdk;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.drarenor.athena.smartdata.sdk.config.DatasourceUrl;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the maker's BMD (datasource proxy) SDK: sends the query schema with the caller's
 * data source, tenant, user and roles to the BMD data service at DatasourceUrl.dcpUrl
 * (POST /api/bmd/v1/data and /api/bmd/v1/count) and answers its reply,
 * {"code":200,"data":{"total","data","meta"}}; a failed call answers {"code":<status>,"msg"}.
 */
public final class DatasourceProxyInitialize {

    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    private DatasourceProxyInitialize() {
    }

    public static Map<String, Object> getData(String datasource, Map<String, Object> querySchema, String tenantId, String locale,
                                              String token, String routerKey) {
        return call("/api/bmd/v1/data", datasource, querySchema, tenantId, locale, token, null, routerKey, null, null);
    }

    public static Map<String, Object> getData(String datasource, Map<String, Object> querySchema, String tenantId, String locale,
                                              String token, String userId, String routerKey, List<Map<String, Object>> eocMaps,
                                              Object roles, String extra) {
        return call("/api/bmd/v1/data", datasource, querySchema, tenantId, locale, token, userId, routerKey, eocMaps, roles);
    }

    public static Map<String, Object> countData(String datasource, Map<String, Object> querySchema, String tenantId, String locale,
                                                String token, String userId, String routerKey, List<Map<String, Object>> eocMaps,
                                                Object roles, String extra) {
        return call("/api/bmd/v1/count", datasource, querySchema, tenantId, locale, token, userId, routerKey, eocMaps, roles);
    }

    private static Map<String, Object> call(String path, String datasource, Map<String, Object> querySchema, String tenantId, String locale,
                                            String token, String userId, String routerKey, List<Map<String, Object>> eocMaps, Object roles) {
        Map<String, Object> body = new HashMap<>();
        body.put("datasource", datasource);
        body.put("querySchema", querySchema);
        body.put("tenantId", tenantId);
        body.put("locale", locale);
        body.put("userId", userId);
        body.put("eocMaps", eocMaps);
        body.put("roles", roles);
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(DatasourceUrl.dcpUrl + path))
                .header("Content-Type", "application/json;charset=UTF-8")
                .POST(HttpRequest.BodyPublishers.ofString(JSON.toJSONString(body, SerializerFeature.DisableCircularReferenceDetect), StandardCharsets.UTF_8));
        if (token != null) {
            request.header("token", token);
        }
        if (routerKey != null) {
            request.header("routerKey", routerKey);
        }
        if (locale != null) {
            request.header("locale", locale);
        }
        Map<String, Object> result = new HashMap<>();
        try {
            HttpResponse<String> response = CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            if (response.statusCode() == 200) {
                return JSON.parseObject(response.body(), Feature.OrderedField);
            }
            result.put("code", response.statusCode());
            result.put("msg", response.body());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            result.put("code", 500);
            result.put("msg", e.toString());
        } catch (Exception e) {
            result.put("code", 500);
            result.put("msg", e.toString());
        }
        return result;
    }
}
