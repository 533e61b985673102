package com.drarenor.smartdata.agiledataengine.pojo.vo;

/**
 * Outcome of a service call: whether it succeeded and the data it produced, typed Object.
 */
public class ServiceResult {

    private boolean success;

    private Object data;

    public ServiceResult() {
    }

    public ServiceResult(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
