/*
 * Takes one rule through the schedule HTTP API from creation to deletion and checks each step in
 * three places: the valid rows of sd_schedule_detail, the /schedule/query reply and, for a manual
 * trigger, a message on a RabbitMQ queue. An edit must keep a trigger whose definition is
 * unchanged under its instance id, replace the others and re-enable the stopped rule. A second
 * rule with a repeat trigger lacking its frequency shows that a refused create stores nothing.
 */
package com.drarenor.smartdata.agiledataengine.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.smartdata.agiledataengine.EngineTest;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.support.CronExpression;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ScheduleOpsServiceTest extends EngineTest {

    /**
     * Time is hour, minute, second; days 1 and 5 give the cron MON,FRI expected below.
     */
    private static final String WEEKLY = "{\"time\":\"8,30,0\",\"day_of_week\":\"1,5\"}";

    @Autowired
    @Qualifier("dw-dataSource")
    private DataSource dataSource;

    @Autowired
    private RabbitTemplate rabbitTemplate;

    @Test
    void schedulesAreStoredRegisteredEditedPausedTriggeredAndDeleted() {
        JdbcTemplate db = new JdbcTemplate(dataSource);
        String rule = "T_RULE_" + UUID.randomUUID();
        String body = "{\"tenantId\":\"T100\",\"ruleList\":[{\"ruleId\":\"" + rule + "\",\"actionId\":\"A_SALES\",\"caller\":\"test\",\"triggers\":["
                + WEEKLY + ",{\"time\":\"23,45,15\",\"day_of_month\":\"1,15\"}]}]}";
        assertEquals(200, post("/schedule", ADMIN, body).getStatusCodeValue());
        LocalDateTime now = LocalDateTime.now();
        // Two triggers give two valid rows, keyed by instance id with the stored triggers text.
        Map<String, String> rows = valid(db, rule);
        assertEquals(2, rows.size());

        JSONObject schedules = query(rule);
        // The query reports enable_status for the whole rule at the top level.
        assertEquals("Y", schedules.getString("enable_status"));
        // The weekly trigger next fires on the first Monday or Friday at 08:30:00 after now.
        assertEquals(format(CronExpression.parse("0 30 8 ? * MON,FRI").next(now)), byType(schedules).get("2").get(0).getString("next_fire_time"));

        post("/schedule/stop", ADMIN, "{\"ruleId\":\"" + rule + "\"}");
        assertEquals("N", query(rule).getString("enable_status"));

        // the weekly trigger stays, the monthly one goes, a one-off comes; the kept one starts again
        call(HttpMethod.PUT, "/schedule", ADMIN, "{\"tenantId\":\"T100\",\"ruleId\":\"" + rule + "\",\"actionId\":\"A_SALES\",\"triggers\":["
                + WEEKLY + ",{\"assign_time\":\"2099-01-02 03:04:05\"}]}");
        Map<String, String> edited = valid(db, rule);
        assertEquals(2, edited.size());
        // Picks the weekly row by the dayOfWeek key in its stored triggers text.
        String weekly = rows.entrySet().stream().filter(e -> e.getValue().contains("dayOfWeek")).findFirst().get().getKey();
        // The same instance id after the edit shows the unchanged trigger was kept, not recreated.
        assertTrue(edited.containsKey(weekly));
        JSONObject after = query(rule);
        assertEquals("Y", after.getString("enable_status"));
        assertEquals("2099-01-02 03:04:05", byType(after).get("1").get(0).getString("next_fire_time"));
        assertEquals("Y", byType(after).get("2").get(0).getJSONObject("data").getString("enable_status"));

        // Fires the kept weekly instance by hand with an extra scheduleParam; a message naming the
        // rule must appear on the build queue.
        post("/schedule/executeTrigger", ADMIN, "{\"tenantId\":\"T100\",\"ruleId\":\"" + rule + "\",\"instanceId\":\"" + weekly
                + "\",\"scheduleParam\":{\"region\":\"East\"}}");
        assertEquals(weekly, triggered(rule).getString("instanceId"));

        // a repeat trigger without its frequency: the platform refuses it and nothing is kept
        String broken = "T_RULE_" + UUID.randomUUID();
        ResponseEntity<String> refused = post("/schedule", ADMIN, "{\"tenantId\":\"T100\",\"ruleList\":[{\"ruleId\":\"" + broken
                + "\",\"triggers\":[" + WEEKLY + ",{\"repeat_type\":\"1\",\"start_time\":\"2024-01-01 00:00:00\"}]}]}");
        // Refusal code of the platform; the zero count shows the valid weekly trigger of the same
        // request was not stored either.
        assertEquals("P.ADE.500.0002", JSON.parseObject(refused.getBody()).getString("code"));
        assertEquals(0, db.queryForObject("select count(*) from sd_schedule_detail where rule_id = ?", Integer.class, broken));

        call(HttpMethod.DELETE, "/schedule", ADMIN, "{\"ruleId\":\"" + rule + "\"}");
        assertEquals(0, valid(db, rule).size());
        // Once deleted, the rule's query answers an empty object.
        assertEquals("{}", post("/schedule/query", ADMIN, "{\"ruleId\":\"" + rule + "\"}").getBody());
    }

    private JSONObject query(String rule) {
        return JSON.parseObject(post("/schedule/query", ADMIN, "{\"ruleId\":\"" + rule + "\"}").getBody());
    }

    /**
     * Groups by schedule_type, since one rule can hold several schedules of the same type.
     */
    private static Map<String, List<JSONObject>> byType(JSONObject schedules) {
        return schedules.getJSONArray("dataList").stream().map(JSONObject.class::cast)
                .collect(Collectors.groupingBy(s -> s.getJSONObject("data").getString("schedule_type")));
    }

    /**
     * Only rows with valid = 1 count; toMap throws if an instance id repeats.
     */
    private static Map<String, String> valid(JdbcTemplate db, String rule) {
        return db.queryForList("select instance_id, triggers from sd_schedule_detail where rule_id = ? and valid = 1", rule).stream()
                .collect(Collectors.toMap(r -> (String) r.get("instance_id"), r -> (String) r.get("triggers")));
    }

    /** The trigger message of the rule on the module's queue (older messages of other runs are skipped). */
    private JSONObject triggered(String rule) {
        // Up to 20 reads of one second each; if none matches, the test fails naming the rule.
        for (int i = 0; i < 20; i++) {
            Object message = rabbitTemplate.receiveAndConvert("athena.event.message.ade.build", 1000);
            if (message instanceof Map && rule.equals(((Map<?, ?>) message).get("ruleId"))) {
                return new JSONObject((Map<String, Object>) message);
            }
        }
        throw new AssertionError("no trigger message for " + rule);
    }

    private static String format(LocalDateTime time) {
        return DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").format(time);
    }
}
