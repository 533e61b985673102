/*
 * Sends three request types to one endpoint. A document's rows are charted, and then the scene
 * request is run as a snapshot and as sync-instant. The test checks the rows and the type and
 * decimal derived for each document field. It also checks that the role in who is resolved to a
 * user. Finally it checks whether each snapshot id appears in remote().snapshots.
 */
package com.drarenor.smartdata.agiledataengine.provider;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.smartdata.agiledataengine.EngineTest;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * POST instant/hasAnswer/agileData: "special" charts the rows of its recastDefine (metadata from the data tags) and
 * saves them; "snapshot" runs the scene for the users of the scene's role; "sync-instant" only answers the data.
 */
class HasAnswerAnalysisTest extends EngineTest {

    @Test
    void answersTheDocumentsRowsAndTheScenesSnapshots() {
        JSONObject special = JSON.parseObject(post("/instant/hasAnswer/agileData", ADMIN,
                Requests.load("special-document-quarters.json", "u_admin")).getBody());
        assertEquals(JSON.parseArray("[{\"quarter\":\"Q1\",\"revenue\":120500.5,\"orders\":310},{\"quarter\":\"Q2\",\"revenue\":98000,"
                + "\"orders\":275},{\"quarter\":\"Q3\",\"revenue\":143250.25,\"orders\":402}]"), Requests.rows(special));
        JSONArray fields = special.getJSONObject("data").getJSONObject("context").getJSONArray("pullData").getJSONObject(0)
                .getJSONObject("metadata").getJSONObject("response").getJSONObject("data").getJSONArray("field");
        // Each field is flattened to name:type:decimal. Quarter has no decimal, so null is
        // printed; revenue gets 2 and orders -1.
        assertEquals("[\"quarter:string:null\",\"revenue:numeric:2\",\"orders:numeric:-1\"]", JSON.toJSONString(fields.stream()
                .map(f -> ((JSONObject) f).getString("data_name") + ":" + ((JSONObject) f).getString("data_type") + ":"
                        + ((JSONObject) f).getString("decimal")).toArray()));
        assertTrue(remote().snapshots.containsKey(special.getJSONObject("data").getString("snapshotId")));

        JSONObject request = Requests.load("scene-sales-by-region.json", "u_admin");
        // who names the analyst function; the answer replaces it with the users found for it, here
        // u_alice as a user entry.
        request.put("scene", JSON.parseObject("{\"code\":\"SC_REGION\",\"who\":[{\"type\":\"function\",\"value\":\"analyst\"}]}"));
        request.put("requestType", "snapshot");
        JSONObject snapshot = JSON.parseObject(post("/instant/hasAnswer/agileData", ADMIN, request).getBody());
        assertEquals(JSON.parseArray("[{\"region\":\"East\",\"total_amount\":30000,\"total_qty\":40},"
                + "{\"region\":\"West\",\"total_amount\":29400,\"total_qty\":37},{\"region\":\"North\",\"total_amount\":21600,\"total_qty\":28}]"),
                Requests.rows(snapshot));
        JSONObject who = snapshot.getJSONObject("data").getJSONObject("context").getJSONObject("scene").getJSONArray("who").getJSONObject(0);
        assertEquals("user:u_alice", who.getString("type") + ":" + who.getJSONArray("value").getJSONObject(0).getString("id"));
        assertTrue(remote().snapshots.containsKey(snapshot.getJSONObject("data").getString("snapshotId")));

        // The same request object is reused with only requestType changed. Sync-instant returns
        // the three rows, but its snapshot id must not be stored.
        request.put("requestType", "sync-instant");
        JSONObject syncInstant = JSON.parseObject(post("/instant/hasAnswer/agileData", ADMIN, request).getBody());
        assertEquals(3, Requests.rows(syncInstant).size());
        assertFalse(remote().snapshots.containsKey(syncInstant.getJSONObject("data").getString("snapshotId")));
    }
}
