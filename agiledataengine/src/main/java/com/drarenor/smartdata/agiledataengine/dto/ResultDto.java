package com.drarenor.smartdata.agiledataengine.dto;

/**
 * @Description 接口统一返回：code 200 为成功，500 为失败，message 为提示信息，data 为返回数据
 */
public class ResultDto<T> {
    public static final int SUCCESS_CODE = 200;
    public static final int ERROR_CODE = 500;

    private int code;
    private String message;
    private T data;

    public ResultDto() {

    }

    public ResultDto(int code, String message, T data) {
        this.code = code;
        this.message = message;
        this.data = data;
    }

    /**
     * A success without data; chain setData to attach it.
     */
    public static <T> ResultDto<T> buildOK() {
        return new ResultDto<>(SUCCESS_CODE, "success", null);
    }

    /**
     * A failure carrying the message and no data.
     */
    public static <T> ResultDto<T> buildError(String message) {
        return new ResultDto<>(ERROR_CODE, message, null);
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getData() {
        return data;
    }

    /**
     * Sets the data and returns this result typed by it, so buildOK().setData(x) yields a
     * ResultDto of x's type.
     */
    @SuppressWarnings("unchecked")
    public <E> ResultDto<E> setData(E data) {
        ResultDto<E> result = (ResultDto<E>) this;
        result.data = data;
        return result;
    }
}
