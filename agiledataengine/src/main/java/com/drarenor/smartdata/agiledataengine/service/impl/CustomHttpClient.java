/*
 * Posts params serialized by fastjson through the injected RestTemplate and returns the reply body
 * as a string. Every request carries the app token; the user token is sent under two headers, and
 * the tenant as routerKey, only when each is non-empty. A non-2xx reply that RestTemplate raises
 * as HttpStatusCodeException is turned into its body text. Other client errors, such as connection
 * failures, propagate to the caller.
 */
package com.drarenor.smartdata.agiledataengine.service.impl;

import com.alibaba.fastjson.JSON;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;

/**
 * Plain JSON POST that answers the reply body as text, including the body of an error reply, so
 * the caller reads the status the service put in it.
 */
@Component
public class CustomHttpClient {

    /**
     * Resolved from the iamApToken property at injection and sent on every request.
     */
    @Value("${iamApToken}")
    private String appToken;

    @Autowired
    private RestTemplate restTemplate;

    public String doPost(String url, Map<String, Object> params, String token, String tenantId) {
        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.setContentType(MediaType.APPLICATION_JSON);
        httpHeaders.set("digi-middleware-auth-app", appToken);
        // A null or empty token leaves out both the token and auth-user headers, not just one of
        // them.
        if (StringUtils.hasLength(token)) {
            httpHeaders.set("token", token);
            httpHeaders.set("digi-middleware-auth-user", token);
        }
        if (StringUtils.hasLength(tenantId)) {
            httpHeaders.set("routerKey", tenantId);
        }
        HttpEntity<String> requestEntity = new HttpEntity<>(JSON.toJSONString(params), httpHeaders);
        try {
            // getBody can be null when the reply has no body.
            return restTemplate.exchange(url, HttpMethod.POST, requestEntity, String.class).getBody();
        } catch (HttpStatusCodeException e) {
            return e.getResponseBodyAsString();
        }
    }
}
