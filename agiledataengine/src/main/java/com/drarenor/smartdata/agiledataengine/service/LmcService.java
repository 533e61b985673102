package com.drarenor.smartdata.agiledataengine.service;

import com.drarenor.app.service.DWService;
import com.drarenor.smartdata.agiledataengine.pojo.LmcLog;

import java.util.List;
import java.util.Map;

/**
 * Both methods take identical arguments. Per their comments, the first limits results by
 * permission and the second returns everything.
 */
public interface LmcService extends DWService {

    /**
     * 获取LmcLog日志，以带权限的形式
     * @param tenantId
     * @param locale
     * @param pageSize
     * @param pageNum
     * @param userToken
     * @param params
     * @return
     */
    List<LmcLog> getdevLogsByParams(String tenantId, String locale, String pageSize, String pageNum, String userToken, Map<String, Object> params);

    /**
     * 获取LmcLog日志，以全量的形式
     * @param tenantId
     * @param locale
     * @param pageSize
     * @param pageNum
     * @param userToken
     * @param params
     * @return
     */
    List<LmcLog> getdevLogsByParamsNoPression(String tenantId, String locale, String pageSize, String pageNum, String userToken, Map<String, Object> params);
}
