package com.drarenor.smartdata.agiledataengine.service;

import com.drarenor.app.service.DWService;
import com.drarenor.smartdata.agiledataengine.model.Snapshot;

import java.util.Map;

public interface DataSnapshotService extends DWService {

    public static final String API_PREFIX = "/api/ai";

    /**
     * Same signature as AdeService.saveDataSnapshot.
     */
    String saveDataSnapshot(String tenantId, String locale, String userToken, Snapshot snapshot);

    Map<String, Object> getScene(String tenantId, String locale, String userToken, String question);

    Map<String, Object> getSceneByMore(String tenantId, String locale, String userToken, Map<String, Object> body);

    /**
     * isTempSnap is a boxed Boolean, so callers may pass null as well as true or false.
     */
    void saveChartSnapshot(String tenantId, String locale, String userToken, String snapshotId, String chartType, Snapshot snapshotContent, Boolean isTempSnap);
}
