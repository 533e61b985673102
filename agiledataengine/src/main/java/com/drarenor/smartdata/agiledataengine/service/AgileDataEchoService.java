/*
 * Contract for submitting an exception report with a token, tenant, locale and a free-form
 * parameter map. It returns a Boolean result.
 */
package com.drarenor.smartdata.agiledataengine.service;

import com.drarenor.app.service.DWService;

import java.util.Map;

public interface AgileDataEchoService extends DWService {
    public static final String API_PREFIX = "/api/ai/agile/echo";

    Boolean exceptionSubmit(String token, String tenantId, String locale, Map<String, Object> params);
}
