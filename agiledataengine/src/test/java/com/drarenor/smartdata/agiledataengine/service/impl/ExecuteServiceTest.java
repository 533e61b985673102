/*
 * Creates a one-off schedule two seconds ahead through the HTTP API, then polls the schedule query
 * until it has fired once and holds a last result. The same instance is then run by
 * postExecuteRemoteJob with its instance id and by the agileSubscribe xxl-job handler under a
 * hand-built XxlJobContext. Each of these runs ends in REFUSED, while a plain post given only the
 * rule id finds no schedule.
 */
package com.drarenor.smartdata.agiledataengine.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.smartdata.agiledataengine.EngineTest;
import com.drarenor.smartdata.agiledataengine.jobhandler.AgileSubscribeJobHandler;
import com.xxl.job.core.context.XxlJobContext;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.UUID;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * A fired schedule runs its trans rule for the schedule's tenant; the tenant profile comes from
 * the licence key, which the knowledge map refuses here, so every run ends in that refusal.
 */
class ExecuteServiceTest extends EngineTest {

    /**
     * Code and message the run reports when the licence key lookup fails, compared verbatim.
     */
    private static final String REFUSED = "P.ADE.100.0002 调用KM获取LicenseKey失败";
    private static final String SERVICE = "/restful/service/AgileDataEngine/IExecuteService/";

    @Autowired
    @Qualifier("dw-dataSource")
    private DataSource dataSource;

    @Autowired
    private AgileSubscribeJobHandler agileSubscribe;

    @Test
    void firedSchedulesRunTheRuleUpToTheRefusedLicenceKey() throws InterruptedException {
        String rule = "T_EXEC_" + UUID.randomUUID();
        // Two seconds ahead at second precision, so the schedule fires inside the poll window and
        // previous_fire_time equals this text.
        String at = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").format(LocalDateTime.now().plusSeconds(2));
        post("/schedule", ADMIN, "{\"tenantId\":\"T100\",\"ruleList\":[{\"ruleId\":\"" + rule + "\",\"scheduleParam\":{\"data\":[{\"region\":\"East\",\"amount\":1}]},"
                + "\"triggers\":[{\"assign_time\":\"" + at + "\"}]}]}");
        String instanceId = new JdbcTemplate(dataSource).queryForObject("select instance_id from sd_schedule_detail where rule_id = ?", String.class, rule);

        JSONObject fired = null;
        // Up to 40 polls of 250 ms, about ten seconds; a schedule is kept only when fire_count is
        // 1 and last_result is set.
        for (int i = 0; i < 40 && fired == null; i++) {
            Thread.sleep(250);
            JSONObject schedule = JSON.parseObject(post("/schedule/query", ADMIN, "{\"ruleId\":\"" + rule + "\"}").getBody())
                    .getJSONArray("dataList").getJSONObject(0);
            fired = schedule.getIntValue("fire_count") == 1 && schedule.get("last_result") != null ? schedule : null;
        }
        assertEquals(at, fired.getString("previous_fire_time"));
        assertFalse(fired.getJSONObject("last_result").getBooleanValue("success"));
        assertEquals(REFUSED, fired.getJSONObject("last_result").getString("message"));

        // Sent with no user (null) and keyed only by the instance id.
        JSONObject remote = JSON.parseObject(post(SERVICE + "postExecuteRemoteJob", null, "{\"params\":{\"instance_id\":\"" + instanceId + "\"}}").getBody());
        assertEquals(REFUSED, remote.getString("message"));
        // Given only a ruleId, post finds no schedule and its message names a null schedule.
        JSONObject unknown = JSON.parseObject(post(SERVICE + "post", null, "{\"params\":{\"ruleId\":\"" + rule + "\"}}").getBody());
        assertEquals("schedule null is not valid", unknown.getString("message"));

        // the xxl-job handler (cloud mode) runs the same refresh from the job's {"instance_id"}
        XxlJobContext.setXxlJobContext(new XxlJobContext(1, "{\"instance_id\":\"" + instanceId + "\"}", null, 0, 1));
        agileSubscribe.agileSubscribe();
        // The handler reports failure through the context instead of throwing; the context is held
        // per thread, so it is cleared afterwards to keep it out of later tests.
        assertEquals(XxlJobContext.HANDLE_CODE_FAIL, XxlJobContext.getXxlJobContext().getHandleCode());
        assertEquals(REFUSED, XxlJobContext.getXxlJobContext().getHandleMsg());
        XxlJobContext.setXxlJobContext(null);
    }
}
