package com.drarenor.smartdata.agiledataengine.core.dict;

/**
 * 排程操作类型(callType)与平台排程接口方法名的对应，方法名与建立时的 "addSchedules" 同一命名
 */
public enum TypeDict {

    PAUSE(3, "pauseSchedules"),

    DELETE(4, "deleteSchedules"),

    START(5, "startSchedules");

    private final int type;

    private final String methodName;

    TypeDict(int type, String methodName) {
        this.type = type;
        this.methodName = methodName;
    }

    /**
     * The API method for a call type, e.g. 3 gives "pauseSchedules"; an unknown type gives null.
     */
    public static String getMethodName(int type) {
        for (TypeDict dict : values()) {
            if (dict.type == type) {
                return dict.methodName;
            }
        }
        return null;
    }
}
