package com.drarenor.service.permission;

import com.alibaba.fastjson.JSON;
import com.drarenor.service.permission.pojo.DWSecurityContext;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the maker's permission SDK: encodes the verified app token and profile as the
 * security-token header (Base64 of their JSON); nothing here checks it.
 */
public final class DWSecurityTokenGenerator {

    private DWSecurityTokenGenerator() {
    }

    public static String generateSecurityToken(DWSecurityContext context) {
        if (!context.isTokenVerified()) {
            throw new IllegalStateException("security context is not verified");
        }
        Map<String, Object> token = new LinkedHashMap<>();
        token.put("appToken", context.getAppToken());
        token.put("profile", context.getProfile());
        return Base64.getEncoder().encodeToString(JSON.toJSONString(token).getBytes(StandardCharsets.UTF_8));
    }
}
