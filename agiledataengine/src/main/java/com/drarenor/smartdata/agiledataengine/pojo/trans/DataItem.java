/*
 * A name and data type pair; DataDescription holds a list of these as the dynamic filter fields of
 * a fetch.
 */
package com.drarenor.smartdata.agiledataengine.pojo.trans;

//取数描述中的字段
public class DataItem {

    private String name; // 字段名称
    private String type; // 数据类型

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

}
