/*
 * Deep-copies an object by a fastjson JSON round trip that keeps null map values. The result is a
 * generic JSON structure.
 */
package com.drarenor.smartdata.agiledataengine.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

/**
 * 克隆工具類
 */
public class CloneUtil {

    /**
     * 傳入物件，複製物件
     */
    public static Object clone(Object obj) {
        return JSON.parse(JSON.toJSONString(obj, SerializerFeature.WriteMapNullValue));

    }

}
