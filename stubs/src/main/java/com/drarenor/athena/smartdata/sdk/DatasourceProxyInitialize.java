package com.drarenor.athena.smartdata.sdk;

import java.util.List;
import java.util.Map;

/**
 * Stand-in for the maker's BMD (datasource proxy) SDK.
 */
public final class DatasourceProxyInitialize {

    private DatasourceProxyInitialize() {
    }

    public static Map<String, Object> getData(String datasource, Map<String, Object> querySchema, String tenantId, String locale,
                                              String token, String routerKey) {
        throw new UnsupportedOperationException("TODO");
    }

    public static Map<String, Object> getData(String datasource, Map<String, Object> querySchema, String tenantId, String locale,
                                              String token, String userId, String routerKey, List<Map<String, Object>> eocMaps,
                                              Object roles, String extra) {
        throw new UnsupportedOperationException("TODO");
    }

    public static Map<String, Object> countData(String datasource, Map<String, Object> querySchema, String tenantId, String locale,
                                                String token, String userId, String routerKey, List<Map<String, Object>> eocMaps,
                                                Object roles, String extra) {
        throw new UnsupportedOperationException("TODO");
    }
}
