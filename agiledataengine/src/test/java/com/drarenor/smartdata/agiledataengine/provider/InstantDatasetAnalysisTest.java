/*
 * Posts the dataset request as admin and as alice, then changes one compute to a hidden column. A
 * second test reruns the admin request as V1 and expects the same three product sums as V2.
 */
package com.drarenor.smartdata.agiledataengine.provider;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.smartdata.agiledataengine.EngineTest;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** POST instant/agileData, method dataset (V2, and V1 with metricDataset steps): amount and quantity per product in the East and West regions. */
class InstantDatasetAnalysisTest extends EngineTest {

    /**
     * Resource read by Requests.load; each load returns a fresh object that a test may change.
     */
    private static final String REQUEST = "dataset-sales-by-product.json";

    @Test
    void sumsEachProductWithinTheUsersRowsAndRefusesAHiddenColumn() {
        JSONObject admin = JSON.parseObject(post("/instant/agileData", ADMIN, Requests.load(REQUEST, "u_admin")).getBody());
        // The admin rows cover East and West together. Alice sees East only, so her sums are
        // lower, for example Phone 18000 of the admin's 33000.
        assertEquals(JSON.parseArray("[{\"product\":\"Phone\",\"sum_amount\":33000,\"sum_qty\":55},"
                + "{\"product\":\"Laptop\",\"sum_amount\":26400,\"sum_qty\":22},{\"product\":\"Tablet\",\"sum_amount\":13200,\"sum_qty\":33}]"),
                Requests.rows(admin));

        JSONObject alice = JSON.parseObject(post("/instant/agileData", ALICE, Requests.load(REQUEST, "u_alice")).getBody());
        assertEquals(JSON.parseArray("[{\"product\":\"Phone\",\"sum_amount\":18000,\"sum_qty\":30},"
                + "{\"product\":\"Laptop\",\"sum_amount\":12000,\"sum_qty\":10},{\"product\":\"Tablet\",\"sum_amount\":6000,\"sum_qty\":15}]"),
                Requests.rows(alice));

        JSONObject cost = Requests.load(REQUEST, "u_alice");
        // The step list sits under dataset, keyed by ADE- plus the dataset id.
        JSONObject step = cost.getJSONObject("dataset").getJSONArray("ADE-DS_SALES").getJSONObject(0);
        // Points the first sum_qty parameter at cost, a column alice may not see, so the answer
        // becomes the field-permission message.
        step.getJSONObject("computeList").getJSONArray("sum_qty").getJSONObject(0).getJSONArray("params").getJSONObject(0).put("content", "cost");
        JSONObject refused = JSON.parseObject(post("/instant/agileData", ALICE, cost).getBody());
        assertEquals("您没有以下字段的权限：【销售明细】数据集的【成本】字段权限", refused.getString("message"));
    }

    @Test
    void sumsEachProductOfAV1DatasetFromItsFilteredRows() {
        JSONObject v1 = Requests.load(REQUEST, "u_admin");
        // Three changes make the request V1: the request's productVersion, the dataset entry's
        // version, and the step's datasetType set to metricDataset.
        v1.put("productVersion", "V1");
        v1.getJSONArray("datasetList").getJSONObject(0).put("version", "V1");
        v1.getJSONObject("dataset").getJSONArray("ADE-DS_SALES").getJSONObject(0).getJSONObject("datasetObject").put("datasetType", "metricDataset");
        assertEquals(JSON.parseArray("[{\"product\":\"Phone\",\"sum_amount\":33000,\"sum_qty\":55},"
                + "{\"product\":\"Laptop\",\"sum_amount\":26400,\"sum_qty\":22},{\"product\":\"Tablet\",\"sum_amount\":13200,\"sum_qty\":33}]"),
                Requests.rows(JSON.parseObject(post("/instant/agileData", ADMIN, v1).getBody())));
    }
}
