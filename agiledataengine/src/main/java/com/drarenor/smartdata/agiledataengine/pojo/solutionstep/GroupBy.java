/*
 * A grouping field: BaseObject's field reference plus an alias for the grouped column.
 */
package com.drarenor.smartdata.agiledataengine.pojo.solutionstep;

//分组
public class GroupBy extends BaseObject {

    private String alias; // 别名

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

}
