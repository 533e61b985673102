/*
 * Holds the four properties shared by field references in solution steps. DataObject and GroupBy
 * extend it, and FilterHavingChildren uses it directly as a condition's left value. All four are
 * plain strings with no checks, so contentType is not limited to the values its comment lists.
 */
package com.drarenor.smartdata.agiledataengine.pojo.solutionstep;

//字段对象的公共属性
public class BaseObject {

    private String dataType; // 数据类型
    private String source; // 来源(数据集或步骤别名)
    private String contentType; // 内容类型:field/calculate/const
    private String content; // 字段编码、计算字段名或常量值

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

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

}
