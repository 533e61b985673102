package com.drarenor.smartdata.agiledataengine.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReplaceUtils {

    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}]+)}");

    private ReplaceUtils() {
    }

    /**
     * Fills each ${name} of a JSON template with the variable of that name: a string as its
     * escaped text without quotes (the template quotes it), any other value as JSON, e.g. ${fields}
     * with [] gives []. A placeholder without variable is left as written.
     */
    public static String replace(JSONObject variables, String template) {
        Matcher matcher = PLACEHOLDER.matcher(template);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String name = matcher.group(1).trim();
            String value = matcher.group();
            if (variables.containsKey(name)) {
                Object variable = variables.get(name);
                value = JSON.toJSONString(variable);
                if (variable instanceof String) {
                    value = value.substring(1, value.length() - 1);
                }
            }
            matcher.appendReplacement(result, Matcher.quoteReplacement(value));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
