/*
 * Maps a method string to one of three business types, ignoring case, so "Rate", "rate" and "RATE"
 * all give RATE.
 */
package com.drarenor.smartdata.agiledataengine.model;

public enum BusinessTypeEnum {

    AMOUNT("amount"),
    RATE("Rate"),
    QUANTITY("Quantity"),
    ;

    private String method;

    BusinessTypeEnum(String method) {
        this.method = method;
    }


    public String getMethod() {
        return method;
    }

    /**
     * Unmatched input returns AMOUNT rather than throwing, as does null, since equalsIgnoreCase
     * returns false for a null argument.
     */
    public static BusinessTypeEnum of(String method) {
        for (BusinessTypeEnum sModel : values()) {
            if (sModel.method.equalsIgnoreCase(method)) {
                return sModel;
            }
        }
        return BusinessTypeEnum.AMOUNT;
    }




}
