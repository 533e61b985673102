package com.drarenor.smartdata.agiledataengine.service;

import com.drarenor.app.service.DWService;
import com.drarenor.smartdata.agiledataengine.pojo.DrarenorIamUserRole;

import java.util.List;
import java.util.Map;

public interface IamService extends DWService {

    public static final String API_PREFIX = "/api/iam/v2";
    String getLanguageByTenantId(String tenantId, String topic, String userId);

    List<DrarenorIamUserRole> getUserInRoleList(String tenantId, String transId, String topic,
                                               Map<String,Object> queryObj);

    List<DrarenorIamUserRole> getRoleListByUser(String tenantId, String transId, String topic, String userId);

    /**
     * Watch the argument order: here appId precedes sceneId, while queryColDataPermission takes
     * sceneId before appId.
     */
    Map<String, Object> queryRowDataPermission(String tenantId, String debugId, String token, String userId, String appId, String sceneId, String subSceneId, String permissionCode);

    /**
     * Deprecated, but still declared, so implementations must provide it.
     */
    @Deprecated
    String getIamUserToken(String tenantId, String transId, String topic);

    List<Map<String, Object>> getUserPermission(String tenantId, String transId, String topic, String userId, String appId);

    /**
     * rowPermission is a boxed Boolean, so null can be passed.
     */
    Map<String, Object> queryColDataPermission(String tenantId, String debugId, String token, String userId, String sceneId, String appId, String mode, Boolean rowPermission);
}
