/*
 * Outgoing HTTP client interceptor that attaches a "security-token" header built from the current
 * service context's profile. A token is generated only when the profile is non-empty. Any failure
 * while building the token is logged and swallowed, and the request is still sent without the
 * header.
 */
package com.drarenor.smartdata.agiledataengine.core.config;

import com.drarenor.app.common.DWApplicationConfigUtils;
import com.drarenor.app.service.DWServiceContext;
import com.drarenor.service.permission.DWSecurityTokenGenerator;
import com.drarenor.service.permission.pojo.DWSecurityContext;

import java.io.IOException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.util.CollectionUtils;

public class AddSecurityTokenHeaderInterceptor implements ClientHttpRequestInterceptor {

    private static final Logger LOGGER = LoggerFactory.getLogger(AddSecurityTokenHeaderInterceptor.class);

    public static final String SECURITY_TOKEN = "security-token";

    @Override
    public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution) throws IOException {
        try {
            if (!CollectionUtils.isEmpty(DWServiceContext.getContext().getProfile())) {
                // Generation runs before the header is added, so an exception here leaves the
                // request headers unchanged.
                String SecurityToken = DWSecurityTokenGenerator.generateSecurityToken(genDWSecurityContext(DWServiceContext.getContext().getProfile()));
                HttpHeaders headers = request.getHeaders();
                headers.add(SECURITY_TOKEN, SecurityToken);
            }
        } catch (Exception e) {
            LOGGER.info("{}", e.getMessage());
        }
        return execution.execute(request, body);
    }

    /**
     * Fills the object returned by DWSecurityContext.getSecurityContext() with the configured
     * "iamApToken" property and the given profile, marks it verified, and returns that same
     * object.
     */
    public DWSecurityContext genDWSecurityContext(Map<String, Object> profile) {
        String iamApToken = DWApplicationConfigUtils.getProperty("iamApToken");

        DWSecurityContext securityContext = DWSecurityContext.getSecurityContext();
        securityContext.setAppToken(iamApToken);
        securityContext.setProfile(profile);
        securityContext.setTokenVerified();

        return securityContext;
    }
}
