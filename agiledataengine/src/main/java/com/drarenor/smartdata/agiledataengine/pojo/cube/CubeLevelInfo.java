/*
 * Describes one level of a cube with its field, display name and level name, date granularity,
 * original name and sort position, using plain getters and setters.
 */
package com.drarenor.smartdata.agiledataengine.pojo.cube;

/**
 * One level of a cube. Every field starts null; sort orders the levels, rolling up moves to
 * sort - 1 and drilling down to sort + 1.
 */
public class CubeLevelInfo {
    private String field;
    private String fieldName;
    private String name;
    private String dateGranularity;
    /**
     * Kept as an Integer, so an unset sort is null, and unboxing it for sort - 1 or sort + 1
     * throws NullPointerException; set it before moving between levels.
     */
    private Integer sort;
    private String originalName;

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDateGranularity() {
        return dateGranularity;
    }

    public void setDateGranularity(String dateGranularity) {
        this.dateGranularity = dateGranularity;
    }

    public Integer getSort() {
        return sort;
    }

    public void setSort(Integer sort) {
        this.sort = sort;
    }

    public String getOriginalName() {
        return originalName;
    }

    public void setOriginalName(String originalName) {
        this.originalName = originalName;
    }
}
