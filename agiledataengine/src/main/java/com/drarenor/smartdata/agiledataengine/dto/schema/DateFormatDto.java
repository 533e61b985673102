/*
 * Pairs a field with its date format. The only constructor takes both, so every instance is
 * created with them. fieldType is filled in later through its setter.
 */
package com.drarenor.smartdata.agiledataengine.dto.schema;

/**
 * 日期格式化对象
 */
public class DateFormatDto {
    /**
     * 被格式化的字段
     */
    private String field;
    /**
     * 格式化方式
     */
    private String format;
    /**
     * 结果字段类型，构造时不设置
     */
    private String fieldType;

    /**
     * No no-argument constructor exists, so building this object needs both values, though either
     * may be null.
     */
    public DateFormatDto(String field, String format) {
        this.field = field;
        this.format = format;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }
}
