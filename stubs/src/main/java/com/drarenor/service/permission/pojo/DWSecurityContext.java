package com.drarenor.service.permission.pojo;

import lombok.Data;

import java.util.Map;

/**
 * Stand-in for the maker's permission SDK class: the app token and profile a security token is
 * made from.
 */
@Data
public class DWSecurityContext {

    private String appToken;
    private Map<String, Object> profile;
    private boolean tokenVerified;

    public static DWSecurityContext getSecurityContext() {
        return new DWSecurityContext();
    }

    public void setTokenVerified() {
        this.tokenVerified = true;
    }
}
