package com.drarenor.smartdata.agiledataengine.provider;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.app.service.DWService;

import java.util.List;
import java.util.Map;

/**
 * Metric / dataset query engine offered to other modules: runs solution steps.
 */
public interface ISolutionStepExecuteProvider extends DWService {

    /**
     * Runs the solution steps and returns {data, cube, debug}.
     */
    Object post(String tenantId, List<Map<String, String>> eocMaps, Map<String, Object> sysParam, JSONArray solutionStep, JSONObject extension);

    /**
     * Runs the solution steps on the export path and returns the detail data of every metric.
     */
    Object postExport(String tenantId, List<Map<String, String>> eocMaps, Map<String, Object> sysParam, JSONArray solutionStep, JSONObject extension);
}
