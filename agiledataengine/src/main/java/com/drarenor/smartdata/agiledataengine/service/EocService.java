/*
 * Looks up user details for a list of user ids, and company details, each scoped by tenant, locale
 * and user token, under the v2 prefix.
 */
package com.drarenor.smartdata.agiledataengine.service;

import com.drarenor.app.service.DWService;
import com.drarenor.smartdata.agiledataengine.pojo.DrarenorEocCompanyInfo;
import com.drarenor.smartdata.agiledataengine.pojo.DrarenorEocUserInfo;

import java.util.List;

public interface EocService extends DWService {
    final String API_PREFIX = "/api/eoc/v2";

    List<DrarenorEocUserInfo> getUserInfoByIds(String tenantId, String locale,String userToken, List<String> userIds);

    List<DrarenorEocCompanyInfo> getCompInfoBySuperAdmin(String tenantId, String locale, String userToken);
}
