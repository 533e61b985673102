/*
 * Posts the metric request as admin, as alice, and once with an unknown metric id. It checks the
 * rows, that the snapshot id is stored, and that the amount field is typed numeric.
 */
package com.drarenor.smartdata.agiledataengine.provider;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.smartdata.agiledataengine.EngineTest;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** POST instant/agileData, method metric: sales amount by region from 2024-02 on, tablets left out, largest first. */
class InstantMetricAnalysisTest extends EngineTest {

    private static final String REQUEST = "metric-sales-by-region.json";

    @Test
    void answersTheMetricPerRegionWithinTheUsersRowsAndSavesTheSnapshot() {
        JSONObject admin = JSON.parseObject(post("/instant/agileData", ADMIN, Requests.load(REQUEST, "u_admin")).getBody());
        // Sorted by amount descending: North 21600, East 18000, West 14400.
        assertEquals(JSON.parseArray("[{\"region\":\"North\",\"sales_amount\":21600},{\"region\":\"East\",\"sales_amount\":18000},"
                + "{\"region\":\"West\",\"sales_amount\":14400}]"), Requests.rows(admin));
        String snapshotId = admin.getJSONObject("data").getString("snapshotId");
        assertTrue(remote().snapshots.containsKey(snapshotId));
        // Field index 1 is sales_amount, after region.
        assertEquals("numeric", admin.getJSONObject("data").getJSONObject("context").getJSONArray("pullData").getJSONObject(0)
                .getJSONObject("metadata").getJSONObject("response").getJSONObject("data").getJSONArray("field")
                .getJSONObject(1).getString("data_type"));

        JSONObject alice = JSON.parseObject(post("/instant/agileData", ALICE, Requests.load(REQUEST, "u_alice")).getBody());
        // Alice's row filter leaves the East row alone, with the same 18000 the admin sees.
        assertEquals(JSON.parseArray("[{\"region\":\"East\",\"sales_amount\":18000}]"), Requests.rows(alice));

        JSONObject unknown = Requests.load(REQUEST, "u_admin");
        // metricList is replaced with the single id M_NONE, which yields the no-metric message.
        unknown.put("metricList", JSON.parseArray("[{\"metricId\":\"M_NONE\"}]"));
        JSONObject answer = JSON.parseObject(post("/instant/agileData", ADMIN, unknown).getBody());
        assertEquals("未查询到指标。", answer.getString("message"));
    }
}
