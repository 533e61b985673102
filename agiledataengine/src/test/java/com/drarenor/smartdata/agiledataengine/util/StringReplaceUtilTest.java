/*
 * Pins the placeholder rendering of StringReplaceUtil.replaceString. A value that itself holds a
 * placeholder is expanded again, a self-referencing value is left unresolved, and an unknown key
 * renders as an empty string.
 */
package com.drarenor.smartdata.agiledataengine.util;

import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

class StringReplaceUtilTest {

    @Test
    void rendersNestedPlaceholdersUpToFourPasses() {
        Map<String, Object> model = new HashMap<>();
        model.put("metric", "${name}");
        model.put("name", "销售额");
        assertEquals("查询销售额", StringReplaceUtil.replaceString("查询${metric}", model));

        model.put("loop", "${loop}");
        assertEquals("${loop}", StringReplaceUtil.replaceString("${loop}", model));
        assertEquals("", StringReplaceUtil.replaceString("${missing}", model));
    }
}
