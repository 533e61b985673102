/*
 * Right side of a condition, built by one of two constructors: the filter form sets rightValue and
 * filterRightType, and the having form sets rightValue, function and the int havingRightType.
 * Fields the chosen constructor does not set stay null, or 0 for havingRightType.
 */
package com.drarenor.smartdata.agiledataengine.dto.schema;

/**
 * 右侧字段对象
 */
public class RightDto {
    /**
     * 右侧字段的值
     */
    private String rightValue;
    /**
     * 右侧字段对应的函数
     */
    private String function;
    /**
     * having条件右侧的类型
     */
    private int havingRightType;

    /**
     * 过滤条件右侧值的类型
     */
    private String filterRightType;

    /**
     * Filter form; function stays null and havingRightType stays 0.
     */
    public RightDto(String rightValue ,String filterRightType) {
        this.rightValue = rightValue;
        this.filterRightType = filterRightType;
    }

    /**
     * Having form; filterRightType stays null.
     */
    public RightDto(String rightValue, String function, int havingRightType) {
        this.rightValue = rightValue;
        this.function = function;
        this.havingRightType = havingRightType;
    }

    public String getRightValue() {
        return rightValue;
    }

    public void setRightValue(String rightValue) {
        this.rightValue = rightValue;
    }

    public String getFunction() {
        return function;
    }

    public void setFunction(String function) {
        this.function = function;
    }

    public int getHavingRightType() {
        return havingRightType;
    }

    public void setHavingRightType(int havingRightType) {
        this.havingRightType = havingRightType;
    }

    public String getFilterRightType() {
        return filterRightType;
    }

    public void setFilterRightType(String filterRightType) {
        this.filterRightType = filterRightType;
    }
}
