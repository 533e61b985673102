package com.drarenor.smartdata.agiledataengine.pojo;

import java.util.LinkedHashMap;

/**
 * 系统参数。No key is read by the engine; the parameters are kept as the JSON object they came
 * in as, so a snapshot carries them on unchanged.
 */
public class SysParams extends LinkedHashMap<String, Object> {
    private static final long serialVersionUID = 6790357726516473921L;
}
