/*
 * Mutable bean that a caller fills before a fetch request. MetricDatasetScraper, for example,
 * builds the dynamic schema, sets productLineRows and productLineInfo, and sets dataset to true.
 * Only dynamicSchema has a default; every other reference field starts null, so readers must
 * handle missing permissions, items or dimensions.
 */
package com.drarenor.smartdata.agiledataengine.pojo.trans;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.List;

/**
 * 取数描述：随取数请求发给执行引擎，说明本次取数的动态查询条件与权限。
 */
public class DataDescription {

    /**
     * Starts as an empty object, so a fresh instance never returns null here; setDynamicSchema can
     * still replace it with null.
     */
    private JSONObject dynamicSchema = new JSONObject(); // groupBy/filter/having/computeList/sort
    /**
     * A raw JSON tree rather than typed objects, so its structure is not checked by this class.
     */
    private JSONObject permissions; // 行权限(filterType/filterField/filterValue树)
    private JSONArray datasetPermissions; // 数据集行权限
    private JSONArray productLineRows; // 产品线行权限
    private JSONArray productLineInfo; // 产品线字段鉴权
    private List<DataItem> dataItems; // 动态过滤字段
    private List<String> dimensions; // 请求的维度字段
    /**
     * Primitive flag that stays false unless set; MetricDatasetScraper sets it to true for dataset
     * steps.
     */
    private boolean dataset; // 是否按数据集取数

    public JSONObject getDynamicSchema() {
        return dynamicSchema;
    }

    public void setDynamicSchema(JSONObject dynamicSchema) {
        this.dynamicSchema = dynamicSchema;
    }

    public JSONObject getPermissions() {
        return permissions;
    }

    public void setPermissions(JSONObject permissions) {
        this.permissions = permissions;
    }

    public JSONArray getDatasetPermissions() {
        return datasetPermissions;
    }

    public void setDatasetPermissions(JSONArray datasetPermissions) {
        this.datasetPermissions = datasetPermissions;
    }

    public JSONArray getProductLineRows() {
        return productLineRows;
    }

    public void setProductLineRows(JSONArray productLineRows) {
        this.productLineRows = productLineRows;
    }

    public JSONArray getProductLineInfo() {
        return productLineInfo;
    }

    public void setProductLineInfo(JSONArray productLineInfo) {
        this.productLineInfo = productLineInfo;
    }

    public List<DataItem> getDataItems() {
        return dataItems;
    }

    public void setDataItems(List<DataItem> dataItems) {
        this.dataItems = dataItems;
    }

    public List<String> getDimensions() {
        return dimensions;
    }

    public void setDimensions(List<String> dimensions) {
        this.dimensions = dimensions;
    }

    public boolean isDataset() {
        return dataset;
    }

    public void setDataset(boolean dataset) {
        this.dataset = dataset;
    }

}
