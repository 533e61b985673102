package com.drarenor.app.host;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.drarenor.app.common.DWApplicationPropertiesUtils;
import com.drarenor.app.service.DWServiceChainContext;
import com.drarenor.app.service.DWServiceContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.StreamUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import javax.servlet.http.HttpServletRequest;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

/**
 * Stands in for the maker's application platform host: the HTTP entry of the module's services.
 * {@code <METHOD> /<path>} runs the {@code @DWRestfulService} method mapped there (JSON body to its
 * {@code @DWRequestBody} parameter); {@code POST /restful/service/AgileDataEngine/<ServiceName>/<method>}
 * runs any other DWService method (JSON body: an object of the named parameters). For each request
 * the headers go into {@link DWServiceContext}, the caller's profile comes from IAM by token, the
 * call is recorded in {@link DWServiceChainContext}, and the return value is answered as JSON; an
 * exception answers an error status with {"code","message"}.
 */
@RestController
public class DWServiceDispatcher {

    private static final Logger LOGGER = LoggerFactory.getLogger(DWServiceDispatcher.class);

    static final String MODULE = "AgileDataEngine";
    private static final String SERVICE_PREFIX = "/restful/service/" + MODULE + "/";
    /** Headers the module reads by these exact names, whatever case the client sent. */
    private static final String[] HEADERS = {"token", "locale", "messageId", "routerKey", "source", "security-token",
            "digi-middleware-auth-app", "digi-middleware-auth-user", "digi-proxy-token"};
    private static final String[] PROFILE = {"tenantId", "userId", "username", "tenantSid"};

    private final DWServiceRegistry registry;
    private final HttpClient httpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    public DWServiceDispatcher(DWServiceRegistry registry) {
        this.registry = registry;
    }

    @RequestMapping("/**")
    public ResponseEntity<byte[]> dispatch(HttpServletRequest request) throws IOException {
        String path = request.getRequestURI().substring(request.getContextPath().length());
        // the raw body, whatever Content-Type the client gave it
        String text = StreamUtils.copyToString(request.getInputStream(), StandardCharsets.UTF_8).trim();
        DWServiceContext.setContext(new DWServiceContext());
        try {
            DWServiceRegistry.Route route;
            Object[] args;
            if (path.startsWith(SERVICE_PREFIX)) {
                String[] parts = path.substring(SERVICE_PREFIX.length()).split("/");
                if (parts.length != 2) {
                    return error(HttpStatus.NOT_FOUND, "not_found", "no service at " + path);
                }
                if (!"POST".equals(request.getMethod())) {
                    return error(HttpStatus.METHOD_NOT_ALLOWED, "method_not_allowed", request.getMethod() + " " + path);
                }
                JSONObject named;
                try {
                    named = text.isEmpty() ? new JSONObject() : JSON.parseObject(text);
                } catch (RuntimeException e) {
                    return error(HttpStatus.BAD_REQUEST, "bad_request", "body is not a JSON object: " + e.getMessage());
                }
                route = registry.findService(parts[0], parts[1], named.keySet());
                if (route == null) {
                    return error(HttpStatus.NOT_FOUND, "not_found", "no service method " + parts[0] + "." + parts[1]);
                }
                args = namedArguments(route.getMethod(), named);
            } else {
                route = registry.findRestful(request.getMethod(), path);
                if (route == null) {
                    return registry.hasRestfulPath(path)
                            ? error(HttpStatus.METHOD_NOT_ALLOWED, "method_not_allowed", request.getMethod() + " " + path)
                            : error(HttpStatus.NOT_FOUND, "not_found", "no service at " + path);
                }
                args = bodyArguments(route, text);
            }
            fillContext(request);
            DWServiceChainContext.getContext().getTraceElement().add(MODULE + "." + route.getServiceName() + "." + route.getMethod().getName());
            Object result = route.getMethod().invoke(route.getBean(), args);
            byte[] answer = route.getMethod().getReturnType() == void.class ? new byte[0]
                    : JSON.toJSONString(result, SerializerFeature.DisableCircularReferenceDetect).getBytes(StandardCharsets.UTF_8);
            return ResponseEntity.ok().contentType(MediaType.APPLICATION_JSON).body(answer);
        } catch (IllegalArgumentException e) {
            return error(HttpStatus.BAD_REQUEST, "bad_request", String.valueOf(e.getMessage()));
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            LOGGER.error("platform host: {} {} failed", request.getMethod(), path, cause);
            return error(HttpStatus.INTERNAL_SERVER_ERROR, codeOf(cause), cause.getMessage() == null ? cause.toString() : cause.getMessage());
        } catch (Exception e) {
            LOGGER.error("platform host: {} {} failed", request.getMethod(), path, e);
            return error(HttpStatus.INTERNAL_SERVER_ERROR, codeOf(e), String.valueOf(e.getMessage()));
        } finally {
            DWServiceContext.setContext(null);
            DWServiceChainContext.remove();
        }
    }

    private static Object[] namedArguments(Method method, JSONObject named) {
        Parameter[] parameters = method.getParameters();
        Object[] args = new Object[parameters.length];
        for (int i = 0; i < parameters.length; i++) {
            args[i] = convert(named.get(parameters[i].getName()), parameters[i].getParameterizedType(), parameters[i].getType());
        }
        return args;
    }

    private static Object[] bodyArguments(DWServiceRegistry.Route route, String text) {
        Parameter[] parameters = route.getMethod().getParameters();
        Object[] args = new Object[parameters.length];
        for (int i = 0; i < parameters.length; i++) {
            if (i == route.getBodyIndex() && !text.isEmpty()) {
                try {
                    args[i] = JSON.parseObject(text, parameters[i].getParameterizedType());
                } catch (RuntimeException e) {
                    throw new IllegalArgumentException("cannot read " + parameters[i].getType().getSimpleName() + ": " + e.getMessage(), e);
                }
            } else {
                args[i] = convert(null, parameters[i].getParameterizedType(), parameters[i].getType());
            }
        }
        return args;
    }

    private static Object convert(Object value, Type type, Class<?> raw) {
        try {
            if (value == null) {
                return raw.isPrimitive() ? java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(raw, 1), 0) : null;
            }
            return JSON.parseObject(JSON.toJSONString(value, SerializerFeature.DisableCircularReferenceDetect), type);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("cannot read " + raw.getSimpleName() + ": " + e.getMessage(), e);
        }
    }

    /** Request headers, then the caller's profile from IAM by token (left empty when IAM refuses). */
    private void fillContext(HttpServletRequest request) {
        Map<String, Object> header = DWServiceContext.getContext().getRequestHeader();
        for (String name : Collections.list(request.getHeaderNames())) {
            String key = Arrays.stream(HEADERS).filter(name::equalsIgnoreCase).findFirst().orElse(name);
            header.put(key, request.getHeader(name));
        }
        String token = request.getHeader("token");
        if (token == null || token.isEmpty()) {
            return;
        }
        String iam = DWApplicationPropertiesUtils.getProperty("application", "drarenor.iam.url");
        try {
            HttpResponse<String> response = httpClient.send(HttpRequest.newBuilder(URI.create(iam + "/api/iam/v2/identity/token/analyze"))
                    .timeout(Duration.ofSeconds(30)).header("token", token).header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString("{}")).build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            if (response.statusCode() != 200) {
                LOGGER.warn("platform host: IAM answered {} for the token", response.statusCode());
                return;
            }
            JSONObject identity = JSON.parseObject(response.body());
            Map<String, Object> profile = DWServiceContext.getContext().getProfile();
            for (String key : PROFILE) {
                Object value = identity.get(key);
                if (value != null) {
                    profile.put(key, "tenantSid".equals(key) ? value : value.toString());
                }
            }
        } catch (Exception e) {
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            LOGGER.warn("platform host: IAM token analysis failed: {}", e.toString());
        }
    }

    /** The exception's own error code (getErrorCode()/getCode()), else its class name. */
    private static String codeOf(Throwable e) {
        for (String getter : new String[]{"getErrorCode", "getCode"}) {
            try {
                Object code = e.getClass().getMethod(getter).invoke(e);
                if (code != null) {
                    return code.toString();
                }
            } catch (ReflectiveOperationException ignored) {
                // no such getter
            }
        }
        return e.getClass().getSimpleName();
    }

    private static ResponseEntity<byte[]> error(HttpStatus status, String code, String message) {
        JSONObject answer = new JSONObject(true);
        answer.put("code", code);
        answer.put("message", message);
        return ResponseEntity.status(status).contentType(MediaType.APPLICATION_JSON)
                .body(answer.toJSONString().getBytes(StandardCharsets.UTF_8));
    }
}
