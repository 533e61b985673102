/*
 * Bundles the tenant, the EOC records, the system parameters, the solution steps as a JSON array
 * and an extension JSON object for running one solution step. Only the five-argument constructor
 * exists, so every instance starts from explicit values, any of which may be null; the setters can
 * replace them later.
 */
package com.drarenor.smartdata.agiledataengine.model.input;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.List;
import java.util.Map;

/**
 * Input of a solution step run (query or export).
 */
public class SolutionStepInput {

    private String tenantId; // 所属租戶
    /**
     * These maps have String values, unlike the Object-valued eocMaps of the export and execution
     * inputs.
     */
    private List<Map<String, String>> eocMaps; // EOC 多筆資料集
    private Map<String, Object> sysParam; // 系統參數
    private JSONArray solutionStep; // 解決方案步驟
    private JSONObject extension; // permissions/productLineInfo/datasets...

    /**
     * Stores the arguments as given, in field order; it checks none of them.
     */
    public SolutionStepInput(String tenantId, List<Map<String, String>> eocMaps, Map<String, Object> sysParam, JSONArray solutionStep, JSONObject extension) {
        this.tenantId = tenantId;
        this.eocMaps = eocMaps;
        this.sysParam = sysParam;
        this.solutionStep = solutionStep;
        this.extension = extension;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public List<Map<String, String>> getEocMaps() {
        return eocMaps;
    }

    public void setEocMaps(List<Map<String, String>> eocMaps) {
        this.eocMaps = eocMaps;
    }

    public Map<String, Object> getSysParam() {
        return sysParam;
    }

    public void setSysParam(Map<String, Object> sysParam) {
        this.sysParam = sysParam;
    }

    public JSONArray getSolutionStep() {
        return solutionStep;
    }

    public void setSolutionStep(JSONArray solutionStep) {
        this.solutionStep = solutionStep;
    }

    public JSONObject getExtension() {
        return extension;
    }

    public void setExtension(JSONObject extension) {
        this.extension = extension;
    }

}
