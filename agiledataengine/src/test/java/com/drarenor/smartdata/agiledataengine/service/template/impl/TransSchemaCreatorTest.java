/*
 * Checks that the "limit" template from TransSchemaCreator works once filled. ReplaceUtils fills
 * it with a group-technique variable whose single statistic is limit(startPos 2, endPos 3). The
 * result is parsed as a rule and run by the trans engine over five rows. The positions act as a
 * zero-based inclusive range: indexes 2 and 3 give the rows with n = 3 and n = 4.
 */
package com.drarenor.smartdata.agiledataengine.service.template.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.executionengine.trans.TransDataManger;
import com.drarenor.athena.executionengine.trans.TransEngine;
import com.drarenor.smartdata.agiledataengine.util.ReplaceUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class TransSchemaCreatorTest {

    @Test
    void limitTemplateFilledAsLimitAfterProcessorDoesPagesTheRows() {
        JSONObject variable = new JSONObject();
        variable.put("technique", "group");
        variable.put("fields", new ArrayList<>());
        JSONObject statisticItem = new JSONObject();
        statisticItem.put("statisticalMethod", "limit");
        statisticItem.put("startPos", 2);
        statisticItem.put("endPos", 3);
        JSONArray statistic = new JSONArray();
        statistic.add(statisticItem);
        variable.put("statistics", statistic);

        // The template text is produced by technique name; ReplaceUtils then substitutes the
        // variable's fields into it before parsing.
        String template = new TransSchemaCreator().createTransSchemaByTechnique("limit");
        JSONObject rule = JSONObject.parseObject(ReplaceUtils.replace(variable, template));
        JSONArray rows = (JSONArray) new TransEngine().runEngine(new TransDataManger(rule,
                JSON.parseArray("[{\"n\":1},{\"n\":2},{\"n\":3},{\"n\":4},{\"n\":5}]"), "t1", null, "token"));

        // Rows 0 and 1 are skipped and indexes 2..3 kept, so two rows survive with their original
        // n values.
        assertEquals(Arrays.asList(3, 4), rows.stream().map(row -> ((JSONObject) row).get("n")).collect(Collectors.toList()));
    }
}
