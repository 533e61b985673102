package com.drarenor.smartdata.agiledataengine.service.impl;

import com.drarenor.app.service.DWServiceContext;
import com.drarenor.athena.smartdata.sdk.DatasourceProxyInitialize;
import com.drarenor.smartdata.agiledataengine.service.BmdService;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Queries the business middle platform (BMD) through the datasource proxy SDK. Both calls take
 * (querySchema, dataSource, tenantId, token); locale and routerKey come from the request headers,
 * routerKey falling back to the tenant.
 */
@Service("bmdService")
public class BmdServiceImpl implements BmdService {

    private static final Logger LOGGER = LoggerFactory.getLogger(BmdServiceImpl.class);

    /**
     * Returns the "data" part (rows, meta, total) of a successful answer, or null.
     */
    @Override
    public Map<String, Object> getBmdModelDataQuery(Map<String, Object> querySchema, String dataSource, String tenantId, String token) {
        Map<String, Object> bmdData = getBmdData(querySchema, dataSource, tenantId, token);
        if (bmdData == null || !"200".equals(String.valueOf(bmdData.get("code"))) || !(bmdData.get("data") instanceof Map)) {
            LOGGER.error("业务中台查询失败，dataSource:{}，返回:{}", dataSource, bmdData);
            return null;
        }
        return (Map<String, Object>) bmdData.get("data");
    }

    /**
     * Returns the SDK's whole answer (code, data).
     */
    @Override
    public Map<String, Object> getBmdData(Map<String, Object> querySchema, String dataSource, String tenantId, String token) {
        Map<String, Object> header = DWServiceContext.getContext().getRequestHeader();
        String routerKey = (String) header.get("routerKey");
        return DatasourceProxyInitialize.getData(dataSource, querySchema, tenantId, (String) header.get("locale"), token,
                StringUtils.isEmpty(routerKey) ? tenantId : routerKey);
    }
}
