/*
 * Root of a filter tree. Logic joins the top-level children, and each child may nest further
 * children; Having has the same shape for conditions after grouping.
 */
package com.drarenor.smartdata.agiledataengine.pojo.solutionstep;

import java.util.List;

//过滤
public class Filter {

    private String logic; // and/or
    private List<FilterHavingChildren> children;

    public String getLogic() {
        return logic;
    }

    public void setLogic(String logic) {
        this.logic = logic;
    }

    public List<FilterHavingChildren> getChildren() {
        return children;
    }

    public void setChildren(List<FilterHavingChildren> children) {
        this.children = children;
    }

}
