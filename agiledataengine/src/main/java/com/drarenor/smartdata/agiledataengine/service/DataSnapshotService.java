package com.drarenor.smartdata.agiledataengine.service;

import com.drarenor.app.service.DWService;
import com.drarenor.smartdata.agiledataengine.model.Snapshot;

import java.util.Map;

public interface DataSnapshotService extends DWService {

    public static final String API_PREFIX = "/api/ai";

    /**
     * Same signature as AdeService.saveDataSnapshot.
     */
    String saveDataSnapshot(String debugId, String sceneId, String token, Snapshot context);

    Map<String, Object> getScene(String tenantId, String sceneId, String topic, String authorization);

    Map<String, Object> getSceneByMore(String tenantId, String sceneId, String topic, Map<String, Object> params);

    /**
     * overwriteContext is a boxed Boolean, so callers may pass null as well as true or false.
     */
    void saveChartSnapshot(String debugId, String sceneId, String chartId, String token, String chartType, Snapshot snapshot, Boolean overwriteContext);
}
