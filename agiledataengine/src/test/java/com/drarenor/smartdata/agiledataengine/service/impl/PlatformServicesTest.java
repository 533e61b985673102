/*
 * Calls engine services over HTTP at SERVICE plus interface and method, with a JSON body whose
 * keys are the parameter names. Lookups check the answers coming back from the remote services;
 * the message, echo and snapshot checks follow each value to its receiver, either a RabbitMQ queue
 * read with RabbitTemplate or the echoes and snapshots recorded by remote(). A metric context is
 * built from solution steps and checked by its pulled data, and two traced requests must carry
 * different trace ids.
 */
package com.drarenor.smartdata.agiledataengine.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.smartdata.agiledataengine.EngineTest;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The services the platform exposes because they extend DWService, called at their service path
 * with their parameters named as the implementations name them.
 */
class PlatformServicesTest extends EngineTest {

    private static final String SERVICE = "/restful/service/AgileDataEngine/";
    /**
     * Caller fields shared by most bodies; calls whose parameters are named differently, such as
     * token instead of userToken, write their own.
     */
    private static final String CALLER = "\"tenantId\":\"T100\",\"locale\":\"zh_CN\",\"userToken\":\"tok-admin\"";

    @Autowired
    private RabbitTemplate rabbitTemplate;

    @Test
    void remoteLookupsAnswerFromTheRemoteServices() {
        // Permission ids are sorted before comparing, so the order of the reply does not matter.
        JSONArray permissions = JSON.parseArray(call("IamService/getUserPermission", CALLER + ",\"userId\":\"u_alice\",\"sysId\":\"APP_SD\""));
        assertEquals("[G_SALES, SC_SALES]", permissions.stream().map(p -> ((JSONObject) p).getString("id")).sorted()
                .collect(Collectors.toList()).toString());
        // This method names its parameter token and takes self, so CALLER is not reused.
        JSONObject columns = JSON.parseObject(call("IamService/queryColDataPermission", "\"token\":\"tok-alice\",\"locale\":\"zh_CN\",\"tenantId\":\"T100\","
                + "\"userId\":\"u_alice\",\"sysId\":\"APP_SD\",\"moduleId\":\"dataset\",\"actionId\":\"DS_SALES\",\"self\":true"));
        // Field names are compared in order, as the list text.
        assertEquals("[date, region, region_code, product, qty, amount]",
                columns.getJSONArray("colPermission").getJSONObject(0).getJSONArray("fields").toJavaList(String.class).toString());
        assertEquals("mysql", JSON.parseArray(call("EdgeDataService/getEdgeDBTypeInfo", CALLER + ",\"tenantSid\":\"900100\""))
                .getJSONObject(0).getString("dbType"));
        // Filters dev logs by level ERROR; exactly one entry is expected.
        JSONArray errors = JSON.parseArray(call("LmcService/getdevLogsByParamsNoPression", CALLER
                + ",\"pageSize\":\"10\",\"pageNum\":\"1\",\"params\":{\"level\":\"ERROR\"}"));
        assertEquals(1, errors.size());
        assertEquals("metric M_SALES_AMT query schema missing", errors.getJSONObject(0).getString("message"));
        assertEquals("SC_SALES", JSON.parseObject(call("DataSnapshotService/getScene", CALLER + ",\"question\":\"各区域销售概览\""))
                .getString("sceneCode"));
        // The question with a trailing question mark comes back unchanged in the reply.
        assertEquals("各区域销售概览?", JSON.parseObject(call("DataSnapshotService/getScene", CALLER + ",\"question\":\"各区域销售概览?\""))
                .getString("question"));
    }

    @Test
    void messagesEchoesAndSnapshotsReachTheirReceivers() {
        String id = "S_T_" + UUID.randomUUID();
        // sendMessage answers the text true and publishes the params to the named queue.
        assertEquals("true", call("SendService/sendMessage", "\"params\":{\"snapshotId\":\"" + id + "\"},\"queue\":\"athena.event.message.ade.ptm\""));
        Object received = null;
        // Reads up to 20 messages, waiting up to a second for each, and skips those from earlier
        // runs until one carries this snapshot id.
        for (int i = 0; i < 20 && !(received instanceof Map && id.equals(((Map<?, ?>) received).get("snapshotId"))); i++) {
            received = rabbitTemplate.receiveAndConvert("athena.event.message.ade.ptm", 1000);
        }
        assertEquals(id, ((Map<?, ?>) received).get("snapshotId"));

        assertEquals("true", call("AgileDataEchoService/exceptionSubmit", "\"token\":\"tok-admin\",\"tenantId\":\"T100\",\"locale\":\"zh_CN\","
                + "\"params\":{\"content\":\"" + id + "\"}"));
        assertTrue(remote().echoes.stream().anyMatch(e -> id.equals(e.getString("content")) && "T100".equals(e.getString("tenantId"))));
        // Without tenantId and locale the same echo is answered with false.
        assertEquals("false", call("AgileDataEchoService/exceptionSubmit", "\"token\":\"tok-admin\",\"params\":{\"content\":\"" + id + "\"}"));

        // The reply is the snapshot id as a JSON string, quotes included.
        assertEquals("\"" + id + "\"", call("DataSnapshotService/saveDataSnapshot", CALLER + ",\"snapshot\":{\"snapshotId\":\"" + id + "\"}"));
        assertTrue(remote().snapshots.containsKey(id));
    }

    @Test
    void adeServiceBuildsAMetricContextFromItsJson() {
        // One metric step on M_SALES_QTY: select product and sales_qty, filter region not equal to
        // North, group by product, sort by sales_qty descending.
        String steps = "[{\"alias\":\"step1\",\"datasetObject\":{\"metric\":\"M_SALES_QTY\",\"alias\":\"M_SALES_QTY\",\"datasetType\":\"metric\"},"
                + "\"select\":[{\"dataObject\":{\"dataType\":\"string\",\"alias\":\"product\",\"source\":\"M_SALES_QTY\",\"contentType\":\"field\",\"content\":\"product\"}},"
                + "{\"dataObject\":{\"dataType\":\"number\",\"alias\":\"sales_qty\",\"source\":\"M_SALES_QTY\",\"contentType\":\"field\",\"content\":\"sales_qty\"}}],"
                + "\"filter\":{\"logic\":\"and\",\"children\":[{\"left\":{\"dataType\":\"string\",\"source\":\"M_SALES_QTY\",\"contentType\":\"field\",\"content\":\"region\"},"
                + "\"operator\":\"neq\",\"right\":[{\"dataObject\":{\"dataType\":\"string\",\"contentType\":\"const\",\"content\":\"North\"}}]}]},"
                + "\"groupby\":[{\"dataType\":\"string\",\"source\":\"M_SALES_QTY\",\"contentType\":\"field\",\"content\":\"product\"}],"
                + "\"sort\":[{\"dataObject\":{\"dataType\":\"number\",\"contentType\":\"field\",\"content\":\"sales_qty\"},\"order\":\"desc\"}]}]";
        String context = "{\"bizParams\":{\"tenantId\":\"T100\",\"userToken\":\"tok-admin\",\"locale\":\"zh_CN\",\"userId\":\"u_admin\",\"method\":\"metric\","
                + "\"metricList\":[{\"metricId\":\"M_SALES_QTY\",\"metricName\":\"销售数量\"}],\"solutionStepItems\":" + steps + ","
                + "\"showDefine\":{\"showType\":[{\"actionId\":\"ADE-M_SALES_QTY\",\"type\":[{\"title\":\"histogram\",\"value\":\"3\"}]}]}}}";
        JSONObject snapshot = JSON.parseObject(call("AdeService/buildMetricContext", "\"context\":" + context + ",\"snapshotId\":\"S_T_METRIC\","
                + "\"actionId\":\"ADE-M_SALES_QTY\",\"kmMetricDataList\":[{\"indicatorId\":\"M_SALES_QTY\",\"metricName\":\"销售数量\","
                + "\"dataSource\":\"dcp\",\"productLine\":\"ERP\",\"appCode\":\"APP_SD\"}]"));
        assertEquals("S_T_METRIC", snapshot.getString("snapshotId"));
        // Rows come in the order 55, 33, 22, as the descending sort asks, and hold only the two
        // selected columns.
        assertEquals(JSON.parseArray("[{\"product\":\"Phone\",\"sales_qty\":55},{\"product\":\"Tablet\",\"sales_qty\":33},{\"product\":\"Laptop\",\"sales_qty\":22}]"),
                snapshot.getJSONObject("context").getJSONArray("pullData").getJSONObject(0).getJSONObject("data").getJSONArray("data"));
    }

    @Test
    void eachTracedRequestCarriesItsOwnTraceId() {
        String scene = "SC_T_" + UUID.randomUUID();
        for (int i = 0; i < 2; i++) {
            // Two identical requests under a fresh scene code; their echoes are later found by
            // that code in their content.
            post("/instant/agileData", ADMIN, "{\"tenantId\":\"T100\",\"sceneCode\":\"" + scene + "\",\"question\":\"?\"}");
        }
        List<String> traceIds = remote().echoes.stream().filter(e -> String.valueOf(e.getString("content")).contains(scene))
                .map(e -> e.getString("pixBackendId")).collect(Collectors.toList());
        assertEquals(2, traceIds.size());
        // A trace id is 32 lowercase hex digits; the id itself is the failure message.
        assertTrue(traceIds.get(0).matches("[0-9a-f]{32}"), traceIds.get(0));
        assertNotEquals(traceIds.get(0), traceIds.get(1));
    }

    /**
     * Wraps the named parameters in braces, posts them as ADMIN and returns the raw body.
     */
    private String call(String method, String namedParameters) {
        return post(SERVICE + method, ADMIN, "{" + namedParameters + "}").getBody();
    }
}
