/*
 * Renders text that contains ${...} placeholders through FreeMarker against a data model, using
 * one shared static configuration. The public entry starts a pass counter at zero. The private
 * overload renders, increments the counter and recurses on its own output. This way a value that
 * itself contains a placeholder is expanded on the next pass.
 */
package com.drarenor.smartdata.agiledataengine.util;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StringReplaceUtil {

    private static Configuration cfg = new Configuration(Configuration.VERSION_2_3_32);

    private static final Logger LOGGER = LoggerFactory.getLogger(StringReplaceUtil.class);

    private static Pattern pattern;

    static {
        pattern = Pattern.compile("\\$\\{(.*?)\\}");
    }

    public static String replaceString(String orginStr, Map<String, Object> dataModel) {
        return replaceString(orginStr, dataModel, new AtomicInteger(0));
    }

    // the counter is shared across recursive calls to cap the number of rendering passes
    private static String replaceString(String orginStr, Map<String, Object> dataModel, AtomicInteger atomicInteger) {
        try {
            if(pattern.matcher(orginStr).find() && atomicInteger.intValue() <= 3){
                StringWriter writer = new StringWriter();
                Template template = new Template("templateName", new StringReader(orginStr), cfg);
                template.process(dataModel, writer);
                atomicInteger.addAndGet(1);
                return replaceString(writer.toString(),dataModel,atomicInteger);
            }else {
                return orginStr;
            }
        } catch (IOException | TemplateException e ) {
            // Any template parse or processing failure yields an empty string, not the partly
            // rendered text.
            LOGGER.error("StringReplaceUtil.replaceString error", e);
            return "";
        }
    }
}
