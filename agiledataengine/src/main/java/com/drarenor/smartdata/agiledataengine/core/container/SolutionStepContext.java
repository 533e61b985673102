/*
 * Mutable per-request holder for the export path. Callers fill the plain fields through setters,
 * and each stays null, or false for the flags, until set. The two dataset maps are created with
 * the instance and never replaced. Their getters return those same maps, so entries added by one
 * step are seen by every later step holding the same context.
 */
package com.drarenor.smartdata.agiledataengine.core.container;

import com.alibaba.fastjson.JSONArray;
import com.drarenor.smartdata.agiledataengine.pojo.Dataset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Request context of the export path (solution step analysers and scrapers), the counterpart of
 * refactor.context.ExecuteContext.
 */
public class SolutionStepContext {

    /**
     * Tenant and token are stored as given; nothing here checks them.
     */
    private String tenantId;
    private String token;
    /**
     * The eocMaps list and the single eocMap are independent fields; setting one leaves the other
     * unchanged.
     */
    private List<Map<String, Object>> eocMaps;
    private Map<String, String> eocMap;
    private Map<String, Object> param;
    /**
     * Defaults to false, so a context on which setDownload is never called behaves as a
     * non-download request.
     */
    private boolean download = false;
    private boolean needData = false; // true: 分析时即取指标数据; false: 只收集导出条件
    private Map<String, Object> permissions;
    private List<String> roles;
    private JSONArray productLineInfo;

    /**
     * Final reference created once per context; only its contents change as datasets are
     * registered.
     */
    private final Map<String, Dataset> DATASET_MAPPING = new HashMap<>();

    /**
     * Filled in parallel with the dataset mapping, but nothing here keeps the two key sets in
     * step.
     */
    private final Map<String, JSONArray> DATASET_DICTIONARY_MAPPING = new HashMap<>();

    /**
     * Returns the live map of the request's datasets by datasetId.
     */
    public Map<String, Dataset> getDATASET_MAPPING() {
        return DATASET_MAPPING;
    }

    /**
     * Returns the live map of each dataset's dictionary by datasetId.
     */
    public Map<String, JSONArray> getDatasetDictionaryMapping() {
        return DATASET_DICTIONARY_MAPPING;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public List<Map<String, Object>> getEocMaps() {
        return eocMaps;
    }

    public void setEocMaps(List<Map<String, Object>> eocMaps) {
        this.eocMaps = eocMaps;
    }

    public Map<String, String> getEocMap() {
        return eocMap;
    }

    public void setEocMap(Map<String, String> eocMap) {
        this.eocMap = eocMap;
    }

    public Map<String, Object> getParam() {
        return param;
    }

    public void setParam(Map<String, Object> param) {
        this.param = param;
    }

    public boolean isDownload() {
        return download;
    }

    public void setDownload(boolean download) {
        this.download = download;
    }

    public boolean isNeedData() {
        return needData;
    }

    public void setNeedData(boolean needData) {
        this.needData = needData;
    }

    public Map<String, Object> getPermissions() {
        return permissions;
    }

    public void setPermissions(Map<String, Object> permissions) {
        this.permissions = permissions;
    }

    public List<String> getRoles() {
        return roles;
    }

    public void setRoles(List<String> roles) {
        this.roles = roles;
    }

    public JSONArray getProductLineInfo() {
        return productLineInfo;
    }

    public void setProductLineInfo(JSONArray productLineInfo) {
        this.productLineInfo = productLineInfo;
    }

}
