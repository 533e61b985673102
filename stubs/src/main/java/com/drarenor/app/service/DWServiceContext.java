package com.drarenor.app.service;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the maker's platform class: the per-thread request context (request headers and
 * the caller's profile) that the host fills for each request.
 */
public class DWServiceContext {

    private static final ThreadLocal<DWServiceContext> CONTEXT = new ThreadLocal<>();

    private final Map<String, Object> requestHeader = new HashMap<>();
    private final Map<String, Object> profile = new HashMap<>();

    public static DWServiceContext getContext() {
        DWServiceContext context = CONTEXT.get();
        if (context == null) {
            context = new DWServiceContext();
            CONTEXT.set(context);
        }
        return context;
    }

    public static void setContext(DWServiceContext context) {
        if (context == null) {
            CONTEXT.remove();
        } else {
            CONTEXT.set(context);
        }
    }

    public void remove() {
        CONTEXT.remove();
    }

    public Map<String, Object> getRequestHeader() {
        return requestHeader;
    }

    public Map<String, Object> getProfile() {
        return profile;
    }

    public String getToken() {
        Object token = requestHeader.get("token");
        return token == null ? null : token.toString();
    }
}
