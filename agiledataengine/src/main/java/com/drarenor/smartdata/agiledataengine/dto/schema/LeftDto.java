/*
 * Left side of a condition: a field name, its type, an optional function and that function's
 * parameters. There is no no-argument constructor; the two-argument form leaves function and
 * functionParams null, the three-argument form leaves functionParams null, and the four-argument
 * form sets all four.
 */
package com.drarenor.smartdata.agiledataengine.dto.schema;

/**
 * 左侧字段对象
 */
public class LeftDto {
    /**
     * 左侧字段名称
     */
    private String leftField;
    /**
     * 左侧字段类型
     */
    private String leftType;
    /**
     * 左侧字段对应的函数
     */
    private String function;

    /**
     * 函数的参数
     */
    private String functionParams;

    /**
     * All of the function's parameters are held as one string; nothing here splits or checks it.
     */
    public String getFunctionParams() {
        return functionParams;
    }

    public void setFunctionParams(String functionParams) {
        this.functionParams = functionParams;
    }

    /**
     * Use when a function applies but takes no parameters; functionParams stays null.
     */
    public LeftDto(String leftField, String leftType, String function) {
        this.leftField = leftField;
        this.leftType = leftType;
        this.function = function;
    }

    public LeftDto(String leftField, String leftType, String function, String functionParams) {
        this.leftField = leftField;
        this.leftType = leftType;
        this.function = function;
        this.functionParams = functionParams;
    }

    public String getFunction() {
        return function;
    }

    public void setFunction(String function) {
        this.function = function;
    }

    /**
     * Bare field without a function; both function and functionParams stay null.
     */
    public LeftDto(String leftField, String leftType) {
        this.leftField = leftField;
        this.leftType = leftType;
    }

    public String getLeftField() {
        return leftField;
    }

    public void setLeftField(String leftField) {
        this.leftField = leftField;
    }

    public String getLeftType() {
        return leftType;
    }

    public void setLeftType(String leftType) {
        this.leftType = leftType;
    }
}
