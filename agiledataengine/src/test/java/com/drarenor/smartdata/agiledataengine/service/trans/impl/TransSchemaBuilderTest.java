/*
 * Builds MicroTrans rules from lists of recast maps, serializes them and runs them on the trans
 * engine over five fixed order rows. The assertions show the run order does not follow list order.
 * Filter runs before measure, having after measure, and sort, limit and seqNo in that sequence,
 * whatever order they are listed in. Distinct, calculate and choose also run in that sequence.
 * Another case shows that with no recasts the built rule still flattens nested row arrays and
 * strips key prefixes. Numbers are compared by value so the engine's numeric types do not matter.
 */
package com.drarenor.smartdata.agiledataengine.service.trans.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.drarenor.athena.executionengine.trans.TransDataManger;
import com.drarenor.athena.executionengine.trans.TransEngine;
import com.drarenor.smartdata.agiledataengine.dto.trans.element.MicroTrans;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Recast rules built by TransSchemaBuilder, run by the trans engine the way TransSrp runs them.
 */
class TransSchemaBuilderTest {

    /**
     * Regions and amounts: N has 10 and 30, S has 5 and 40, E has 8; qty gives prices of 5, 10, 5,
     * 10 and 8.
     */
    private static final String ORDERS = "{\"data\":["
            + "{\"region\":\"N\",\"name\":\"a\",\"amount\":10,\"qty\":2},"
            + "{\"region\":\"N\",\"name\":\"b\",\"amount\":30,\"qty\":3},"
            + "{\"region\":\"S\",\"name\":\"c\",\"amount\":5,\"qty\":1},"
            + "{\"region\":\"S\",\"name\":\"d\",\"amount\":40,\"qty\":4},"
            + "{\"region\":\"E\",\"name\":\"e\",\"amount\":8,\"qty\":1}]}";

    private final TransSchemaBuilder builder = new TransSchemaBuilder();

    @Test
    void filterThenMeasureFoldsEachRegionIntoItsStatistics() {
        // Filter is listed last but applies first: amount >= 10 keeps N's 10 and 30, only S's 40,
        // and drops E's 8, so E has no group left.
        JSONArray rows = run("[{\"name\":\"measure\",\"condition\":{\"fields\":[\"region\"],\"statistics\":["
                + "{\"statisticalMethod\":\"sum\",\"statisticalFields\":[\"amount\"],\"newField\":\"total\"},"
                + "{\"statisticalMethod\":\"count\",\"statisticalFields\":[\"amount\"],\"newField\":\"cnt\"},"
                + "{\"statisticalMethod\":\"average\",\"statisticalFields\":[\"amount\"],\"newField\":\"avg\"},"
                + "{\"statisticalMethod\":\"max\",\"statisticalFields\":[\"amount\"],\"newField\":\"top\"},"
                + "{\"statisticalMethod\":\"min\",\"statisticalFields\":[\"amount\"],\"newField\":\"low\"}]}},"
                + "{\"name\":\"filter\",\"condition\":{\"items\":[{\"left\":\"amount\",\"op\":\"gte\",\"right\":\"10\",\"type\":\"constant\"}]}}]");

        assertEquals(2, rows.size());
        JSONObject north = rows.getJSONObject(0);
        // Output keys are the group fields and then each statistic's newField, in statistic order.
        assertEquals(Arrays.asList("region", "total", "cnt", "avg", "top", "low"), Arrays.asList(north.keySet().toArray()));
        assertEquals("N", north.get("region"));
        // N: sum 10+30 = 40, count 2, average 20, max 30, min 10.
        assertNumber("40", north.get("total"));
        assertNumber("2", north.get("cnt"));
        assertNumber("20", north.get("avg"));
        assertNumber("30", north.get("top"));
        assertNumber("10", north.get("low"));
        JSONObject south = rows.getJSONObject(1);
        assertEquals("S", south.get("region"));
        // S keeps only its 40 row, so total 40 and count 1.
        assertNumber("40", south.get("total"));
        assertNumber("1", south.get("cnt"));
    }

    @Test
    void havingKeepsTheGroupsItsNestedOrConditionAccepts() {
        // Having is listed first but filters the measured groups; totals are N 40, S 45, E 8.
        JSONArray rows = run("[{\"name\":\"having\",\"condition\":{\"logic\":\"or\",\"items\":["
                + "{\"left\":\"total\",\"op\":\"gt\",\"right\":\"44\"},"
                + "{\"items\":[{\"left\":\"region\",\"op\":\"eq\",\"right\":\"E\"}]}]}},"
                + "{\"name\":\"measure\",\"condition\":{\"fields\":[\"region\"],\"statistics\":["
                + "{\"statisticalMethod\":\"sum\",\"statisticalFields\":[\"amount\"],\"newField\":\"total\"}]}}]");

        // Logic "or" keeps S because 45 > 44, and keeps E through the nested group region = E; N
        // matches neither.
        assertEquals(2, rows.size());
        assertEquals("S", rows.getJSONObject(0).get("region"));
        assertNumber("45", rows.getJSONObject(0).get("total"));
        assertEquals("E", rows.getJSONObject(1).get("region"));
    }

    @Test
    void sortLimitAndSeqNoRecastsOrderPageAndNumberTheRows() {
        // Listed as seqNo, limit, sort, but run as sort by amount descending (d 40, b 30, a 10, e
        // 8, c 5), then limit 0..2, then numbering.
        JSONArray rows = run("[{\"name\":\"seqNo\",\"condition\":{\"statistics\":[{\"newField\":\"rank\"}]}},"
                + "{\"name\":\"limit\",\"condition\":{\"statistics\":[{\"startPos\":\"0\",\"endPos\":\"2\"}]}},"
                + "{\"name\":\"sort\",\"condition\":{\"statistics\":[{\"statisticalFields\":[\"amount\"],\"type\":\"desc\"}]}}]");

        // The inclusive range 0..2 keeps three rows, and seqNo numbers them from 1.
        assertEquals(3, rows.size());
        assertEquals(Arrays.asList("d", "b", "a"), Arrays.asList(rows.getJSONObject(0).get("name"),
                rows.getJSONObject(1).get("name"), rows.getJSONObject(2).get("name")));
        assertEquals(Arrays.asList(1, 2, 3), Arrays.asList(rows.getJSONObject(0).get("rank"),
                rows.getJSONObject(1).get("rank"), rows.getJSONObject(2).get("rank")));
    }

    @Test
    void distinctCalculateAndChooseKeepOneRowPerRegionWithItsComputedPrice() {
        // Distinct on region keeps each region's first row (a, c, e); calculate then derives price
        // and cents from them; choose keeps only the three listed fields.
        JSONArray rows = run("[{\"name\":\"choose\",\"type\":\"retain\",\"fields\":[\"region\",\"price\",\"cents\"]},"
                + "{\"name\":\"calculate\",\"rule\":["
                + "{\"calcType\":\"Divide\",\"fieldA\":\"amount\",\"fieldAType\":\"column\",\"fieldB\":\"qty\",\"fieldBType\":\"column\",\"newField\":\"price\",\"precision\":\"1\"},"
                + "{\"calcType\":\"Multiply\",\"fieldA\":\"price\",\"fieldAType\":\"column\",\"fieldB\":\"100\",\"fieldBType\":\"constant\",\"newField\":\"cents\"}]},"
                + "{\"name\":\"distinct\",\"fields\":[\"region\"]}]");

        assertEquals(3, rows.size());
        JSONObject north = rows.getJSONObject(0);
        assertEquals(Arrays.asList("region", "price", "cents"), Arrays.asList(north.keySet().toArray()));
        assertEquals("N", north.get("region"));
        // N's first row is a: 10 / 2 with precision 1 gives BigDecimal 5.0; the second rule reads
        // that price, so cents is 5.0 * 100 = 500.
        assertEquals(new BigDecimal("5.0"), north.get("price"));
        assertNumber("500", north.get("cents"));
        // E's row e gives 8 / 1 = 8.
        assertNumber("8", rows.getJSONObject(2).get("price"));
    }

    @Test
    void withoutRecastsSpreadAndTruncateKeyFlattenNestedRows() {
        // A null recast list still builds a rule that spreads nested arrays and drops the part of
        // each key up to the dot.
        MicroTrans microTrans = builder.buildTransByRecast(null);
        Object data = JSON.parseObject("{\"data\":[{\"o.id\":1,\"o.lines\":[{\"l.sku\":\"a\",\"l.qty\":2},{\"l.sku\":\"b\",\"l.qty\":3}]},"
                + "{\"o.id\":2,\"o.lines\":[]}]}");

        // The rule is round-tripped through JSON text because the engine takes a JSONObject rule,
        // not a MicroTrans.
        JSONArray rows = (JSONArray) new TransEngine().runEngine(new TransDataManger(JSON.parseObject(JSON.toJSONString(microTrans)), data, "t1"));

        // Order 1 spreads into two rows, one per line; order 2 with an empty lines array still
        // yields one row, giving three in all.
        assertEquals(3, rows.size());
        assertEquals(JSON.parseObject("{\"id\":1,\"sku\":\"a\",\"qty\":2}"), rows.getJSONObject(0));
        assertEquals("b", rows.getJSONObject(1).get("sku"));
        assertEquals(2, rows.getJSONObject(2).get("id"));
    }

    /**
     * Parses the recast text into the list-of-maps form the builder takes, then runs the built
     * rule on a fresh parse of ORDERS, so no run sees another's changes.
     */
    private JSONArray run(String recastJson) {
        List<Map<String, Object>> recasts = JSON.parseObject(recastJson, new TypeReference<List<Map<String, Object>>>() {
        });
        MicroTrans microTrans = builder.buildTransByRecast(recasts);
        TransDataManger manager = new TransDataManger(JSON.parseObject(JSON.toJSONString(microTrans)), JSON.parseObject(ORDERS), "t1");
        return (JSONArray) new TransEngine().runEngine(manager);
    }

    private static void assertNumber(String expected, Object actual) {
        // Compares by BigDecimal value, so 40, 40.0 and any Integer, Long or BigDecimal result are
        // equal regardless of scale.
        assertEquals(0, new BigDecimal(expected).compareTo(new BigDecimal(String.valueOf(actual))), "expected " + expected + " but was " + actual);
    }
}
