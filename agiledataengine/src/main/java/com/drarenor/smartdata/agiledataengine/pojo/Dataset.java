/*
 * Describes one dataset referenced by a query: its id, the model id and model code it uses, a
 * query mode, the fastjson object of mapped fields and an optional cube id. Both constructors
 * replace a null query mode with 0, but the setter does not, and all other fields are plain
 * get/set properties.
 */
package com.drarenor.smartdata.agiledataengine.pojo;

import com.alibaba.fastjson.JSONObject;

public class Dataset {
    /**
     * DataModel中query的id(cubeCode/modelCode)，是唯一keys中的一项
     */
    private String datasetId;

    /**
     * 數據集使用的數據建模編碼，datasetId为cube的时候才会有modelId，否则null
     */
    private String modelId;

    /**
     * 數據集使用的數據模型編碼, 是唯一key中的一项
     */
    private String modelCode;

    /**
     * 查詢模式，未傳入時為0
     */
    private Integer queryMode;

    /**
     * agile-data-engine 參數dataset映射的格式
     */
    private JSONObject mappingFields;

    /**
     * agile-data-engine 如果dataset类型为cube，该cube对接的modelId为modelId
     */
    private String cubeId;

    public Dataset(String datasetId, String modelId, String modelCode, Integer queryMode, JSONObject mappingFields, String cubeId) {
        this.datasetId = datasetId;
        this.modelId = modelId;
        this.modelCode = modelCode;
        // A null queryMode becomes 0, so a newly constructed Dataset never returns null from
        // getQueryMode; for example, passing null yields 0 and passing 2 keeps 2.
        this.queryMode = queryMode == null ? 0 : queryMode;
        this.mappingFields = mappingFields;
        this.cubeId = cubeId;
    }

    /**
     * Same as the six-argument constructor, except that cubeId is not assigned and stays null.
     */
    public Dataset(String datasetId, String modelId, String modelCode, Integer queryMode, JSONObject mappingFields) {
        this.datasetId = datasetId;
        this.modelId = modelId;
        this.modelCode = modelCode;
        this.queryMode = queryMode == null ? 0 : queryMode;
        this.mappingFields = mappingFields;
    }

    public String getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(String datasetId) {
        this.datasetId = datasetId;
    }

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public String getModelCode() {
        return modelCode;
    }

    public void setModelCode(String modelCode) {
        this.modelCode = modelCode;
    }

    public Integer getQueryMode() {
        return queryMode;
    }

    /**
     * Stores the value unchanged, so passing null here makes getQueryMode return null despite the
     * constructor default.
     */
    public void setQueryMode(Integer queryMode) {
        this.queryMode = queryMode;
    }

    public JSONObject getMappingFields() {
        return mappingFields;
    }

    public void setMappingFields(JSONObject mappingFields) {
        this.mappingFields = mappingFields;
    }

    public String getCubeId() {
        return cubeId;
    }

    public void setCubeId(String cubeId) {
        this.cubeId = cubeId;
    }
}
