package com.drarenor.smartdata.agiledataengine.service;

import com.drarenor.smartdata.agiledataengine.model.DmcFileRequest;
import com.drarenor.smartdata.agiledataengine.model.DmcFileResponse;
import com.drarenor.smartdata.agiledataengine.model.DmcShareFileRequest;
import com.drarenor.smartdata.agiledataengine.model.Snapshot;

public interface DmcService {
    /**
     * Both prefixes end with a slash, and the version segment is their only difference.
     */
    public static final String API_PREFIX = "/api/dmc/v2/";
    public static final String API_PREFIX_V1 = "/api/dmc/v1/";

    DmcFileResponse uploadFile(String tenantId, String userId, String topic, DmcFileRequest request, String scene);

    String getShareUrl(String tenantId, String userId, String topic, DmcShareFileRequest request);

    String getDMCUserToken(String tenantId, String userId, String topic);

    DmcFileResponse getDmcFileInfo(String tenantId, String userId, String topic, String fileInfo);

    /**
     * Returns a Snapshot rather than a DmcFileResponse, and takes a sceneId that the other methods
     * do not.
     */
    Snapshot downloadDmcFile(String tenantId, String userId, String topic, String path, String sceneId);
}
