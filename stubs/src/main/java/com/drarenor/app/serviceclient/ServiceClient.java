package com.drarenor.app.serviceclient;

import java.util.Map;

/**
 * Stand-in for the maker's platform client that calls a service of another platform application.
 * No other application runs here, so every call is refused.
 */
public class ServiceClient {

    public String invokeOtherDapService(String apName, String moduleName, String serviceName, String methodName,
                                        Map<String, Object> parameter) throws Exception {
        throw new IllegalStateException("no platform application " + apName + "/" + moduleName + " is reachable");
    }
}
