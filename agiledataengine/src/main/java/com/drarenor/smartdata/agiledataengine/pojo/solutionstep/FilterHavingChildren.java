/*
 * One node of a filter or having condition tree. Its children field refers to this same type, so
 * conditions nest to any depth. A node can carry a comparison (left, operator, right) or a group
 * of children joined by logic, and nothing here forces either form.
 */
package com.drarenor.smartdata.agiledataengine.pojo.solutionstep;

import java.util.List;

//过滤条件节点
public class FilterHavingChildren {

    private String logic; // 子节点间的逻辑关系
    private BaseObject left; // 左值
    private String operator; // 运算符
    /**
     * A list rather than a single value, so one operator can be compared against several
     * right-hand values.
     */
    private List<FilterHavingChildrenRight> right; // 右值
    private List<FilterHavingChildren> children; // 子条件

    public String getLogic() {
        return logic;
    }

    public void setLogic(String logic) {
        this.logic = logic;
    }

    public BaseObject getLeft() {
        return left;
    }

    public void setLeft(BaseObject left) {
        this.left = left;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public List<FilterHavingChildrenRight> getRight() {
        return right;
    }

    public void setRight(List<FilterHavingChildrenRight> right) {
        this.right = right;
    }

    public List<FilterHavingChildren> getChildren() {
        return children;
    }

    public void setChildren(List<FilterHavingChildren> children) {
        this.children = children;
    }

}
