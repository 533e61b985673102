/*
 * Reads values out of any Java object with JsonPath by first turning it into JSON text with
 * fastjson, and also serializes objects with a fixed set of fastjson features. Both parse helpers
 * turn on DEFAULT_PATH_LEAF_TO_NULL and log and return null on failure instead of throwing.
 */
package com.drarenor.smartdata.agiledataengine.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.Option;
import com.jayway.jsonpath.ReadContext;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * json工具类
 *
 */
public class JsonResolverUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(JsonResolverUtils.class);

    /**
     * The object is serialized again on every call. With the leaf-to-null option, "$.a.b" over
     * {"a":{}} gives null instead of an exception. Other failures, such as bad path syntax, are
     * logged and return null.
     */
    public static Object getJsonPathVal(Object obj, String path) {
        if (null == obj || StringUtils.isBlank(path)) {
            return null;
        }

        Configuration conf = Configuration.defaultConfiguration();
        try {
            Configuration readConf = conf.addOptions(Option.DEFAULT_PATH_LEAF_TO_NULL);
            ReadContext ctx = JsonPath.using(readConf).parse(JSON.toJSONString(obj));
            return ctx.read(path);
        } catch (Exception e) {
            LOGGER.error("解析json:{}中的路径{}异常:{}", obj, path, e);
            return null;
        }
    }

    /**
     * The path only takes part in the blank check and the error log. The returned context is
     * parsed once, so several paths can be read from it through the ReadContext overload without
     * serializing again.
     */
    public static ReadContext getReadContext(Object obj, String path) {
        if (null == obj || StringUtils.isBlank(path)) {
            return null;
        }

        Configuration conf = Configuration.defaultConfiguration();
        try {
            Configuration readConf = conf.addOptions(Option.DEFAULT_PATH_LEAF_TO_NULL);
            return JsonPath.using(readConf).parse(JSON.toJSONString(obj));
        } catch (Exception e) {
            LOGGER.error("解析json:{}中的路径{}异常:{}", obj, path, e);
            return null;
        }
    }

    /**
     * ctx must be non-null, and read errors are not caught here, unlike the Object overload.
     */
    public static Object getJsonPathVal(ReadContext ctx, String path) {
        return ctx.read(path);
    }

    /**
     * DisableCircularReferenceDetect writes repeated references out in full instead of as "$ref"
     * markers. QuoteFieldNames keeps every field name in double quotes.
     */
    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj, SerializerFeature.WRITE_MAP_NULL_FEATURES,
                SerializerFeature.QuoteFieldNames,
                SerializerFeature.DisableCircularReferenceDetect);
    }
}
