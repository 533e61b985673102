/*
 * Drives the screen instant endpoint through EngineTest's post helper and the raw HTTP client,
 * with the SCREEN body filled in per request type. A sync-instant answer returns rows and a
 * snapshotId that is not stored in remote().snapshots, while sync-snapshot stores its snapshot
 * there. The test also checks the locale and rows when no locale is sent, and the message when no
 * token is sent.
 */
package com.drarenor.smartdata.agiledataengine.provider;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.smartdata.agiledataengine.EngineTest;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** POST screen/instant/agileData: the screen's scene with its fixed params; sync-snapshot also saves the snapshot. */
class ScreenAnalysisTest extends EngineTest {

    /**
     * The %s takes the requestType, either sync-instant or sync-snapshot, and fixedParams limits
     * product to Laptop and Tablet for every call.
     */
    private static final String SCREEN = "{\"question\":\"笔记本和平板各区域销售额\",\"screen\":{\"sceneCode\":\"SC_REGION\","
            + "\"requestType\":\"%s\",\"fixedParams\":{\"product\":[\"Laptop\",\"Tablet\"]}}}";

    @Test
    void answersTheScreensSceneWithItsFixedParams() {
        JSONObject instant = JSON.parseObject(post("/screen/instant/agileData", ADMIN, String.format(SCREEN, "sync-instant")).getBody());
        assertEquals(JSON.parseArray("[{\"region\":\"West\",\"total_amount\":21600,\"total_qty\":30},"
                + "{\"region\":\"East\",\"total_amount\":18000,\"total_qty\":25},{\"region\":\"North\",\"total_amount\":9600,\"total_qty\":8}]"),
                Requests.rows(instant));
        // An instant answer still carries a snapshotId, but nothing may be saved under it; only
        // the sync-snapshot call below is expected to store one.
        assertFalse(remote().snapshots.containsKey(instant.getJSONObject("data").getString("snapshotId")));

        JSONObject saved = JSON.parseObject(post("/screen/instant/agileData", ALICE, String.format(SCREEN, "sync-snapshot")).getBody());
        // The same scene asked with ALICE's token answers only the East row, while ADMIN got West,
        // East and North, so the rows depend on the caller.
        assertEquals(JSON.parseArray("[{\"region\":\"East\",\"total_amount\":18000,\"total_qty\":25}]"), Requests.rows(saved));
        assertTrue(remote().snapshots.containsKey(saved.getJSONObject("data").getString("snapshotId")));

        // without a locale the tenant's language is asked of IAM, for the tenant of the caller's profile
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.set("token", ADMIN);
        // Sent with http.exchange rather than post, so the request carries only the JSON content
        // type and the token header.
        JSONObject noLocale = JSON.parseObject(http.exchange("/screen/instant/agileData", HttpMethod.POST,
                new HttpEntity<>(String.format(SCREEN, "sync-instant"), headers), String.class).getBody());
        // The locale and the row count are joined into one string so a single assertion checks
        // both: zh_CN, and the same three rows ADMIN got before.
        assertEquals("zh_CN|3", noLocale.getJSONObject("data").getJSONObject("context").getJSONObject("bizParams").getString("locale")
                + "|" + Requests.rows(noLocale).size());

        // A null token is passed to post, and the endpoint answers with a message in place of
        // rows.
        assertEquals("token is empty", JSON.parseObject(post("/screen/instant/agileData", null, String.format(SCREEN, "sync-instant")).getBody())
                .getString("message"));
    }
}
