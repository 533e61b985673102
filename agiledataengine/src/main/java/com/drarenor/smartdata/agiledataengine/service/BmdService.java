/*
 * Two queries, each taking a query schema map, a data source, a tenant and a token, and each
 * returning a result map.
 */
package com.drarenor.smartdata.agiledataengine.service;

import java.util.Map;

public interface BmdService {

    Map<String, Object> getBmdModelDataQuery(Map<String, Object> querySchema, String dataSource, String tenantId, String token);


    Map<String, Object> getBmdData(Map<String, Object> querySchema, String dataSource, String tenantId, String token);
}
