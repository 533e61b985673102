package com.drarenor.smartdata.agiledataengine.pojo;

import java.util.LinkedHashMap;

/**
 * 日志中心的一条开发日志。No key is read by the engine; the entry is kept as the JSON object the
 * log centre answers, so callers get every key of it.
 */
public class LmcLog extends LinkedHashMap<String, Object> {
    private static final long serialVersionUID = -2215432069457120380L;
}
