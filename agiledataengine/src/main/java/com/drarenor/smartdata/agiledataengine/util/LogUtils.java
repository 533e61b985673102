package com.drarenor.smartdata.agiledataengine.util;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.app.service.DWServiceContext;

import org.apache.logging.log4j.ThreadContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Agile log: one JSON line per engine step (module, action, code or level, trace and message ids,
 * input, result, guidance), written through slf4j so that operators can follow a request.
 */
public final class LogUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(LogUtils.class);

    /** 模块：敏捷数据引擎 */
    public static final String MODULE_ADE = "ADE";
    /** 执行成功 */
    public static final String SUCCESS = "success";
    /** 执行失败 */
    public static final String ERROR = "error";
    /** 警告 */
    public static final String WARING = "warning";

    private static final String PTX_ID = "PtxId";

    private LogUtils() {
    }

    /**
     * Engine step log. code is SUCCESS, ERROR or an error code such as "U.ADE.501.0113"; anything
     * but SUCCESS is logged at error level.
     */
    public static void buildAgileDataEngineLog(String action, String code, String param, String result, String suggestion) {
        JSONObject line = build(MODULE_ADE, "engine", action, code, param, result, suggestion);
        if (SUCCESS.equals(code)) {
            LOGGER.info(line.toJSONString());
        } else {
            LOGGER.error(line.toJSONString());
        }
    }

    /**
     * Recast (secondary calculation) log; the code names the recast call, so success and failure
     * are told apart by the result text and both go out at info level.
     */
    public static void buildAgileDataEngineRecastLog(String action, String code, String param, String result, String suggestion) {
        LOGGER.info(build(MODULE_ADE, "recast", action, code, param, result, suggestion).toJSONString());
    }

    /**
     * Step log of a module at a level: SUCCESS goes out as info, WARING as warn, anything else as
     * error.
     */
    public static void buildAgileLog(String module, String action, String level, String param, String result, String suggestion) {
        String line = build(module, "step", action, level, param, result, suggestion).toJSONString();
        if (SUCCESS.equals(level)) {
            LOGGER.info(line);
        } else if (WARING.equals(level)) {
            LOGGER.warn(line);
        } else {
            LOGGER.error(line);
        }
    }

    /**
     * Wraps a message in square brackets: "timeout" gives "[timeout]", null gives "[]".
     */
    public static String appendBracket(String message) {
        return "[" + (message == null ? "" : message) + "]";
    }

    private static JSONObject build(String module, String type, String action, String code, String param, String result, String suggestion) {
        JSONObject line = new JSONObject(true);
        line.put("module", module);
        line.put("type", type);
        line.put("action", action);
        line.put("code", code);
        line.put("ptxId", ThreadContext.get(PTX_ID));
        line.put("messageId", DWServiceContext.getContext().getRequestHeader().get("messageId"));
        line.put("tenantId", DWServiceContext.getContext().getProfile().get("tenantId"));
        line.put("param", param);
        line.put("result", result);
        line.put("suggestion", suggestion);
        return line;
    }
}
