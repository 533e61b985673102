/*
 * Checks TranCovertUtils against the execution engine. buildTransByRecast turns a list of recasts
 * into a MicroTrans, which is sent through JSON into plain parsed form and run by TransEngine over
 * sample rows, so the converted plan is judged by its output rows. A third test covers
 * buildPullingData, which wraps pulled rows in a map under data and adds a start and end time when
 * a row supplies them.
 */
package com.drarenor.smartdata.agiledataengine.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.TypeReference;
import com.drarenor.athena.executionengine.trans.TransDataManger;
import com.drarenor.athena.executionengine.trans.TransEngine;
import com.drarenor.smartdata.agiledataengine.dto.trans.element.MicroTrans;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class TranCovertUtilsTest {

    @Test
    void recastFilterWithRangeListAndColumnItemsThenMeasureRunOnTheEngine() {
        // Measure is listed before filter, yet the expected totals only come out if the filter
        // runs first, because grouping by region drops the day and qty columns the filter needs.
        List<Map<String, Object>> recasts = JSON.parseObject("[{\"name\":\"measure\",\"condition\":{\"fields\":[\"region\"],\"statistics\":["
                + "{\"statisticalMethod\":\"sum\",\"statisticalFields\":[\"amount\"],\"newField\":\"total\"}]}},"
                + "{\"name\":\"filter\",\"condition\":{\"items\":["
                + "{\"left\":\"day\",\"op\":\"between\",\"between-left\":\"2024-01-02\",\"between-right\":\"2024-01-04\",\"right_value_type\":\"date\"},"
                + "{\"left\":\"region\",\"op\":\"in\",\"right\":[\"N\",\"S\"]},"
                + "{\"left\":\"amount\",\"op\":\"gt\",\"right\":\"qty\",\"type\":\"column\"}]}}]",
                new TypeReference<List<Map<String, Object>>>() {
                });
        // Traced through the filter: N on 2024-01-01 falls before the range. N 7>3 and N 5>1 pass,
        // with both range ends included, giving N 12. S with amount 1 fails 1>4 and S 9>4 passes,
        // giving S 9. E fails the in list. Without the filter N would sum to 22.
        Object data = JSON.parseObject("{\"data\":["
                + "{\"region\":\"N\",\"day\":\"2024-01-01\",\"amount\":10,\"qty\":2},"
                + "{\"region\":\"N\",\"day\":\"2024-01-02\",\"amount\":7,\"qty\":3},"
                + "{\"region\":\"N\",\"day\":\"2024-01-04\",\"amount\":5,\"qty\":1},"
                + "{\"region\":\"S\",\"day\":\"2024-01-03\",\"amount\":1,\"qty\":4},"
                + "{\"region\":\"S\",\"day\":\"2024-01-03\",\"amount\":9,\"qty\":4},"
                + "{\"region\":\"E\",\"day\":\"2024-01-03\",\"amount\":50,\"qty\":1}]}");

        MicroTrans microTrans = TranCovertUtils.buildTransByRecast(recasts);
        // The plan goes through JsonUtil to JSON text and back, so the engine receives it as a
        // parsed generic object rather than the MicroTrans bean.
        JSONArray rows = (JSONArray) new TransEngine().runEngine(
                new TransDataManger(JsonUtil.getObject(JsonUtil.getJsonString(microTrans)), data, "t1"));

        // Only two groups remain, N before S, because region E was filtered out entirely.
        assertEquals(2, rows.size());
        assertEquals("N", rows.getJSONObject(0).get("region"));
        // compareTo ignores BigDecimal scale, so a total of 12 or 12.00 both pass.
        assertEquals(0, new BigDecimal("12").compareTo(rows.getJSONObject(0).getBigDecimal("total")));
        assertEquals("S", rows.getJSONObject(1).get("region"));
        assertEquals(0, new BigDecimal("9").compareTo(rows.getJSONObject(1).getBigDecimal("total")));
    }

    @Test
    void emptyAndMalformedRecastsAreLeftOut() {
        // The having recast with an empty condition and the choose recast without any condition
        // are expected to be dropped, leaving only the measure.
        List<Map<String, Object>> recasts = JSON.parseObject("[{\"name\":\"having\",\"condition\":[]},"
                + "{\"name\":\"choose\",\"type\":\"retain\",\"fields\":{\"region\":true}},"
                + "{\"name\":\"measure\",\"condition\":{\"fields\":[\"region\"],\"statistics\":["
                + "{\"statisticalMethod\":\"sum\",\"statisticalFields\":[\"amount\"],\"newField\":\"total\"}]}}]",
                new TypeReference<List<Map<String, Object>>>() {
                });
        MicroTrans microTrans = TranCovertUtils.buildTransByRecast(recasts);
        JSONArray rows = (JSONArray) new TransEngine().runEngine(new TransDataManger(JsonUtil.getObject(JsonUtil.getJsonString(microTrans)),
                JSON.parseObject("{\"data\":[{\"region\":\"N\",\"amount\":10},{\"region\":\"N\",\"amount\":5},{\"region\":\"S\",\"amount\":1}]}"), "t1"));

        // Compared as exact JSON text, so each row must carry only region and total, in that
        // order, with N before S. N sums 10+5 to 15.
        assertEquals("[{\"region\":\"N\",\"total\":15},{\"region\":\"S\",\"total\":1}]", rows.toJSONString());
    }

    @Test
    void pulledRowsWithStartTimeAreMarkedIncremental() {
        // Only row id 2 has both times, and row id 3 has start_time alone. The map is expected to
        // take both values from id 2 while keeping all three rows in data.
        Map<String, Object> incremental = TranCovertUtils.buildPullingData(JSON.parseArray("[{\"id\":1},"
                + "{\"id\":2,\"start_time\":\"2024-01-01\",\"end_time\":\"2024-01-31\"},{\"id\":3,\"start_time\":\"2024-02-01\"}]"));
        assertEquals("2024-01-01", incremental.get("start_time"));
        assertEquals("2024-01-31", incremental.get("end_time"));
        assertEquals(3, ((List<?>) incremental.get("data")).size());

        // end_time alone does not count: without start_time the list is returned as data unchanged
        // and start_time reads as null.
        List<Object> plain = JSON.parseArray("[{\"id\":1,\"end_time\":\"2024-01-31\"}]");
        Map<String, Object> whole = TranCovertUtils.buildPullingData(plain);
        assertEquals(plain, whole.get("data"));
        assertNull(whole.get("start_time"));
        // A single object instead of a list yields an empty data array.
        assertEquals(JSON.parseArray("[]"), TranCovertUtils.buildPullingData(JSON.parseObject("{\"id\":1}")).get("data"));
    }
}
