package stubs.remote;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.crypto.Cipher;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Stands in for the remote HTTP services the agile data engine calls (knowledge map, IAM, EOC,
 * edge data settings, execution engine, data centre, DCP, BMD, ADT, DMC, LMC, echo, chat-BI,
 * xxl-job admin): one loopback server whose answers are computed from the request and the data
 * file remote-data.json (tenants, users and their permissions, scenes, actions, metrics, datasets
 * and their rows). Snapshots, echoes, xxl-jobs and DMC files are stored in memory and served back.
 * The licence-key endpoint always refuses.
 */
public final class RemoteServices {

    public static final int DEFAULT_PORT = 18090;
    private static final String KM = "/service/knowledgegraph";
    private static final String IAM = "/api/iam/v2";
    private static final String EE = "/restful/service/ExecutionEngine";

    interface Handler {
        Object handle(Req r) throws Exception;
    }

    record Route(String method, Pattern path, Handler handler) {
    }

    /** a raw answer: status, content type and body */
    record Reply(int status, String type, byte[] body) {
        static Reply json(int status, Object body) {
            return new Reply(status, "application/json;charset=UTF-8", toJson(body).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** one request: method, path groups, headers, query and body */
    static final class Req {
        final HttpExchange ex;
        final Matcher path;
        final byte[] raw;
        private JSONObject json;

        Req(HttpExchange ex, Matcher path, byte[] raw) {
            this.ex = ex;
            this.path = path;
            this.raw = raw;
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        String query(String name) {
            String q = ex.getRequestURI().getRawQuery();
            if (q == null) {
                return null;
            }
            for (String pair : q.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0 && pair.substring(0, i).equals(name)) {
                    return URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8);
                }
            }
            return null;
        }

        JSONObject body() {
            if (json == null) {
                String text = new String(raw, StandardCharsets.UTF_8).trim();
                json = text.startsWith("{") ? JSON.parseObject(text, Feature.OrderedField) : new JSONObject(true);
            }
            return json;
        }

        String token() {
            String t = header("token");
            return t != null ? t : header("digi-middleware-auth-user");
        }
    }

    private final JSONObject data;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final List<Route> routes = new ArrayList<>();
    private final KeyPair iamKeys;

    /** snapshots saved through ADT, by snapshot id */
    public final Map<String, JSONObject> snapshots = new ConcurrentHashMap<>();
    /** chart snapshots saved through ADT, by snapshot id and chart type ("id|type") */
    public final Map<String, JSONObject> chartSnapshots = new ConcurrentHashMap<>();
    /** error echoes submitted */
    public final List<JSONObject> echoes = new CopyOnWriteArrayList<>();
    /** xxl-job jobs, by id */
    public final Map<Integer, Map<String, Object>> jobs = new ConcurrentHashMap<>();
    /** results the xxl-job executor called back ({logId, handleCode, handleMsg...}) */
    public final List<JSONObject> jobCallbacks = new CopyOnWriteArrayList<>();
    /** DMC files: info (with "bucket") and bytes, by file id */
    public final Map<String, Object[]> files = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> shares = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> dmcTokens = new ConcurrentHashMap<>();
    private final AtomicInteger jobIds = new AtomicInteger();

    private RemoteServices(int port) throws Exception {
        try (InputStream in = RemoteServices.class.getResourceAsStream("/remote-data.json")) {
            data = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        iamKeys = generator.generateKeyPair();
        routes();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::dispatch);
        server.setExecutor(executor);
        server.start();
    }

    public static RemoteServices start(int port) {
        try {
            return new RemoteServices(port);
        } catch (Exception e) {
            throw new IllegalStateException("remote-services stand-in cannot start on port " + port, e);
        }
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public static void main(String[] args) {
        RemoteServices services = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("remote-services stand-in listening on http://127.0.0.1:" + services.port());
    }

    // ================================================================ routing

    private void route(String method, String path, Handler handler) {
        routes.add(new Route(method, Pattern.compile(path), handler));
    }

    private void routes() {
        // knowledge map
        route("POST", KM + "/scene/querySceneMaps", r -> km(sceneMap(r.body().getString("code"), locale(r))));
        route("POST", KM + "/metric/metricDataSource", this::metricDataSource);
        route("POST", KM + "/metric/metricBusinessByCode", this::businessByCode);
        route("POST", KM + "/metric/queryMetricQuerySchema", this::metricQuerySchema);
        route("POST", KM + "/Action/metaDataStruct", this::metaDataStruct);
        route("POST", KM + "/Action/queryExecutionPath", this::executionPath);
        route("POST", KM + "/Action/uiMetaData", r -> km(actionMetadata(r.body().getString("actionId"), localeOf(r.body().getString("locale"), r))));
        route("GET", KM + "/Action/Metadata", r -> km(actionMetadata(r.query("actionId"), locale(r))));
        route("GET", KM + "/Action/rule/([^/]+)", this::transRule);
        route("POST", KM + "/AssistDimension/queryAssistDimension", this::assistDimension);
        route("POST", KM + "/tenant/queryPermissionSceneByCode", this::permissionScenes);
        route("POST", KM + "/dataCollectGroup/queryDataCollectGroupConfig", this::boardConfig);
        route("POST", KM + "/rule/getExecutionRules", r -> km(byIds("executionRules", "ruleId", r.body().getString("topicId"), r.body().getJSONArray("ruleIds"))));
        route("POST", KM + "/variable/querySmartDataVariable", r -> km(byIds("variables", "variableId", r.body().getString("topicId"), r.body().getJSONArray("variableIds"))));
        route("POST", KM + "/app/getLicenseKey", r -> Reply.json(403, error(403, "KM.LICENSE.403", "licence keys are not issued by this knowledge-map stand-in")));
        // IAM
        route("GET", IAM + "/tenant/metadata/language", r -> Map.of("data", tenantOf(r).getString("language")));
        route("POST", IAM + "/user/role", this::userRoles);
        route("GET", IAM + "/association/userinrole/list", this::usersInRole);
        route("POST", IAM + "/permission/data/row", this::rowPermission);
        route("POST", IAM + "/permission/data/col", this::colPermission);
        route("POST", IAM + "/permission/user", this::userPermissions);
        route("GET", IAM + "/identity/publickey", r -> Map.of("publicKey", Base64.getEncoder().encodeToString(iamKeys.getPublic().getEncoded())));
        route("POST", IAM + "/identity/aeskey", this::aesKey);
        route("POST", IAM + "/identity/login", this::login);
        route("POST", IAM + "/identity/token/analyze", this::analyzeToken);
        // EOC and edge data settings
        route("POST", "/api/eoc/v2/emp/infos", this::employees);
        route("POST", "/api/eoc/v2/corp/company", r -> Map.of("code", 200, "data", tenantOf(r).getJSONArray("companies")));
        route("POST", "/dcdpgateway/dcdpitms/v2/device/valid/app/setting/by/map", this::edgeSettings);
        route("GET", "/api/ddl/valid/db/setting/by/map", r -> Map.of("code", 200, "data", tenantOf(r).getJSONArray("edgeSettings")));
        // LMC, echo, chat-BI, xxl-job admin
        route("GET", "/api/lmc/v1/(devlogs|devlog/es/search)", this::devLogs);
        route("POST", "/api/ai/agile/echo/exceptionSubmit", this::echo);
        route("POST", "/scrumbi/dimension/conversion", this::dimensionConversion);
        route("POST", "/xxl-job-admin/jobinfo/(add|update|remove)", this::xxlJob);
        route("POST", "/xxl-job-admin/api/(registry|registryRemove|callback)", this::xxlJobApi);
        // execution engine, recast, data centre, DCP, BMD
        route("POST", EE + "/execute", this::execute);
        route("POST", EE + "/execute/queryMetric", this::queryMetric);
        route("POST", EE + "/execute/export", r -> Map.of("response", pullAction(r.body())));
        route("POST", EE + "/trans/postRunTrans", this::runTrans);
        route("POST", "/restful/service/Recast/execute/?", this::runTrans);
        route("POST", "/search/external/model/query-model-data", this::dataCenter);
        route("POST", "/api/ddl/data-platform/api/datasets", this::dataCenter);
        route("POST", "/api/ddl/parse/and/return", r -> Map.of("code", 200, "data", Map.of("detail", bmd(r.body(), null, false))));
        route("POST", "/api/bmd/v1/data", r -> Map.of("code", 200, "data", bmd(r.body().getJSONObject("querySchema"), r.body().getString("datasource"), false)));
        route("POST", "/api/bmd/v1/count", r -> Map.of("code", 200, "data", bmd(r.body().getJSONObject("querySchema"), r.body().getString("datasource"), true)));
        // ADT
        route("POST", "/api/ai/agileData/report/process", this::saveSnapshot);
        route("POST", "/api/ai/agileData/chartSnapshot/save", this::saveChartSnapshot);
        route("GET", "/api/ai/assist/data/getADEParams/(.+)", r -> adeParams(r.path.group(1), r));
        route("POST", "/api/ai/assist/data/getADEParams", r -> adeParams(r.body().getString("question"), r));
        // DMC
        route("POST", "/api/dmc/v1/auth/login", this::dmcLogin);
        route("POST", "/api/dmc/v2/file/([^/]+)/upload", dmc(this::upload));
        route("POST", "/api/dmc/v2/file/([^/]+)/share", dmc(this::share));
        route("GET", "/api/dmc/v2/file/([^/]+)/share/([^/]+)", this::shared);
        route("GET", "/api/dmc/v2/file/([^/]+)/download/([^/]+)", dmc(r -> file(r.path.group(1), r.path.group(2))
                .map(f -> new Reply(200, contentType((JSONObject) f[0]), (byte[]) f[1])).orElse(notFound("file"))));
        route("GET", "/api/dmc/v2/fileinfo/([^/]+)/([^/]+)", dmc(r -> file(r.path.group(1), r.path.group(2))
                .map(f -> (Object) Map.of("success", true, "data", f[0])).orElse(notFound("file"))));
    }

    private void dispatch(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            byte[] raw = ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getPath();
            reply = Reply.json(404, error(404, "REMOTE.404", "no endpoint " + ex.getRequestMethod() + " " + path));
            for (Route route : routes) {
                Matcher m = route.path().matcher(path);
                if (route.method().equals(ex.getRequestMethod()) && m.matches()) {
                    Object result = route.handler().handle(new Req(ex, m, raw));
                    reply = result instanceof Reply ? (Reply) result : Reply.json(200, result);
                    break;
                }
            }
        } catch (Exception e) {
            reply = Reply.json(500, error(500, "REMOTE.500", String.valueOf(e)));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type());
        ex.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body());
        }
    }

    static String toJson(Object o) {
        return JSON.toJSONString(o, SerializerFeature.DisableCircularReferenceDetect, SerializerFeature.WriteMapNullValue);
    }

    private static Map<String, Object> error(int status, String code, String message) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("status", status);
        m.put("code", status);
        m.put("errorCode", code);
        m.put("errorMessage", message);
        return m;
    }

    private static Reply notFound(String what) {
        return Reply.json(404, error(404, "REMOTE.404", what + " not found"));
    }

    private static Map<String, Object> km(Object response) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("status", 200);
        m.put("statusDescription", "OK");
        m.put("response", response);
        return m;
    }

    // ================================================================ look-ups in the data file

    private List<JSONObject> list(String key) {
        JSONArray a = data.getJSONArray(key);
        return a == null ? new ArrayList<>() : a.toJavaList(JSONObject.class);
    }

    private JSONObject find(String key, String idKey, Object id) {
        return id == null ? null : list(key).stream().filter(o -> id.toString().equals(o.getString(idKey))).findFirst().orElse(null);
    }

    private JSONObject userByToken(String token) {
        return find("users", "token", token);
    }

    private JSONObject userById(String userId) {
        JSONObject u = find("users", "userId", userId);
        return u != null ? u : find("users", "username", userId);
    }

    /** the tenant of the request: routerKey header, the token's user, or the body's tenantId */
    private JSONObject tenantOf(Req r) {
        JSONObject t = find("tenants", "tenantId", r.header("routerKey"));
        JSONObject u = userByToken(r.token());
        if (t == null && u != null) {
            t = find("tenants", "tenantId", u.getString("tenantId"));
        }
        if (t == null && r.raw.length > 0) {
            t = find("tenants", "tenantId", r.body().getString("tenantId"));
        }
        if (t == null) {
            throw new IllegalArgumentException("unknown tenant (routerKey " + r.header("routerKey") + ")");
        }
        return t;
    }

    private static String localeOf(String locale, Req r) {
        return locale != null && !locale.isEmpty() ? locale : locale(r);
    }

    private static String locale(Req r) {
        String l = r.header("locale");
        return l == null || l.isEmpty() ? "zh_CN" : l;
    }

    private static boolean isSuperAdmin(JSONObject user) {
        return user != null && user.getJSONArray("roles").contains("superadmin");
    }

    private JSONObject field(String name) {
        return find("fields", "name", name);
    }

    private String title(String name, String locale) {
        JSONObject f = field(name);
        if (f == null) {
            return name;
        }
        JSONObject t = f.getJSONObject("language") == null ? null : f.getJSONObject("language").getJSONObject("title");
        return t != null && t.getString(locale) != null ? t.getString(locale) : f.getString("title");
    }

    private static String localized(JSONObject lang, String locale, String fallback) {
        return lang != null && lang.getString(locale) != null ? lang.getString(locale) : fallback;
    }

    private static String typeOf(String name, JSONObject f, List<Map<String, Object>> rows) {
        if (f != null) {
            return f.getString("dataType");
        }
        Object v = rows == null ? null : rows.stream().map(r -> r.get(name)).filter(Objects::nonNull).findFirst().orElse(null);
        return v instanceof Number ? "numeric" : RowQuery.date(v) != null && String.valueOf(v).matches("\\d{4}-\\d{2}-\\d{2}.*") ? "date" : "string";
    }

    /** a field as the metadata of the execution engine / KM (MetaDataResponseData) */
    private JSONObject fieldMeta(String name, String locale, int sort, String mainDimension, Map<String, String> titles, List<Map<String, Object>> rows) {
        JSONObject f = field(name);
        String type = typeOf(name, f, rows);
        String title = titles != null && titles.containsKey(name) ? titles.get(name) : title(name, locale);
        JSONObject m = new JSONObject(true);
        m.put("data_name", name);
        m.put("name", title);
        m.put("data_type", type);
        m.put("description", title);
        m.put("required", "false");
        m.put("is_datakey", "false");
        m.put("is_array", false);
        m.put("is_businesskey", f != null && f.getString("businessType") != null);
        m.put("can_sort", true);
        m.put("can_filter", true);
        m.put("percent", "");
        m.put("decimal", "numeric".equals(type) ? "0" : "");
        m.put("nullStyle", "");
        m.put("fieldType", 2);
        m.put("sort", sort);
        m.put("feature", "numeric".equals(type) ? "measures" : "dimensions");
        m.put("isTime", "date".equals(type) || "datetime".equals(type));
        m.put("isMainDimension", name.equals(mainDimension));
        if (f != null) {
            m.put("businessType", f.getString("businessType"));
            m.put("dateFormat", f.getString("dateGranularity") == null ? null : "yyyy-MM-dd");
            m.put("lang", f.getJSONObject("language"));
        }
        return m;
    }

    /** metadata in the execution engine's form: {actionId, response{data{data_name:"data", field[...]}}} */
    private JSONObject metadata(String actionId, List<String> names, String locale, Map<String, String> titles, List<Map<String, Object>> rows) {
        JSONObject action = find("actions", "actionId", actionId);
        String main = action == null ? null : action.getString("mainDimension");
        List<JSONObject> fields = new ArrayList<>();
        for (int i = 0; i < names.size(); i++) {
            fields.add(fieldMeta(names.get(i), locale, i + 1, main, titles, rows));
        }
        JSONObject node = new JSONObject(true);
        node.put("data_name", "data");
        node.put("data_type", "object");
        node.put("is_array", true);
        node.put("description", action == null ? "data" : action.getString("actionName"));
        node.put("field", fields);
        JSONObject m = new JSONObject(true);
        m.put("actionId", actionId);
        m.put("response", Map.of("data", node));
        return m;
    }

    private static List<String> keys(List<Map<String, Object>> rows) {
        Set<String> keys = new LinkedHashSet<>();
        rows.forEach(r -> keys.addAll(r.keySet()));
        return new ArrayList<>(keys);
    }

    private JSONObject actionMetadata(String actionId, String locale) {
        JSONObject action = find("actions", "actionId", actionId);
        return action == null ? null : metadata(actionId, new ArrayList<>(action.getJSONObject("mappingFields").keySet()), locale, null, null);
    }

    private JSONObject fieldSchema(String name, String locale) {
        JSONObject f = field(name);
        JSONObject s = f == null ? new JSONObject() : (JSONObject) f.clone();
        s.put("name", name);
        s.put("title", title(name, locale));
        s.putIfAbsent("dataType", "string");
        return s;
    }

    private JSONObject model(String modelId) {
        JSONObject m = find("models", "modelId", modelId);
        if (m == null) {
            throw new IllegalArgumentException("unknown model " + modelId);
        }
        return m;
    }

    /** the rows of a model renamed by a field -> column mapping */
    private List<Map<String, Object>> mapped(String modelId, JSONObject mapping) {
        return model(modelId).getJSONArray("rows").toJavaList(JSONObject.class).stream().map(row -> {
            Map<String, Object> r = new LinkedHashMap<>();
            mapping.forEach((f, c) -> r.put(f, row.get(String.valueOf(c))));
            return r;
        }).collect(Collectors.toList());
    }

    // ================================================================ knowledge map

    /** the scene map of a scene, or of a dataset when the code is a dataset id */
    private Object sceneMap(String code, String locale) {
        JSONObject scene = find("scenes", "code", code);
        if (scene != null) {
            JSONObject s = (JSONObject) scene.clone();
            JSONObject action = find("actions", "actionId", scene.getString("actionId"));
            List<String> names = action == null ? List.of() : new ArrayList<>(action.getJSONObject("mappingFields").keySet());
            String main = action == null ? null : action.getString("mainDimension");
            s.put("sceneTitle", localized(scene.getJSONObject("lang").getJSONObject("title"), locale, scene.getString("sceneTitle")));
            s.put("fieldSchema", names.stream().map(n -> fieldSchema(n, locale)).collect(Collectors.toList()));
            s.put("dimensions", names.stream().filter(n -> !"numeric".equals(typeOf(n, field(n), null))).map(n -> fieldMeta(n, locale, names.indexOf(n) + 1, main, null, null)).collect(Collectors.toList()));
            s.put("measures", names.stream().filter(n -> "numeric".equals(typeOf(n, field(n), null))).map(n -> fieldMeta(n, locale, names.indexOf(n) + 1, main, null, null)).collect(Collectors.toList()));
            s.remove("keywords");
            return s;
        }
        JSONObject ds = find("datasets", "datasetId", code);
        if (ds == null) {
            return null;
        }
        List<String> names = new ArrayList<>(ds.getJSONObject("mappingFields").keySet());
        JSONObject s = new JSONObject(true);
        s.put("code", code);
        s.put("sceneTitle", localized(ds.getJSONObject("lang").getJSONObject("datasetName"), locale, ds.getString("datasetName")));
        s.put("appCode", ds.getString("applicationCode"));
        s.put("version", ds.getString("version"));
        s.put("dataSource", "dcp");
        s.put("lang", Map.of("title", ds.getJSONObject("lang").getJSONObject("datasetName")));
        s.put("fieldSchema", names.stream().map(n -> fieldSchema(n, locale)).collect(Collectors.toList()));
        s.put("dimensions", names.stream().filter(n -> !"numeric".equals(typeOf(n, field(n), null))).map(n -> fieldMeta(n, locale, names.indexOf(n) + 1, null, null, null)).collect(Collectors.toList()));
        s.put("measures", names.stream().filter(n -> "numeric".equals(typeOf(n, field(n), null))).map(n -> fieldMeta(n, locale, names.indexOf(n) + 1, null, null, null)).collect(Collectors.toList()));
        return s;
    }

    /** KM metric data (KMMetricData) of metrics and datasets by id */
    private Object metricDataSource(Req r) {
        String locale = locale(r);
        List<Object> out = new ArrayList<>();
        for (Object id : r.body().getJSONArray("indicatorIds") == null ? new JSONArray() : r.body().getJSONArray("indicatorIds")) {
            JSONObject metric = find("metrics", "indicatorId", id);
            JSONObject ds = find("datasets", "datasetId", id);
            List<String> dims;
            List<String> measures;
            JSONObject m = new JSONObject(true);
            m.put("indicatorId", id);
            if (metric != null) {
                dims = metric.getJSONArray("dimensionFields").toJavaList(String.class);
                measures = List.of(metric.getJSONObject("measure").getString("name"));
                for (String k : List.of("metricName", "dataSource", "appCode", "productLine", "classification", "datasetId")) {
                    m.put(k, metric.get(k));
                }
            } else if (ds != null) {
                List<String> names = new ArrayList<>(ds.getJSONObject("mappingFields").keySet());
                dims = names.stream().filter(n -> !"numeric".equals(typeOf(n, field(n), null))).collect(Collectors.toList());
                measures = names.stream().filter(n -> "numeric".equals(typeOf(n, field(n), null))).collect(Collectors.toList());
                m.put("metricName", localized(ds.getJSONObject("lang").getJSONObject("datasetName"), locale, ds.getString("datasetName")));
                m.put("dataSource", "dcp");
                m.put("appCode", ds.getString("applicationCode"));
                m.put("datasetId", id);
            } else {
                continue;
            }
            List<String> all = new ArrayList<>(dims);
            all.addAll(measures);
            m.put("dimensions", dims.stream().map(n -> fieldMeta(n, locale, all.indexOf(n) + 1, null, null, null)).collect(Collectors.toList()));
            m.put("measures", measures.stream().map(n -> fieldMeta(n, locale, all.indexOf(n) + 1, null, null, null)).collect(Collectors.toList()));
            m.put("fieldSchema", all.stream().map(n -> fieldSchema(n, locale)).collect(Collectors.toList()));
            m.put("datasetFieldSchema", m.get("fieldSchema"));
            out.add(m);
        }
        return km(out);
    }

    private Object businessByCode(Req r) {
        JSONArray codes = r.body().getJSONArray("codes");
        String appCode = r.body().getString("appCode");
        Map<String, Object> out = new LinkedHashMap<>();
        list("businessTypes").stream().filter(b -> codes != null && codes.contains(b.getString("code")))
                .filter(b -> appCode == null || appCode.isEmpty() || appCode.equals(b.getString("appCode")))
                .forEach(b -> out.put(b.getString("code"), b));
        return km(out);
    }

    /** the BMD query schema of each metric or dataset: {metricId: [{actionId, actionName, querySchema, productLine, response{field}}]} */
    private Object metricQuerySchema(Req r) {
        String locale = locale(r);
        Map<String, Object> out = new LinkedHashMap<>();
        for (Object id : r.body().getJSONArray("metricIds") == null ? new JSONArray() : r.body().getJSONArray("metricIds")) {
            // a metric's query scheme, or a (V1) dataset's detail scheme: all its fields, no measure
            JSONObject metric = find("metrics", "indicatorId", id);
            JSONObject ds = find("datasets", "datasetId", metric == null ? id : metric.getString("datasetId"));
            if (ds == null) {
                continue;
            }
            JSONObject mapping = ds.getJSONObject("mappingFields");
            JSONObject measure = metric == null ? null : metric.getJSONObject("measure");
            List<String> dims = metric == null ? new ArrayList<>(mapping.keySet()) : metric.getJSONArray("dimensionFields").toJavaList(String.class);
            JSONObject qs = new JSONObject(true);
            JSONObject show = new JSONObject(true);
            JSONArray dimensions = new JSONArray();
            for (String d : dims) {
                show.put(mapping.getString(d), d);
                dimensions.add(Map.of("field", mapping.getString(d), "name", d, "dataType", bmdType(typeOf(d, field(d), null)),
                        "releaseFlag", 0, "isEnableAggregate", "Y"));
            }
            List<String> names = new ArrayList<>(dims);
            if (measure != null) {
                show.put(mapping.getString(measure.getString("field")), measure.getString("name"));
                names.add(measure.getString("name"));
            }
            qs.put("modelId", ds.getString("modelId"));
            qs.put("modelCode", ds.getString("modelCode"));
            qs.put("datasetId", ds.getString("datasetId"));
            qs.put("dataType", 1);
            qs.put("showFieldsMapping", show);
            qs.put("dimensions", dimensions);
            qs.put("measures", measure == null ? List.of() : List.of(Map.of("field", mapping.getString(measure.getString("field")), "name", measure.getString("name"),
                    "dataType", 2, "releaseFlag", 0, "aggregator", Map.of("function", measure.getString("aggregator"), "distinct", false))));
            qs.put("filter", Map.of("logical", "and", "children", new JSONArray()));
            qs.put("params", new JSONArray());
            qs.put("havingFilters", new JSONArray());
            qs.put("computedFields", new JSONArray());
            JSONObject def = new JSONObject(true);
            def.put("actionId", "METRIC_" + id);
            def.put("actionName", metric == null ? ds.getString("datasetName") : metric.getString("actionName"));
            def.put("productLine", metric == null ? ds.getString("productLine") : metric.getString("productLine"));
            def.put("querySchema", toJson(qs));
            def.put("response", Map.of("field", names.stream().map(n -> fieldMeta(n, locale, names.indexOf(n) + 1, null, null, null)).collect(Collectors.toList())));
            out.put(String.valueOf(id), List.of(def));
        }
        return km(out);
    }

    private static int bmdType(String type) {
        return "numeric".equals(type) ? 2 : "date".equals(type) || "datetime".equals(type) ? 1 : 0;
    }

    private Object metaDataStruct(Req r) {
        List<Object> out = new ArrayList<>();
        for (Object id : r.body().getJSONArray("actionIds") == null ? new JSONArray() : r.body().getJSONArray("actionIds")) {
            JSONObject a = find("actions", "actionId", id);
            if (a != null) {
                out.add(Map.of("actionId", id,
                        "input", a.getJSONArray("input").stream().map(n -> Map.of("name", n)).collect(Collectors.toList()),
                        "output", a.getJSONObject("mappingFields").keySet().stream().map(n -> Map.of("name", n)).collect(Collectors.toList())));
            }
        }
        return km(out);
    }

    private Object executionPath(Req r) {
        String actionId = r.body().getString("actionId");
        JSONObject meta = actionMetadata(actionId, locale(r));
        if (meta == null) {
            return km(null);
        }
        JSONObject action = find("actions", "actionId", actionId);
        JSONObject out = new JSONObject(true);
        out.put("actionId", actionId);
        out.put("tenantId", r.body().getString("tenantId"));
        out.put("executionPath", List.of(Map.of("actionId", actionId, "actionName", action.getString("actionName"), "modelId", action.getString("modelId"))));
        out.put("actionMetadatas", List.of(meta));
        return km(out);
    }

    private Object transRule(Req r) {
        JSONObject rule = find("transRules", "ruleId", r.path.group(1));
        return rule == null ? Reply.json(404, Map.of("status", 404, "response", "no trans rule " + r.path.group(1))) : km(rule);
    }

    private Object assistDimension(Req r) {
        String appCode = r.body().getString("appCode");
        JSONArray dims = r.body().getJSONArray("dimensions");
        Map<String, Object> out = new LinkedHashMap<>();
        list("actions").stream().filter(a -> appCode == null || appCode.isEmpty() || appCode.equals(a.getString("appCode")))
                .forEach(a -> a.getJSONObject("assistDimensions").forEach((d, support) -> {
                    if (dims != null && dims.contains(d)) {
                        out.put(d, support);
                    }
                }));
        return km(out);
    }

    private Object permissionScenes(Req r) {
        String locale = locale(r);
        JSONObject user = r.body().getString("userId") != null ? userById(r.body().getString("userId")) : userByToken(r.token());
        List<Object> out = new ArrayList<>();
        for (Object c : r.body().getJSONArray("codes") == null ? new JSONArray() : r.body().getJSONArray("codes")) {
            String code = String.valueOf(c);
            JSONObject titles;
            JSONObject scene = find("scenes", "code", code);
            JSONObject metric = find("metrics", "indicatorId", code);
            JSONObject ds = find("datasets", "datasetId", code);
            if (scene != null) {
                titles = scene.getJSONObject("lang").getJSONObject("title");
            } else if (metric != null) {
                JSONObject f = field(metric.getJSONObject("measure").getString("name"));
                titles = f.getJSONObject("language").getJSONObject("title");
            } else if (ds != null) {
                titles = ds.getJSONObject("lang").getJSONObject("datasetName");
            } else {
                continue;
            }
            Map<String, Object> p = new LinkedHashMap<>();
            p.put("code", code);
            p.put("isAuthorized", isSuperAdmin(user) || user != null && user.getJSONArray("sceneCodes").contains(code));
            p.put("sceneTitle", localized(titles, locale, code));
            p.put("language", Map.of("sceneTitle", titles));
            out.add(p);
        }
        return km(out);
    }

    private Object boardConfig(Req r) {
        Object config = r.body().get("config");
        String key = config instanceof JSONObject ? ((JSONObject) config).getString("config") : config == null ? null : String.valueOf(config);
        JSONObject board = key == null ? list("boardConfigs").stream().findFirst().orElse(null) : find("boardConfigs", "config", key);
        return km(board == null ? new JSONObject() : board);
    }

    /** the entries of a list whose id is asked for (and of the topic, when given), by id */
    private Map<String, Object> byIds(String key, String idKey, String topicId, JSONArray ids) {
        Map<String, Object> out = new LinkedHashMap<>();
        list(key).stream().filter(e -> ids == null || ids.contains(e.getString(idKey)))
                .filter(e -> topicId == null || topicId.equals(e.getString("topicId")))
                .forEach(e -> out.put(e.getString(idKey), e));
        return out;
    }

    // ================================================================ IAM, EOC, edge

    private List<JSONObject> roles(JSONObject user, JSONObject tenant) {
        return user == null ? new ArrayList<>() : user.getJSONArray("roles").stream().map(id -> find("roles", "id", id)).filter(Objects::nonNull)
                .map(role -> {
                    JSONObject o = (JSONObject) role.clone();
                    o.put("tenantSid", tenant.getString("tenantSid"));
                    o.put("deletedRole", false);
                    o.put("disabledRole", false);
                    return o;
                }).collect(Collectors.toList());
    }

    private Object userRoles(Req r) {
        JSONObject user = userById(r.body().getString("id"));
        JSONObject tenant = user == null ? tenantOf(r) : find("tenants", "tenantId", user.getString("tenantId"));
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("id", r.body().getString("id"));
        out.put("tenantSid", tenant.getString("tenantSid"));
        out.put("superadmin", isSuperAdmin(user));
        out.put("roles", roles(user, tenant));
        return out;
    }

    private Object usersInRole(Req r) {
        JSONObject tenant = tenantOf(r);
        String roleId = r.query("roleId");
        List<Object> users = list("users").stream().filter(u -> tenant.getString("tenantId").equals(u.getString("tenantId")))
                .filter(u -> u.getJSONArray("roles").contains(roleId)).map(u -> {
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("id", u.getString("userId"));
                    m.put("sid", u.getString("userId"));
                    m.put("name", u.getString("username"));
                    m.put("tenantSid", tenant.getString("tenantSid"));
                    return m;
                }).collect(Collectors.toList());
        Integer pageNum = r.query("pageNum") == null ? null : Integer.valueOf(r.query("pageNum"));
        Integer pageSize = r.query("pageSize") == null ? null : Integer.valueOf(r.query("pageSize"));
        return Map.of("total", users.size(), "list", RowQuery.page(users, pageNum, pageSize));
    }

    /** the row permission of the token's user on a module/action (metric: "<productLine>_standardParams", dataset: its id) */
    private Object rowPermission(Req r) {
        JSONObject user = userByToken(r.token());
        if (user == null) {
            return Reply.json(401, error(401, "IAM.401", "unknown token"));
        }
        String actionId = r.body().getString("actionId");
        String moduleId = r.body().getString("moduleId");
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("userId", user.getString("userId"));
        out.put("superadmin", isSuperAdmin(user));
        user.getJSONArray("rowPermissions").toJavaList(JSONObject.class).stream()
                .filter(p -> actionId != null && actionId.equals(p.getString("actionId")))
                .filter(p -> p.getString("moduleId") == null || p.getString("moduleId").equals(moduleId))
                .findFirst().ifPresent(p -> out.put("rowPermission", p.getJSONObject("rowPermission")));
        return out;
    }

    private Object colPermission(Req r) {
        JSONObject user = userById(r.body().getString("userId"));
        if (user == null) {
            user = userByToken(r.token());
        }
        String actionId = r.body().getString("actionId");
        String moduleId = r.body().getString("moduleId");
        Map<String, Object> out = new LinkedHashMap<>();
        boolean admin = isSuperAdmin(user);
        out.put("superadmin", admin);
        List<Object> cols = new ArrayList<>();
        if (!admin && user != null) {
            user.getJSONArray("colPermissions").toJavaList(JSONObject.class).stream()
                    .filter(p -> Objects.equals(actionId, p.getString("actionId")))
                    .filter(p -> p.getString("moduleId") == null || p.getString("moduleId").equals(moduleId))
                    .forEach(p -> cols.add(Map.of("table", actionId, "fields", p.getJSONArray("fields"))));
        }
        out.put("colEnabled", !cols.isEmpty());
        out.put("colPermission", cols);
        return out;
    }

    private Object userPermissions(Req r) {
        JSONObject user = userById(r.body().getString("userId"));
        String sysId = r.body().getString("sysId");
        List<Object> out = user == null ? new ArrayList<>() : user.getJSONArray("permissions").toJavaList(JSONObject.class).stream()
                .filter(p -> sysId == null || sysId.equals(p.getString("sysId"))).collect(Collectors.toList());
        return Map.of("code", 200, "data", out);
    }

    private final Map<String, String> aesKeys = new ConcurrentHashMap<>();

    /** the IAM key exchange: decrypts the client's public key with the server's private key, answers an AES key encrypted for the client */
    private Object aesKey(Req r) throws Exception {
        String encrypted = r.body().getString("clientEncryptPublicKey");
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, iamKeys.getPrivate());
        byte[] in = Base64.getDecoder().decode(encrypted);
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        for (int i = 0; i < in.length; i += 256) {
            plain.write(cipher.doFinal(in, i, Math.min(256, in.length - i)));
        }
        PublicKey client = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(plain.toString(StandardCharsets.UTF_8).trim())));
        byte[] key = new byte[12];
        new SecureRandom().nextBytes(key);
        String aes = Base64.getEncoder().encodeToString(key);
        aesKeys.put(encrypted, aes);
        cipher.init(Cipher.ENCRYPT_MODE, client);
        return Map.of("encryptAesKey", Base64.getEncoder().encodeToString(cipher.doFinal(aes.getBytes(StandardCharsets.UTF_8))));
    }

    /** IAM sign-in: identityType secretKey (a tenant's secret key) or token (a user, after the key exchange) */
    private Object login(Req r) {
        JSONObject b = r.body();
        Map<String, Object> out = new LinkedHashMap<>();
        if ("secretKey".equals(b.getString("identityType"))) {
            JSONObject tenant = find("tenants", "secretKey", b.getString("secretKey"));
            if (tenant == null) {
                return Reply.json(401, error(401, "IAM.LOGIN.401", "unknown secret key"));
            }
            out.put("tenantId", tenant.getString("tenantId"));
            out.put("tenantSid", tenant.getString("tenantSid"));
            out.put("tenantName", tenant.getString("name"));
            out.put("identityType", "secretKey");
            return out;
        }
        JSONObject user = userById(b.getString("userId"));
        if (user == null || b.getString("passwordHash") == null || !aesKeys.containsKey(String.valueOf(b.getString("clientEncryptPublicKey")))) {
            return Reply.json(401, error(401, "IAM.LOGIN.401", "sign-in refused"));
        }
        JSONObject tenant = find("tenants", "tenantId", user.getString("tenantId"));
        out.put("token", user.getString("token"));
        out.put("userId", user.getString("userId"));
        out.put("userName", user.getString("username"));
        out.put("tenantId", tenant.getString("tenantId"));
        out.put("tenantSid", tenant.getString("tenantSid"));
        return out;
    }

    /** the profile of a token, for the platform host */
    private Object analyzeToken(Req r) {
        JSONObject user = userByToken(r.header("token"));
        if (user == null) {
            return Reply.json(401, error(401, "IAM.TOKEN.401", "invalid token"));
        }
        JSONObject tenant = find("tenants", "tenantId", user.getString("tenantId"));
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("tenantId", tenant.getString("tenantId"));
        out.put("userId", user.getString("userId"));
        out.put("username", user.getString("username"));
        out.put("tenantSid", tenant.getString("tenantSid"));
        return out;
    }

    private Object employees(Req r) {
        JSONArray ids = r.body().getJSONArray("userIds");
        List<Object> out = new ArrayList<>();
        if (ids != null) {
            ids.forEach(id -> {
                JSONObject u = userById(String.valueOf(id));
                if (u != null) {
                    out.add(Map.of("id", u.getString("userId"), "name", u.getString("username"), "tenantId", u.getString("tenantId"), "depts", u.getJSONArray("depts")));
                }
            });
        }
        return Map.of("code", 200, "data", out);
    }

    private Object edgeSettings(Req r) {
        JSONObject tenant = find("tenants", "tenantSid", r.body().getString("eid"));
        String type = r.body().getString("deviceAppType");
        List<Object> out = tenant == null ? new ArrayList<>() : tenant.getJSONArray("edgeSettings").toJavaList(JSONObject.class).stream()
                .filter(s -> type == null || type.equals(s.getString("deviceAppType"))).collect(Collectors.toList());
        return Map.of("code", 200, "data", out);
    }

    // ================================================================ LMC, echo, chat-BI, xxl-job

    private Object devLogs(Req r) {
        JSONObject tenant = tenantOf(r);
        String p = r.query("params");
        JSONObject params = p == null || p.isBlank() ? new JSONObject() : JSON.parseObject(p, Feature.OrderedField);
        List<Object> logs = list("devLogs").stream().filter(l -> tenant.getString("tenantId").equals(l.getString("tenantId")))
                .filter(l -> params.entrySet().stream().allMatch(e -> e.getValue() == null
                        || String.valueOf(l.get(e.getKey())).contains(String.valueOf(e.getValue())))).collect(Collectors.toList());
        Integer pageNum = r.query("pageNum") == null ? null : Integer.valueOf(r.query("pageNum"));
        Integer pageSize = r.query("pageSize") == null ? null : Integer.valueOf(r.query("pageSize"));
        return Map.of("code", 200, "data", Map.of("total", logs.size(), "list", RowQuery.page(logs, pageNum, pageSize)));
    }

    private Object echo(Req r) {
        JSONObject e = (JSONObject) r.body().clone();
        e.put("tenantId", r.header("routerKey"));
        e.put("submitTime", LocalDateTime.now().toString());
        echoes.add(e);
        return km(true);
    }

    /** chat-BI: the select items with the cube level fromField swapped for toField */
    private Object dimensionConversion(Req r) {
        String from = r.body().getString("fromField");
        String to = r.body().getString("toField");
        String locale = localeOf(r.body().getString("locale"), r);
        JSONArray items = r.body().getJSONArray("selectItems") == null ? new JSONArray() : r.body().getJSONArray("selectItems");
        for (Object o : items) {
            JSONObject d = ((JSONObject) o).getJSONObject("dataObject");
            if (d != null && from != null && from.equals(d.getString("content"))) {
                d.put("content", to);
                if (from.equals(d.getString("alias"))) {
                    d.put("alias", to);
                }
                if (field(to) != null) {
                    d.put("title", title(to, locale));
                    d.put("dataType", field(to).getString("dataType"));
                }
            }
        }
        return Map.of("code", 200, "msg", "success", "data", items);
    }

    /** xxl-job admin: add, update and remove jobs (form or JSON body), answered with xxl-job's ReturnT */
    private Object xxlJob(Req r) {
        // Unlike xxl-job admin, which needs a signed-in admin session and checks a job's fields
        // (such as its executor group, description, author and schedule) before it adds or updates
        // the job, this stub needs no session and stores whatever parameters arrive.
        Map<String, Object> params = new LinkedHashMap<>();
        String body = new String(r.raw, StandardCharsets.UTF_8).trim();
        if (body.startsWith("{")) {
            params.putAll(r.body());
        } else if (!body.isEmpty()) {
            for (String pair : body.split("&")) {
                int i = pair.indexOf('=');
                params.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8),
                        i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        String op = r.path.group(1);
        Integer id;
        if ("add".equals(op)) {
            id = jobIds.incrementAndGet();
            params.put("id", id);
            jobs.put(id, params);
        } else {
            id = params.get("id") == null ? null : Integer.valueOf(String.valueOf(params.get("id")));
            if (id == null || !jobs.containsKey(id)) {
                Map<String, Object> fail = new LinkedHashMap<>();
                fail.put("code", 500);
                fail.put("msg", "job " + id + " does not exist");
                fail.put("content", null);
                return fail;
            }
            if ("update".equals(op)) {
                jobs.get(id).putAll(params);
            } else {
                jobs.remove(id);
            }
        }
        Map<String, Object> ok = new LinkedHashMap<>();
        ok.put("code", 200);
        ok.put("msg", null);
        ok.put("content", String.valueOf(id));
        return ok;
    }

    /** xxl-job admin's executor API: registry heartbeats are acknowledged, run results are kept */
    private Object xxlJobApi(Req r) {
        // Unlike xxl-job admin, which records executor registrations and removals and writes each
        // callback's result into the job log, this stub keeps only the callback entries in
        // jobCallbacks and never reads a registry body. It also never checks the access-token
        // header that xxl-job admin can be set to require.
        if ("callback".equals(r.path.group(1))) {
            JSON.parseArray(new String(r.raw, StandardCharsets.UTF_8)).forEach(c -> jobCallbacks.add((JSONObject) c));
        }
        Map<String, Object> ok = new LinkedHashMap<>();
        ok.put("code", 200);
        ok.put("msg", null);
        return ok;
    }

    // ================================================================ execution engine

    /** POST /execute: the rows of the action named (filtered by param/sysParam and row permissions), or metadata for {tenantId, actionId, data} */
    private Object execute(Req r) {
        JSONObject b = r.body();
        if (b.containsKey("data") && !b.containsKey("dataDescription")) {
            List<Map<String, Object>> rows = RowQuery.rows(b.get("data"));
            return Map.of("response", metadata(b.getString("actionId"), keys(rows), locale(r), null, rows));
        }
        if (find("actions", "actionId", b.getString("actionId")) == null) {
            return Reply.json(400, error(400, "P.EE.400.0001", "action " + b.getString("actionId") + " does not exist"));
        }
        return Map.of("response", Map.of("data", pullAction(b)));
    }

    private List<Map<String, Object>> pullAction(JSONObject b) {
        JSONObject action = find("actions", "actionId", b.getString("actionId"));
        if (action == null) {
            return new ArrayList<>();
        }
        Map<String, Object> params = new LinkedHashMap<>();
        for (String k : List.of("sysParam", "param")) {
            if (b.get(k) instanceof JSONObject) {
                params.putAll(b.getJSONObject(k));
            }
        }
        List<Predicate<Map<String, Object>>> parts = new ArrayList<>();
        for (String input : action.getJSONArray("input").toJavaList(String.class)) {
            Object v = params.get(input);
            if (v != null && !String.valueOf(v).isEmpty()) {
                String op = v instanceof List ? "in" : String.valueOf(v).contains("#") ? "between" : "eq";
                parts.add(row -> RowQuery.test(op, row.get(input), v));
            }
        }
        JSONObject description = b.getJSONObject("dataDescription");
        JSONObject permissions = description == null ? null : description.getJSONObject("permissions");
        parts.add(permissions(permissions == null ? null : permissions.getJSONArray("rows"), action.getString("productLine"), f -> f));
        RowQuery q = new RowQuery();
        q.where = RowQuery.combine("and", parts);
        return q.run(mapped(action.getString("modelId"), action.getJSONObject("mappingFields")));
    }

    /** row permissions as sent by the engine: [{productLine, productCode, row}] per product line, or dataset permissions themselves */
    private static Predicate<Map<String, Object>> permissions(JSONArray rows, String productLine, Function<String, String> key) {
        List<Predicate<Map<String, Object>>> parts = new ArrayList<>();
        if (rows != null) {
            for (Object o : rows) {
                if (!(o instanceof JSONObject)) {
                    continue;
                }
                JSONObject p = (JSONObject) o;
                if (p.containsKey("row") || p.containsKey("productLine")) {
                    if (p.getString("productLine") == null || p.getString("productLine").equals(productLine)) {
                        parts.add(RowQuery.permission(p.getJSONObject("row"), key));
                    }
                } else {
                    parts.add(RowQuery.permission(p, key));
                }
            }
        }
        return RowQuery.combine("and", parts);
    }

    /** POST /execute/queryMetric: dataDescription.dynamicSchema over the rows of the metric named, or the filtered rows of the dataset named */
    private Object queryMetric(Req r) {
        JSONObject b = r.body();
        String id = b.getString("actionId");
        JSONObject metric = find("metrics", "indicatorId", id);
        JSONObject ds = find("datasets", "datasetId", metric == null ? id : metric.getString("datasetId"));
        if (ds == null) {
            return Reply.json(400, error(400, "P.EE.400.0002", "metric " + id + " does not exist"));
        }
        JSONObject description = b.getJSONObject("dataDescription") == null ? new JSONObject() : b.getJSONObject("dataDescription");
        JSONObject dynamic = description.getJSONObject("dynamicSchema") == null ? new JSONObject() : description.getJSONObject("dynamicSchema");
        Map<String, RowQuery.Agg> base = new LinkedHashMap<>();
        if (metric != null) {
            JSONObject m = metric.getJSONObject("measure");
            base.put(m.getString("name"), new RowQuery.Agg(m.getString("aggregator"), row -> row.get(m.getString("field")), false));
        }
        List<JSONObject> post = new ArrayList<>();
        RowQuery q = RowQuery.dynamic(dynamic, base, post);
        if (metric == null) {
            // a dataset's rows within the filter, with their source fields: the engine's trans rule groups and computes them
            RowQuery rows = new RowQuery();
            rows.where = q.where;
            q = rows;
            post.clear();
        }
        JSONArray rowsPermission = description.getJSONArray("productLineRows");
        if (rowsPermission == null && description.getJSONObject("permissions") != null) {
            rowsPermission = description.getJSONObject("permissions").getJSONArray("rows");
        }
        Predicate<Map<String, Object>> where = q.where;
        Predicate<Map<String, Object>> allowed = permissions(rowsPermission, metric == null ? null : metric.getString("productLine"), f -> f);
        q.where = row -> allowed.test(row) && where.test(row);
        List<Map<String, Object>> out = q.run(mapped(ds.getString("modelId"), ds.getJSONObject("mappingFields")));
        RowQuery.postCompute(out, post);
        Map<String, Object> debug = new LinkedHashMap<>();
        debug.put("actionExecutionDtosMap", new JSONObject());
        debug.put("metricExecutionDto", Map.of("metricId", id, "sql", RowQuery.describe(q, ds.getString("modelCode"), out.size())));
        return Map.of("response", Map.of("data", Map.of("data", out), "debugDto", debug));
    }

    /** POST /trans/postRunTrans (and the recast service): recasts applied to data, with metadata when an action is named */
    private Object runTrans(Req r) {
        JSONObject b = r.body();
        JSONArray recasts = b.getJSONArray("recasts") == null ? new JSONArray() : b.getJSONArray("recasts");
        Map<String, String> titles = new HashMap<>();
        List<Map<String, Object>> out = RowQuery.recast(RowQuery.rows(b.get("data")), recasts.toJavaList(JSONObject.class), titles);
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("data", out);
        String actionId = b.getString("actionId");
        if (actionId != null && !actionId.isEmpty() && !out.isEmpty()) {
            response.put("meta", metadata(actionId, keys(out), localeOf(b.getString("locale"), r), titles, out));
        }
        return Map.of("response", response);
    }

    // ================================================================ data centre, DCP, BMD

    /** the dataset over a model, for its field -> column mapping and cubes */
    private JSONObject datasetOfModel(String modelId, String modelCode) {
        return list("datasets").stream().filter(d -> Objects.equals(modelId, d.getString("modelId")) || modelId == null && Objects.equals(modelCode, d.getString("modelCode")))
                .findFirst().orElse(null);
    }

    /** a field or column name as a column of the model */
    private static Function<String, String> columnOf(JSONObject ds) {
        JSONObject mapping = ds == null ? new JSONObject() : ds.getJSONObject("mappingFields");
        return name -> mapping.containsKey(name) ? mapping.getString(name) : name;
    }

    /** the data centre (local) and DCP dataset query: queryInfo over the rows of modelId, paged, with the cube list */
    private Object dataCenter(Req r) {
        JSONObject b = r.body();
        Object info = b.get("queryInfo");
        JSONObject qs = info instanceof String ? JSON.parseObject((String) info, Feature.OrderedField) : (JSONObject) info;
        Object order = b.get("orderColumn");
        JSONArray orderColumns = order instanceof String ? JSON.parseArray((String) order) : (JSONArray) order;
        JSONObject ds = datasetOfModel(b.getString("modelId"), b.getString("modelCode"));
        JSONObject model = model(ds == null ? b.getString("modelId") : ds.getString("modelId"));
        RowQuery q = RowQuery.schema(qs == null ? new JSONObject() : qs, orderColumns, columnOf(ds));
        List<Map<String, Object>> all = q.run(model.getJSONArray("rows").toJavaList(JSONObject.class).stream().map(o -> (Map<String, Object>) o).collect(Collectors.toList()));
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("totalCount", String.valueOf(all.size()));
        out.put("list", RowQuery.page(all, b.getInteger("pageNum"), b.getInteger("pageSize")));
        out.put("selectSql", RowQuery.describe(q, model.getString("modelCode"), all.size()));
        out.put("totalSql", "select count(*) from " + model.getString("modelCode") + " -- " + all.size());
        Set<String> chosen = new LinkedHashSet<>(q.dims.keySet());
        JSONArray cubes = new JSONArray();
        if (ds != null && ds.getJSONArray("cubes") != null && !"0".equals(b.getString("returnCubeInfo"))) {
            for (Object c : (JSONArray) JSON.parse(ds.getJSONArray("cubes").toJSONString(), Feature.OrderedField)) {
                for (Object d : ((JSONObject) c).getJSONObject("programme").getJSONArray("dimensions")) {
                    for (Object l : ((JSONObject) d).getJSONArray("levels")) {
                        ((JSONObject) l).put("isChoose", chosen.contains(((JSONObject) l).getString("field")));
                    }
                }
                cubes.add(c);
            }
        }
        out.put("cubeList", cubes);
        return Map.of("code", 200, "success", true, "data", out);
    }

    /** a BMD query schema over the rows of its model: {total, data, meta, querySql} (total a String for the dcp data source, as the SDK answers it) */
    private Map<String, Object> bmd(JSONObject qs, String datasource, boolean countOnly) {
        JSONObject ds = datasetOfModel(qs.getString("modelId"), qs.getString("modelCode"));
        if (ds == null && qs.getString("datasetId") != null) {
            ds = find("datasets", "datasetId", qs.getString("datasetId"));
        }
        JSONObject model = model(ds == null ? qs.getString("modelId") : ds.getString("modelId"));
        RowQuery q = RowQuery.schema(qs, null, columnOf(ds));
        List<Map<String, Object>> all = q.run(model.getJSONArray("rows").toJavaList(JSONObject.class).stream().map(o -> (Map<String, Object>) o).collect(Collectors.toList()));
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("total", countOnly || !"dcp".equals(datasource) ? (Object) all.size() : String.valueOf(all.size()));
        if (countOnly) {
            return out;
        }
        JSONObject page = qs.getJSONObject("page");
        List<Map<String, Object>> rows = page == null ? all : RowQuery.page(all, page.getInteger("pageNo"), page.getInteger("pageSize"));
        List<String> names = new ArrayList<>(q.dims.keySet());
        names.addAll(q.measures.keySet());
        if (names.isEmpty()) {
            names = keys(all);
        }
        String locale = "zh_CN";
        out.put("data", rows);
        out.put("meta", names.stream().map(n -> Map.of("columnName", n, "columnComment", title(n, locale),
                "columnDataType", String.valueOf(bmdType(typeOf(n, field(n), all))))).collect(Collectors.toList()));
        out.put("querySql", RowQuery.describe(q, model.getString("modelCode"), all.size()));
        return out;
    }

    // ================================================================ ADT

    private Object saveSnapshot(Req r) {
        JSONObject snapshot = r.body();
        String id = snapshot.getString("snapshotId") != null ? snapshot.getString("snapshotId") : "ADE_Snapshot_" + UUID.randomUUID();
        snapshots.put(id, snapshot);
        return km(Map.of("snapshotId", id));
    }

    private Object saveChartSnapshot(Req r) {
        JSONObject b = r.body();
        chartSnapshots.put(b.getString("snapshotId") + "|" + b.getString("chartType"), b);
        return km(true);
    }

    /** the ADE parameters of a question: the scene whose code, title or keywords it mentions */
    private Object adeParams(String question, Req r) {
        String q = question == null ? "" : question.toLowerCase();
        String locale = locale(r);
        Map<String, Object> params = new LinkedHashMap<>();
        list("scenes").stream().filter(s -> q.contains(s.getString("code").toLowerCase())
                        || s.getJSONObject("lang").getJSONObject("title").values().stream().anyMatch(t -> q.contains(String.valueOf(t).toLowerCase()))
                        || s.getJSONArray("keywords").stream().anyMatch(k -> q.contains(String.valueOf(k).toLowerCase())))
                .findFirst().ifPresent(s -> {
                    params.put("question", question);
                    params.put("sceneCode", s.getString("code"));
                    params.put("sceneTitle", localized(s.getJSONObject("lang").getJSONObject("title"), locale, s.getString("sceneTitle")));
                    params.put("actionId", s.getString("actionId"));
                    params.put("appCode", s.getString("appCode"));
                    params.put("showDefine", Map.of("showType", s.getJSONArray("showType")));
                });
        return km(Map.of("body", Map.of("response", params)));
    }

    // ================================================================ DMC

    private Object dmcLogin(Req r) throws Exception {
        JSONObject b = r.body();
        JSONObject user = find("dmcUsers", "username", b.getString("username"));
        if (user == null || !pwdHash(user.getString("password")).equals(b.getString("pwdhash"))) {
            return Reply.json(401, error(401, "DMC.401", "DMC sign-in refused"));
        }
        String token = UUID.randomUUID().toString();
        dmcTokens.put(token, b);
        return Map.of("success", true, "userToken", token, "username", b.getString("username"));
    }

    /** a DMC file endpoint: needs a token from the DMC sign-in */
    private Handler dmc(Handler handler) {
        return r -> r.token() != null && dmcTokens.containsKey(r.token()) ? handler.handle(r) : Reply.json(401, error(401, "DMC.401", "no DMC user token"));
    }

    /** base64(sha256(sha256(password))), the DMC password hash */
    static String pwdHash(String password) throws Exception {
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        byte[] once = sha.digest(password.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(once));
    }

    /** multipart upload: part "file" (stored) and part "fileInfo" (JSON: displayName, description, tenantId...) */
    private Object upload(Req r) {
        String type = r.header("Content-Type");
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
        if (!m.find()) {
            return Reply.json(400, error(400, "DMC.400", "not a multipart upload"));
        }
        Map<String, Object[]> parts = multipart(r.raw, m.group(1));
        Object[] file = parts.get("file");
        if (file == null) {
            return Reply.json(400, error(400, "DMC.400", "no file part"));
        }
        JSONObject fileInfo = parts.containsKey("fileInfo") ? JSON.parseObject(new String((byte[]) parts.get("fileInfo")[2], StandardCharsets.UTF_8)) : new JSONObject();
        String id = UUID.randomUUID().toString().replace("-", "");
        String fileName = (String) file[0];
        byte[] bytes = (byte[]) file[2];
        JSONObject info = new JSONObject(true);
        info.putAll(fileInfo);
        info.put("id", id);
        info.put("bucket", r.path.group(1));
        info.put("fileName", fileName);
        info.putIfAbsent("displayName", fileName);
        info.put("contentType", file[1]);
        info.put("size", bytes.length);
        info.put("createDate", LocalDateTime.now().toString());
        if (info.get("metadata") == null && fileName != null && fileName.endsWith(".json")) {
            String text = new String(bytes, StandardCharsets.UTF_8).trim();
            info.put("metadata", text.startsWith("{") ? JSON.parseObject(text) : null);
        }
        files.put(id, new Object[]{info, bytes});
        return Map.of("success", true, "data", info);
    }

    /** the parts of a multipart body: name -> {file name, content type, bytes} */
    static Map<String, Object[]> multipart(byte[] body, String boundary) {
        Map<String, Object[]> parts = new LinkedHashMap<>();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            int next = indexOf(body, delimiter, start);
            if (next < 0) {
                break;
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            int end = next - 2;
            byte[] content = Arrays.copyOfRange(body, headerEnd + 4, Math.max(headerEnd + 4, end));
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            Matcher fileName = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            Matcher type = Pattern.compile("(?i)content-type:\\s*([^\r\n]+)").matcher(headers);
            if (name.find()) {
                parts.put(name.group(1), new Object[]{fileName.find() ? fileName.group(1) : null, type.find() ? type.group(1).trim() : "application/octet-stream", content});
            }
            at = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private Optional<Object[]> file(String bucket, String id) {
        Object[] f = files.get(id);
        return f != null && bucket.equals(((JSONObject) f[0]).getString("bucket")) ? Optional.of(f) : Optional.empty();
    }

    private static String contentType(JSONObject info) {
        String name = info.getString("fileName");
        return name != null && name.endsWith(".json") ? "application/json;charset=UTF-8" : info.getString("contentType");
    }

    /** a share link of a stored file: served allowCount times, then deleted with the file when deleteFile is set */
    private Object share(Req r) {
        JSONObject b = r.body();
        String bucket = r.path.group(1);
        if (file(bucket, b.getString("fileId")).isEmpty()) {
            return notFound("file " + b.getString("fileId"));
        }
        String shareId = UUID.randomUUID().toString().replace("-", "");
        JSONObject s = (JSONObject) b.clone();
        s.put("bucket", bucket);
        s.put("remaining", b.getInteger("allowCount") == null ? Integer.MAX_VALUE : b.getInteger("allowCount"));
        shares.put(shareId, s);
        String host = r.header("Host") == null ? "127.0.0.1:" + port() : r.header("Host");
        return Map.of("success", true, "data", Map.of("shareId", shareId, "fileId", b.getString("fileId"),
                "url", "http://" + host + "/api/dmc/v2/file/" + bucket + "/share/" + shareId));
    }

    private synchronized Object shared(Req r) {
        JSONObject s = shares.get(r.path.group(2));
        Optional<Object[]> f = s == null ? Optional.empty() : file(r.path.group(1), s.getString("fileId"));
        if (f.isEmpty() || s.getIntValue("remaining") <= 0) {
            return notFound("share " + r.path.group(2));
        }
        s.put("remaining", s.getIntValue("remaining") - 1);
        if (s.getIntValue("remaining") <= 0) {
            shares.remove(r.path.group(2));
            if (!Boolean.FALSE.equals(s.getBoolean("deleteFile"))) {
                files.remove(s.getString("fileId"));
            }
        }
        JSONObject info = (JSONObject) f.get()[0];
        return new Reply(200, contentType(info), (byte[]) f.get()[1]);
    }
}
