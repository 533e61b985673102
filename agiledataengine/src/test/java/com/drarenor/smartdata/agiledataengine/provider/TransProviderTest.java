/*
 * Runs postRunTrans in three ways: by the ruleId of a stored rule, by a list of inline recasts
 * over the posted rows, and by recasts plus an actionId. The actionId call adds field metadata to
 * the answer. An unknown rule, or a filter that leaves no row, is answered with an error code
 * instead of rows.
 */
package com.drarenor.smartdata.agiledataengine.provider;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.smartdata.agiledataengine.EngineTest;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class TransProviderTest extends EngineTest {

    private static final String RUN = "/restful/service/AgileDataEngine/ITransProvider/postRunTrans";
    /**
     * Four rows; summed per region, amount gives East 100 + 25 = 125, West 40 and North 8.
     */
    private static final String ROWS = "{\"data\":[{\"region\":\"East\",\"product\":\"P1\",\"amount\":100,\"qty\":2},"
            + "{\"region\":\"West\",\"product\":\"P1\",\"amount\":40,\"qty\":1},{\"region\":\"East\",\"product\":\"P2\",\"amount\":25,\"qty\":5},"
            + "{\"region\":\"North\",\"product\":\"P2\",\"amount\":8,\"qty\":1}]}";
    /**
     * A measure recast that groups by region and sums amount into a new field named total.
     */
    private static final String BY_REGION = "{\"name\":\"measure\",\"condition\":{\"fields\":[\"region\"],\"statistics\":["
            + "{\"statisticalMethod\":\"sum\",\"statisticalFields\":[\"amount\"],\"newField\":\"total\"}]}}";

    @Test
    void rulesAndRecastsRunOnTheTransEngine() {
        // the knowledge map's rule R_SALES_BY_REGION: amount summed per region
        String byRule = post(RUN, ADMIN, "{\"tenantId\":\"T100\",\"ruleId\":\"R_SALES_BY_REGION\",\"param\":" + ROWS + "}").getBody();
        // The stored rule names its sum total_amount, and the array comparison also fixes the
        // order East, West, North.
        assertEquals(JSON.parseArray("[{\"region\":\"East\",\"total_amount\":125},{\"region\":\"West\",\"total_amount\":40},"
                + "{\"region\":\"North\",\"total_amount\":8}]"), JSON.parseArray(byRule));
        // R_NONE names no rule, so the answer is an object carrying an error code in place of a
        // row array.
        assertEquals("P.EE.100.0011", JSON.parseObject(post(RUN, ADMIN, "{\"tenantId\":\"T100\",\"ruleId\":\"R_NONE\",\"param\":" + ROWS + "}")
                .getBody()).getString("code"));

        // Two recasts in one list, the region sum and then a filter with amount at least 20.
        String filtered = post(RUN, ADMIN, "{\"tenantId\":\"T100\",\"recasts\":[" + BY_REGION + ",{\"name\":\"filter\",\"condition\":{\"items\":["
                + "{\"left\":\"amount\",\"op\":\"gte\",\"right\":\"20\",\"type\":\"constant\"}]}}],\"data\":" + ROWS + "}").getBody();
        // East 125 and West 40 remain, and North, whose sum is 8, is gone.
        assertEquals(JSON.parseArray("[{\"region\":\"East\",\"total\":125},{\"region\":\"West\",\"total\":40}]"), JSON.parseArray(filtered));
        // No row has amount above 1000.
        JSONObject nothing = JSON.parseObject(post(RUN, ADMIN, "{\"tenantId\":\"T100\",\"recasts\":[{\"name\":\"filter\",\"condition\":{\"items\":["
                + "{\"left\":\"amount\",\"op\":\"gt\",\"right\":\"1000\",\"type\":\"constant\"}]}}],\"data\":" + ROWS + "}").getBody());
        // An empty result is answered with an error code instead of an empty array.
        assertEquals("U.EE.500.0007", nothing.getString("code"));

        // with the action's metadata: region is described by the action A_SALES, total from the data
        JSONObject withMeta = JSON.parseObject(post(RUN, ADMIN, "{\"tenantId\":\"T100\",\"actionId\":\"A_SALES\",\"recasts\":[" + BY_REGION
                + "],\"data\":" + ROWS + "}").getBody());
        // One grouped row for each of the three regions.
        assertEquals(3, withMeta.getJSONArray("data").size());
        // The fields are indexed by data_name, so the assertions below do not depend on the order
        // of the metadata list.
        JSONObject fields = new JSONObject();
        withMeta.getJSONObject("meta").getJSONObject("response").getJSONObject("data").getJSONArray("field")
                .forEach(f -> fields.put(((JSONObject) f).getString("data_name"), f));
        // region's description comes from the metadata of the action A_SALES.
        assertEquals("区域", fields.getJSONObject("region").getString("description"));
        // total is not described by the action, and its type, numeric, is taken from the data
        // itself.
        assertEquals("numeric", fields.getJSONObject("total").getString("data_type"));
    }
}
