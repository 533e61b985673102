/*
 * Runs the scene request against a broker queue declared by the test. It checks the rows, the
 * format metadata of the amount field, the stored snapshot, and the message announcing it. A
 * second call overrides querySchema to group by product instead. The other test covers alice's
 * scene permission, the same recast moved to a scene she may see, a missing token and an unknown
 * scene.
 */
package com.drarenor.smartdata.agiledataengine.provider;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.smartdata.agiledataengine.EngineTest;
import org.junit.jupiter.api.Test;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;

import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * POST instant/agileData for a scene: SC_REGION totals laptops and phones per region (its measure and sort recast),
 * within the user's scene permission and rows; the snapshot goes to ADT and is announced on athena.event.message.adt.
 */
class InstantSceneAnalysisTest extends EngineTest {

    private static final String REQUEST = "scene-sales-by-region.json";
    private static final String ADT_QUEUE = "athena.event.message.adt";

    /**
     * Declares, purges and deletes the announce queue around the first call.
     */
    @Autowired
    private RabbitAdmin amqpAdmin;

    /**
     * Receives the announcement from the queue after the request returns.
     */
    @Autowired
    private RabbitTemplate rabbitTemplate;

    @Test
    void answersTheScenesTotalsPerRegionSavesAndAnnouncesTheSnapshot() {
        // ADT's queue, as ADT would declare it
        amqpAdmin.declareQueue(new Queue(ADT_QUEUE));
        // Purging drops messages left from earlier runs, so the receive below reads this run's
        // announcement; false waits for the purge to finish.
        amqpAdmin.purgeQueue(ADT_QUEUE, false);
        try {
            JSONObject admin = JSON.parseObject(post("/instant/agileData", ADMIN, Requests.load(REQUEST, "u_admin")).getBody());
            assertEquals(JSON.parseArray("[{\"region\":\"East\",\"total_amount\":30000,\"total_qty\":40},"
                    + "{\"region\":\"West\",\"total_amount\":29400,\"total_qty\":37},{\"region\":\"North\",\"total_amount\":21600,\"total_qty\":28}]"),
                    Requests.rows(admin));
            JSONArray fields = admin.getJSONObject("data").getJSONObject("context").getJSONArray("pullData").getJSONObject(0)
                    .getJSONObject("metadata").getJSONObject("response").getJSONObject("data").getJSONArray("field");
            JSONObject amount = fields.getJSONObject(1);
            // total_amount carries the scene's format: description 销售总额, 2 decimals and percent
            // thousand.
            assertEquals("total_amount|销售总额|2|thousand", amount.getString("data_name") + "|" + amount.getString("description")
                    + "|" + amount.getString("decimal") + "|" + amount.getString("percent"));

            String snapshotId = admin.getJSONObject("data").getString("snapshotId");
            assertTrue(remote().snapshots.containsKey(snapshotId));
            // Waits up to 5000 ms; null means nothing was announced in that time.
            Message announced = rabbitTemplate.receive(ADT_QUEUE, 5000);
            assertNotNull(announced);
            JSONObject message = JSON.parseObject(new String(announced.getBody(), StandardCharsets.UTF_8));
            // The message must carry the same snapshot id, the tenant T100 and the caller's token.
            assertEquals(snapshotId + "|T100|tok-admin", message.getString("snapshotId") + "|" + message.getString("tenantId")
                    + "|" + message.getString("token"));
        } finally {
            // Deleting in finally removes the queue even when an assertion above fails.
            amqpAdmin.deleteQueue(ADT_QUEUE);
        }

        JSONObject bmd = Requests.load(REQUEST, "u_admin");
        // querySchema replaces the scene's grouping with amount summed per product; the answer
        // lists Laptop, Phone and Tablet in that order.
        bmd.put("querySchema", JSON.parseObject("{\"modelId\":\"MD_SALES\",\"dimensions\":[{\"field\":\"product\",\"name\":\"product\"}],"
                + "\"measures\":[{\"field\":\"amount\",\"name\":\"amount\",\"aggregator\":\"sum\"}]}"));
        assertEquals(JSON.parseArray("[{\"product\":\"Laptop\",\"amount\":36000},{\"product\":\"Phone\",\"amount\":45000},"
                + "{\"product\":\"Tablet\",\"amount\":13200}]"), Requests.rows(JSON.parseObject(post("/instant/agileData", ADMIN, bmd).getBody())));
    }

    @Test
    void checksTheUsersScenePermissionAndRows() {
        // alice may see SC_SALES (rows of region East) but not SC_REGION
        JSONObject denied = JSON.parseObject(post("/instant/agileData", ALICE, Requests.load(REQUEST, "u_alice")).getBody());
        // The refusal names the scene by its display name, not its code.
        assertEquals("您没有场景 区域销售汇总 的权限。", denied.getString("message"));

        JSONObject sales = Requests.load(REQUEST, "u_alice");
        sales.put("sceneCode", "SC_SALES");
        // recast is keyed by scene code, so the SC_REGION entry is copied under SC_SALES.
        sales.put("recast", JSON.parseObject("{\"SC_SALES\":" + sales.getJSONObject("recast").getJSONArray("SC_REGION") + "}"));
        JSONArray rows = Requests.rows(JSON.parseObject(post("/instant/agileData", ALICE, sales).getBody()));
        // Each row is reduced to region, product and amount. Alice gets East only, with Laptop
        // 12000 and Phone 18000 and no Tablet row.
        assertEquals("[[\"East\",\"Laptop\",12000],[\"East\",\"Phone\",18000]]", JSON.toJSONString(rows.stream()
                .map(r -> new Object[]{((JSONObject) r).get("region"), ((JSONObject) r).get("product"), ((JSONObject) r).get("amount")}).toArray()));

        // Without a token the answer is token is empty.
        assertEquals("token is empty", JSON.parseObject(post("/instant/agileData", null, Requests.load(REQUEST, "u_admin")).getBody()).getString("message"));
        JSONObject unknown = Requests.load(REQUEST, "u_admin");
        unknown.put("sceneCode", "SC_NONE");
        // SC_NONE has no actionId configured, which gives the missing data-flow message.
        assertEquals("场景未配置数据流（actionId）。", JSON.parseObject(post("/instant/agileData", ADMIN, unknown).getBody()).getString("message"));
    }
}
