/*
 * Lists result states, each an integer code plus a Chinese description. Codes repeat: 200 covers
 * three success states and 999 three failure states, so a code alone identifies only a group.
 */
package com.drarenor.smartdata.agiledataengine.constant;

public enum ResultStatusConstant {
    SUCCESS(200, "命令执行成功"),
    FAILD(999, "处理失败"),
    UN_EXECUTED(0, "action未执行"),
    EXECUTING(1, "action执行中"),
    EXECUTE_SUCCESS(200, "action执行成功"),
    EXECUTED_SUCCESS(200, "action已经执行成功，已有数据直接返回"),
    EXECUTED_FAILD(999, "action之前已经执行失败，直接返回"),
    EXECUTE_FAILD(999, "action执行失败"),
    EXECUTE_EXCEPTION(500, "action执行异常");
    private int code;
    private String desc;

    ResultStatusConstant(int code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public int getCode() {
        return code;
    }

    /**
     * Enum constants are singletons, so a change made here is seen by every later reader of this
     * constant.
     */
    public void setCode(int code) {
        this.code = code;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

}
