/*
 * Holds one error report as six strings (location, code, description, timestamp, message and
 * guidance), filled either all at once by the six-argument constructor or one by one through
 * setters; toString joins five of them into one Chinese-labelled line.
 */
package com.drarenor.smartdata.agiledataengine.dto;

/**
 * 错误信息对象
 */
public class ErrorLog {
    //错误信息位置
    private String errorLocation;
    //错误代码
    private String errorCode;
    //错误描述
    private String errorDescription;
    //发生错误的时间戳
    private String errorTimestamp;
    //错误信息详细内容
    private String errorMessage;
    //可能原因及排错指引
    private String possibleCausesAndGuidance;


    /**
     * The parameter order puts errorCode before errorLocation, the reverse of the field order, so
     * callers must pass the code first.
     */
    public ErrorLog(String errorCode, String errorLocation, String errorDescription, String errorTimestamp, String errorMessage, String possibleCausesAndGuidance) {
        this.errorCode = errorCode;
        this.errorLocation = errorLocation;
        this.errorDescription = errorDescription;
        this.errorTimestamp = errorTimestamp;
        this.errorMessage = errorMessage;
        this.possibleCausesAndGuidance = possibleCausesAndGuidance;
    }

    public ErrorLog() {
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorLocation() {
        return errorLocation;
    }

    public void setErrorLocation(String errorLocation) {
        this.errorLocation = errorLocation;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    public void setErrorDescription(String errorDescription) {
        this.errorDescription = errorDescription;
    }

    /**
     * The timestamp is a plain string; no format is enforced here.
     */
    public String getErrorTimestamp() {
        return errorTimestamp;
    }

    public void setErrorTimestamp(String errorTimestamp) {
        this.errorTimestamp = errorTimestamp;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getPossibleCausesAndGuidance() {
        return possibleCausesAndGuidance;
    }

    public void setPossibleCausesAndGuidance(String possibleCausesAndGuidance) {
        this.possibleCausesAndGuidance = possibleCausesAndGuidance;
    }

    @Override
    public String toString() {
        // errorCode is not part of this text; the order is location, description, time, message,
        // guidance, and any null field prints as the word null through string concatenation.
        return "问题位置："+this.errorLocation+", 问题描述："+this.errorDescription+", 发生时间："+this.errorTimestamp+
                ", 错误内容："+this.errorMessage+", 可能原因及排错指引："+this.possibleCausesAndGuidance;
    }
}
