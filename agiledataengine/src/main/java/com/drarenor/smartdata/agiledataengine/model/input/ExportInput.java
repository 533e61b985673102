/*
 * Holds what a metric export needs: the tenant and user, the data source, the metrics with their
 * conditions, the EOC records, a permissions JSON object and whether to export by dataset. It
 * declares no constructor, so instances come from the implicit no-arg one and are filled through
 * the setters.
 */
package com.drarenor.smartdata.agiledataengine.model.input;

import com.drarenor.smartdata.agiledataengine.pojo.trans.Metric;
import com.alibaba.fastjson.JSONObject;
import java.util.List;
import java.util.Map;

/**
 * Input of a metric export: the metrics with their conditions and the caller's identity.
 */
public class ExportInput {

    private String tenantId; // 所属租戶
    private String userId;
    private String datasource; // 數據源
    private List<Metric> metrics; // 要導出的指標及其條件
    private List<Map<String, Object>> eocMaps; // EOC 多筆資料集
    private JSONObject permissions; // 權限
    /**
     * Because this is a primitive, an unset flag reads false, meaning the export is not done per
     * dataset; the getter is named isDataset, the bean form for a boolean.
     */
    private boolean dataset; // 是否按數據集導出

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getDatasource() {
        return datasource;
    }

    public void setDatasource(String datasource) {
        this.datasource = datasource;
    }

    public List<Metric> getMetrics() {
        return metrics;
    }

    public void setMetrics(List<Metric> metrics) {
        this.metrics = metrics;
    }

    public List<Map<String, Object>> getEocMaps() {
        return eocMaps;
    }

    public void setEocMaps(List<Map<String, Object>> eocMaps) {
        this.eocMaps = eocMaps;
    }

    public JSONObject getPermissions() {
        return permissions;
    }

    public void setPermissions(JSONObject permissions) {
        this.permissions = permissions;
    }

    public boolean isDataset() {
        return dataset;
    }

    public void setDataset(boolean dataset) {
        this.dataset = dataset;
    }

}
