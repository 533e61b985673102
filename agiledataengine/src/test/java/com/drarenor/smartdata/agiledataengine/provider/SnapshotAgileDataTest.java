/*
 * Posts a snapshot request loaded from snapshot-sales-east-west.json, tagged with a fresh ruleId,
 * and answers "success" before the snapshot exists. The test then polls remote().snapshots until a
 * key containing that ruleId appears. It checks the rebuilt pulled rows and the first user in the
 * scene's who list. It then checks that the same request without actionId is refused.
 */
package com.drarenor.smartdata.agiledataengine.provider;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.smartdata.agiledataengine.EngineTest;
import org.junit.jupiter.api.Test;

import java.util.Map;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * POST snapshot/agileData: the request travels through RabbitMQ (athena.event.message.ade) to the snapshot consumers,
 * which rebuild the scene for the users of its role and save the snapshot to ADT.
 */
class SnapshotAgileDataTest extends EngineTest {

    @Test
    void rebuildsTheSnapshotFromTheQueue() throws InterruptedException {
        // nanoTime gives each run its own ruleId, so the key search below cannot pick up a
        // snapshot saved by another run or test.
        String ruleId = "RULE_" + System.nanoTime();
        JSONObject request = Requests.load("snapshot-sales-east-west.json", "u_admin");
        request.put("ruleId", ruleId);
        assertEquals("success", JSON.parseObject(post("/snapshot/agileData", ADMIN, request).getBody()).getString("message"));

        JSONObject saved = null;
        // Polls at most 300 times at 100 ms, about 30 seconds in all, because the save happens
        // asynchronously after the post returns; the loop stops at the first key that matches.
        for (int i = 0; i < 300 && saved == null; i++) {
            Thread.sleep(100);
            saved = remote().snapshots.entrySet().stream().filter(e -> e.getKey().contains("-" + ruleId + "-"))
                    .map(Map.Entry::getValue).findFirst().orElse(null);
        }
        // orElseThrow fails the test with NoSuchElementException when no snapshot arrived within
        // the polling window.
        JSONObject context = Optional.ofNullable(saved).orElseThrow().getJSONObject("context");
        assertEquals(JSON.parseArray("[{\"region\":\"West\",\"total_amount\":36600,\"total_qty\":55},"
                + "{\"region\":\"East\",\"total_amount\":36000,\"total_qty\":55}]"),
                context.getJSONArray("pullData").getJSONObject(0).getJSONObject("data").getJSONArray("data"));
        assertEquals("u_alice", context.getJSONObject("scene").getJSONArray("who").getJSONObject(0).getJSONArray("value")
                .getJSONObject(0).getString("id"));

        // Removing actionId from the same request turns the reply into the missing-parameter
        // message instead of "success".
        request.remove("actionId");
        assertEquals("缺少必要参数。", JSON.parseObject(post("/snapshot/agileData", ADMIN, request).getBody()).getString("message"));
    }
}
