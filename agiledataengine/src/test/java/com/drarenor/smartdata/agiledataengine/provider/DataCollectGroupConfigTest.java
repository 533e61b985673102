/*
 * Posts a config code per caller and compares the groupId values of sysData in answer order. The
 * admin gets G_SALES and G_FIN, alice only G_SALES, and for BOARD_NONE the body is an empty
 * object.
 */
package com.drarenor.smartdata.agiledataengine.provider;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.smartdata.agiledataengine.EngineTest;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** POST instant/queryDataCollectGroupConfig: the board groups of the config, only the permitted ones for a non-superadmin. */
class DataCollectGroupConfigTest extends EngineTest {

    @Test
    void keepsTheBoardGroupsTheUserMaySee() {
        assertEquals("[\"G_SALES\",\"G_FIN\"]", groupIds(ADMIN, "BOARD_SALES"));
        assertEquals("[\"G_SALES\"]", groupIds(ALICE, "BOARD_SALES"));
        assertEquals("{}", post("/instant/queryDataCollectGroupConfig", ALICE, "{\"config\":\"BOARD_NONE\"}").getBody());
    }

    private String groupIds(String token, String config) {
        JSONObject answer = JSON.parseObject(post("/instant/queryDataCollectGroupConfig", token, "{\"config\":\"" + config + "\"}").getBody());
        // Maps each sysData element to its groupId and serialises the array, so both order and
        // count matter in the comparison.
        return JSON.toJSONString(answer.getJSONArray("sysData").stream().map(g -> ((JSONObject) g).getString("groupId")).toArray());
    }
}
