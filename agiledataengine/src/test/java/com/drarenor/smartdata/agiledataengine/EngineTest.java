package com.drarenor.smartdata.agiledataengine;

import com.alibaba.fastjson.JSON;
import com.drarenor.smartdata.agiledataengine.util.ContextUtils;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.ApplicationContext;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import stubs.remote.RemoteServices;

/**
 * The running program: the engine started on a random port with its real wiring (MariaDB and
 * RabbitMQ from scripts/services.sh, the remote-services stand-in of {@link RemoteStandInSession}).
 */
@SpringBootTest(classes = AgileDataEngineMain.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class EngineTest {

    protected static final String ADMIN = "tok-admin";
    protected static final String ALICE = "tok-alice";

    @Autowired
    protected TestRestTemplate http;

    @Autowired
    private ApplicationContext context;

    /** Unit tests with a context of their own re-point ContextUtils; the engine's context is cached. */
    @BeforeEach
    void useTheEnginesContext() {
        new ContextUtils().setApplicationContext(context);
    }

    protected RemoteServices remote() {
        return RemoteStandInSession.remote();
    }

    /** Sends the body as JSON with the caller's token (none when null) and locale; answers status and text. */
    protected ResponseEntity<String> call(HttpMethod method, String path, String token, Object body) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        if (token != null) {
            headers.set("token", token);
            headers.set("routerKey", "T100");
        }
        headers.set("locale", "zh_CN");
        String json = body instanceof String ? (String) body : JSON.toJSONString(body);
        return http.exchange(path, method, new HttpEntity<>(json, headers), String.class);
    }

    protected ResponseEntity<String> post(String path, String token, Object body) {
        return call(HttpMethod.POST, path, token, body);
    }
}
