/*
 * File service contract covering upload, share-URL lookup, token retrieval, file-info lookup and
 * download. Most calls are scoped by user token, locale and tenant. Two path prefixes are defined,
 * one for v2 and one for v1.
 */
package com.drarenor.smartdata.agiledataengine.service;

import com.drarenor.smartdata.agiledataengine.model.DmcFileRequest;
import com.drarenor.smartdata.agiledataengine.model.DmcFileResponse;
import com.drarenor.smartdata.agiledataengine.model.DmcShareFileRequest;
import com.drarenor.smartdata.agiledataengine.model.Snapshot;

public interface DmcService {
    public static final String API_PREFIX = "/api/dmc/v2/";
    public static final String API_PREFIX_V1 = "/api/dmc/v1/";

    DmcFileResponse uploadFile(String userToken, String locale, String tenantId, DmcFileRequest file, String fileType);

    String getShareUrl(String userToken, String locale, String tenantId, DmcShareFileRequest file);

    /**
     * Unlike the other methods, this one takes a tenant and account credentials instead of a user
     * token, and returns a String.
     */
    String getDMCUserToken(String tenantId, String agileDataUsername, String agileDataPassword);

    DmcFileResponse getDmcFileInfo(String userToken, String locale, String tenantId, String fileId);

    /**
     * Returns a Snapshot rather than a DmcFileResponse, and takes a bucket that the other methods
     * do not.
     */
    Snapshot downloadDmcFile(String userToken, String locale, String tenantId, String bucket, String fileId);
}
