/*
 * Posts one attribution request per caller and reads the result through rows, comparing forward
 * and reverse rows of each grouped step. Group 0 sums amount and group 1 sums quantity. The admin
 * sees all three regions in both directions, while alice's reverse quantity rows keep East alone.
 * Two negative cases follow: rewriting one compute parameter to cost yields the field-permission
 * message, and removing datasetList yields the no-dataset message.
 */
package com.drarenor.smartdata.agiledataengine.provider;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.smartdata.agiledataengine.EngineTest;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * POST attributionDimension: per dimension a forward query (the measure by that dimension) and a
 * reverse one (by the other dimension, without West / only phones).
 */
class AttributionDimensionTest extends EngineTest {

    /**
     * Resource name handed to Requests.load, which also writes tenant T100 and the given user id
     * into the parsed body.
     */
    private static final String REQUEST = "attribution-by-region-and-product.json";

    /**
     * Walks data.groupedSolutionSteps[group].<direction>.data.data, where direction is forward or
     * reverse. A missing key gives null from fastjson and then a NullPointerException, not an
     * assertion failure.
     */
    private static JSONArray rows(JSONObject answer, int group, String direction) {
        return answer.getJSONObject("data").getJSONArray("groupedSolutionSteps").getJSONObject(group)
                .getJSONObject(direction).getJSONObject("data").getJSONArray("data");
    }

    @Test
    void answersTheForwardAndReverseQueryOfEachDimension() {
        JSONObject admin = JSON.parseObject(post("/attributionDimension", ADMIN, Requests.load(REQUEST, "u_admin")).getBody());
        assertEquals(JSON.parseArray("[{\"region\":\"West\",\"sum_amount\":36600},{\"region\":\"East\",\"sum_amount\":36000},"
                + "{\"region\":\"North\",\"sum_amount\":21600}]"), rows(admin, 0, "forward"));
        assertEquals(JSON.parseArray("[{\"product\":\"Phone\",\"sum_amount\":30000},{\"product\":\"Laptop\",\"sum_amount\":21600},"
                + "{\"product\":\"Tablet\",\"sum_amount\":6000}]"), rows(admin, 0, "reverse"));
        assertEquals(JSON.parseArray("[{\"product\":\"Phone\",\"sum_qty\":75},{\"product\":\"Tablet\",\"sum_qty\":33},"
                + "{\"product\":\"Laptop\",\"sum_qty\":30}]"), rows(admin, 1, "forward"));
        assertEquals(JSON.parseArray("[{\"region\":\"East\",\"sum_qty\":30},{\"region\":\"West\",\"sum_qty\":25},"
                + "{\"region\":\"North\",\"sum_qty\":20}]"), rows(admin, 1, "reverse"));

        JSONObject alice = JSON.parseObject(post("/attributionDimension", ALICE, Requests.load(REQUEST, "u_alice")).getBody());
        // Only the reverse quantity rows are compared for alice: East alone with 30, against the
        // admin's three regions.
        assertEquals(JSON.parseArray("[{\"region\":\"East\",\"sum_qty\":30}]"), rows(alice, 1, "reverse"));

        JSONObject cost = Requests.load(REQUEST, "u_alice");
        // Goes into the forward part of group 1, takes its first solution step, and replaces the
        // content of the first sum_qty parameter, so the sum is asked of cost instead.
        cost.getJSONArray("groupedSolutionSteps").getJSONObject(1).getJSONObject("forward").getJSONArray("solutionStep").getJSONObject(0)
                .getJSONObject("computeList").getJSONArray("sum_qty").getJSONObject(0).getJSONArray("params").getJSONObject(0).put("content", "cost");
        JSONObject refused = JSON.parseObject(post("/attributionDimension", ALICE, cost).getBody());
        assertEquals("您没有以下字段的权限：【销售明细】数据集的【成本】字段权限", refused.getString("message"));

        JSONObject noDatasets = Requests.load(REQUEST, "u_admin");
        // Without datasetList the endpoint answers with a message instead of rows.
        noDatasets.remove("datasetList");
        assertEquals("未查询到数据集。", JSON.parseObject(post("/attributionDimension", ADMIN, noDatasets).getBody()).getString("message"));
    }
}
