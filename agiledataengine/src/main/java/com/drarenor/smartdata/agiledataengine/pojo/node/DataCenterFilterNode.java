/*
 * Models a filter condition as a tree. A node's fields hold a left value, an integer operator
 * code, a right value with its type, a key, and an optional field function with its parameters. A
 * node with children also carries a logical value for joining them. Children start as an empty
 * list, so walking a fresh node needs no null check.
 */
package com.drarenor.smartdata.agiledataengine.pojo.node;

import java.util.ArrayList;
import java.util.List;

public class DataCenterFilterNode {
    private String leftValue;
    /**
     * Stored as a numeric code rather than a name, and it reads as 0 when never set.
     */
    private int operator;
    private String rightValue;
    private String key;
    private String rightType;
    /**
     * Defaults to false, and it is kept apart from fieldFunctionType and functionParams, which
     * stay null until set.
     */
    private boolean fieldFunctionFlag;

    public boolean getFieldFunctionFlag() {
        return fieldFunctionFlag;
    }

    public void setFieldFunctionFlag(boolean fieldFunctionFlag) {
        this.fieldFunctionFlag = fieldFunctionFlag;
    }

    public String getFieldFunctionType() {
        return fieldFunctionType;
    }

    public void setFieldFunctionType(String fieldFunctionType) {
        this.fieldFunctionType = fieldFunctionType;
    }

    public String getFunctionParams() {
        return functionParams;
    }

    public void setFunctionParams(String functionParams) {
        this.functionParams = functionParams;
    }

    private String fieldFunctionType;
    private String functionParams;
    private String logical;
    private List<DataCenterFilterNode> children = new ArrayList<>();

    public String getLeftValue() {
        return leftValue;
    }

    public void setLeftValue(String leftValue) {
        this.leftValue = leftValue;
    }

    public int getOperator() {
        return operator;
    }

    public void setOperator(int operator) {
        this.operator = operator;
    }

    public String getRightValue() {
        return rightValue;
    }

    public void setRightValue(String rightValue) {
        this.rightValue = rightValue;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getRightType() {
        return rightType;
    }

    public void setRightType(String rightType) {
        this.rightType = rightType;
    }

    public String getLogical() {
        return logical;
    }

    public void setLogical(String logical) {
        this.logical = logical;
    }

    public List<DataCenterFilterNode> getChildren() {
        return children;
    }

    /**
     * Replaces the list reference itself, so passing null undoes the empty-list default.
     */
    public void setChildren(List<DataCenterFilterNode> children) {
        this.children = children;
    }
}
