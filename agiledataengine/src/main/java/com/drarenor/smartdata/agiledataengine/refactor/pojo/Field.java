/*
 * A field reference resolved for a step, with BaseObject's content, contentType, dataType and
 * source plus an alias, a title and a measure flag. It is a mutable bean without equals or
 * hashCode, so two Field objects with equal values are still distinct. Lookups therefore go by
 * content as the map key, not by the object.
 */
package com.drarenor.smartdata.agiledataengine.refactor.pojo;

/**
 * A plain field referenced by a step, keyed by its content in the step's field map.
 */
public class Field {

    private String content; // 字段编码
    private String contentType;
    private String dataType;
    private String source; // 来源别名
    private String alias;
    private String title;
    /**
     * A primitive boolean, so a Field that was never flagged counts as not a measure.
     */
    private boolean measure; // 是否度量

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isMeasure() {
        return measure;
    }

    public void setMeasure(boolean measure) {
        this.measure = measure;
    }

}
