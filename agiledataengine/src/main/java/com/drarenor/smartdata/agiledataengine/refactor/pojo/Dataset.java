/*
 * Plain mutable holder with no validation or defaults. Every field is null until set, and which
 * fields get filled depends on the source type, so readers must allow for nulls in step and in the
 * model fields.
 */
package com.drarenor.smartdata.agiledataengine.refactor.pojo;

/**
 * The data source of a step, parsed from its datasetObject. For dataset types the model
 * information is copied from the request's dataset mapping (pojo.Dataset).
 */
public class Dataset {

    private String alias; // 数据源别名
    private String datasetType; // metric/metricDataset/dataset/step/subQuery
    private String datasetId; // 指标或数据集ID，step类型时为来源步骤
    private String step; // 来源步骤别名
    private String modelId;
    private String modelCode;
    /**
     * An Integer rather than an int, so an unset query mode reads as null; unboxing it into an int
     * without a check throws NullPointerException.
     */
    private Integer queryMode;
    /**
     * Nothing in this class ties cubeId to modelId or modelCode; each is set independently.
     */
    private String cubeId;

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getDatasetType() {
        return datasetType;
    }

    public void setDatasetType(String datasetType) {
        this.datasetType = datasetType;
    }

    public String getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(String datasetId) {
        this.datasetId = datasetId;
    }

    public String getStep() {
        return step;
    }

    public void setStep(String step) {
        this.step = step;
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

    public void setQueryMode(Integer queryMode) {
        this.queryMode = queryMode;
    }

    public String getCubeId() {
        return cubeId;
    }

    public void setCubeId(String cubeId) {
        this.cubeId = cubeId;
    }

}
