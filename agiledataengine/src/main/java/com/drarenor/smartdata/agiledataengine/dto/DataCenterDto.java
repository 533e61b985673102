/*
 * Mutable carrier for a data query request: model identifiers, a query mode, a fastjson query
 * schema and ordering columns, paging, a token, a router key, a tenant, prepared select and total
 * SQL strings, a download flag and a cube id. Only the implicit no-argument constructor exists, so
 * each field is filled through its setter, and no setter validates or copies its argument.
 */
package com.drarenor.smartdata.agiledataengine.dto;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class DataCenterDto {
    private String modelId;
    private String modelCode;
    /**
     * An Integer, so it stays null until set, unlike the int paging fields, which read 0.
     */
    private Integer queryMode;
    /**
     * The fastjson object given to the setter is the same one the getter returns, so edits made
     * through either side are shared.
     */
    private JSONObject querySchema;
    private JSONArray orderColumn;
    /**
     * pageNo and pageSize are primitive ints and read 0 when never set; nothing here checks that
     * they are positive or that they agree with each other.
     */
    private int pageNo;
    private int pageSize;
    private String token;
    private String routerKey;
    private String tenantId;

    /**
     * selectSql and totalSql are stored exactly as given; this class does not build or check them.
     */
    private String selectSql;
    private String totalSql;
    /**
     * A primitive boolean, so it reads false unless setDownload(true) is called.
     */
    private boolean download;
    private String cubeId;

    public Integer getQueryMode() {
        return queryMode;
    }

    public void setQueryMode(Integer queryMode) {
        this.queryMode = queryMode;
    }

    public boolean isDownload() {
        return download;
    }

    public void setDownload(boolean download) {
        this.download = download;
    }

    public String getSelectSql() {
        return selectSql;
    }

    public void setSelectSql(String selectSql) {
        this.selectSql = selectSql;
    }

    public String getTotalSql() {
        return totalSql;
    }

    public void setTotalSql(String totalSql) {
        this.totalSql = totalSql;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getModelCode() {
        return modelCode;
    }

    public void setModelCode(String modelCode) {
        this.modelCode = modelCode;
    }

    public String getRouterKey() {
        return routerKey;
    }

    public void setRouterKey(String routerKey) {
        this.routerKey = routerKey;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getPageNo() {
        return pageNo;
    }

    public void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public JSONObject getQuerySchema() {
        return querySchema;
    }

    public void setQuerySchema(JSONObject querySchema) {
        this.querySchema = querySchema;
    }

    public JSONArray getOrderColumn() {
        return orderColumn;
    }

    public void setOrderColumn(JSONArray orderColumn) {
        this.orderColumn = orderColumn;
    }

    public String getCubeId() {
        return cubeId;
    }

    public void setCubeId(String cubeId) {
        this.cubeId = cubeId;
    }

}
