/*
 * Extends BaseObject with an alias and a display title; On uses two of these as the sides of a
 * join condition.
 */
package com.drarenor.smartdata.agiledataengine.pojo.solutionstep;

//字段对象
public class DataObject extends BaseObject {

    private String alias; // 别名
    private String title; // 显示名称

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

}
