/*
 * Maps each month-boundary parameter method to the method name string it carries, read through
 * getMethod.
 */
package com.drarenor.smartdata.agiledataengine.model;

public enum PullingParamMethodEnum {


    MONTH_FIRST_DAY("firstDateOfMonth"),

    MONTH_LAST_DAY("lastDateOfMonth");

    private String method;

    PullingParamMethodEnum(String method){
        this.method = method;
    }


    public String getMethod() {
        return method;
    }
}
