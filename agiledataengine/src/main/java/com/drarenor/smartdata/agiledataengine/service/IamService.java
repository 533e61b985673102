package com.drarenor.smartdata.agiledataengine.service;

import com.drarenor.app.service.DWService;
import com.drarenor.smartdata.agiledataengine.pojo.DrarenorIamUserRole;

import java.util.List;
import java.util.Map;

public interface IamService extends DWService {

    public static final String API_PREFIX = "/api/iam/v2";
    String getLanguageByTenantId(String userToken, String tenantId, String locale);

    List<DrarenorIamUserRole> getUserInRoleList(String userToken, String locale, String tenantId,
                                               Map<String,Object> params);

    List<DrarenorIamUserRole> getRoleListByUser(String tenantId, String locale, String userToken, String userId);

    /**
     * Watch the argument order: here tenantId comes first and token second, while
     * queryColDataPermission starts with token, locale, tenantId.
     */
    Map<String, Object> queryRowDataPermission(String tenantId, String token, String locale, String moduleId, String actionId, String sysId, String prefix, String method);

    /**
     * Deprecated, but still declared, so implementations must provide it.
     */
    @Deprecated
    String getIamUserToken(String tenantId, String username, String password);

    List<Map<String, Object>> getUserPermission(String tenantId, String locale, String userToken, String userId, String sysId);

    /**
     * self is a boxed Boolean, so null can be passed.
     */
    Map<String, Object> queryColDataPermission(String token, String locale, String tenantId, String userId, String sysId, String moduleId, String actionId, Boolean self);
}
