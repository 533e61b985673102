/*
 * Records how one field is named in the original cube and in the cube output by the previous
 * execution step, along with an optional adjusted date granularity.
 */
package com.drarenor.smartdata.agiledataengine.pojo;

public class CubeFieldMapping {
    /**
     * 原始cube中的字段名称
     */
    private String originCubeField;

    /**
     * 之前执行节点输出的cube中的字段名称
     */
    private String lastStepCubeField;

    /**
     * 经过处理的日期颗粒度
     */
    private String adjustedDateGranularity;

    /**
     * Sets only the two field names; adjustedDateGranularity stays null until
     * setAdjustedDateGranularity is called.
     */
    public CubeFieldMapping(String originCubeField, String lastStepCubeField) {
        this.originCubeField = originCubeField;
        this.lastStepCubeField = lastStepCubeField;
    }

    public String getOriginCubeField() {
        return originCubeField;
    }

    public void setOriginCubeField(String originCubeField) {
        this.originCubeField = originCubeField;
    }

    public String getLastStepCubeField() {
        return lastStepCubeField;
    }

    public void setLastStepCubeField(String lastStepCubeField) {
        this.lastStepCubeField = lastStepCubeField;
    }

    public String getAdjustedDateGranularity() {
        return adjustedDateGranularity;
    }

    /**
     * Stores the value as given; nothing here checks it against a set of allowed granularities.
     */
    public void setAdjustedDateGranularity(String adjustedDateGranularity) {
        this.adjustedDateGranularity = adjustedDateGranularity;
    }
}
