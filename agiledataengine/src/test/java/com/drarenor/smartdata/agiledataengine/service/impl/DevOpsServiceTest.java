/*
 * Runs against the full engine from EngineTest: two rules are scheduled over HTTP, their rows in
 * sd_schedule_detail are marked invalid, and clearDirtyData is called naming only one of them plus
 * an unknown rule id. The scheduler is then read directly: the named rule's schedules are gone,
 * the other's remain, and a DevOps delete log with status 1 appears. A call naming no rule must
 * leave the remaining schedule alone.
 */
package com.drarenor.smartdata.agiledataengine.service.impl;

import com.drarenor.app.schedule.DWScheduler;
import com.drarenor.smartdata.agiledataengine.EngineTest;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;

class DevOpsServiceTest extends EngineTest {

    private static final String CLEAR = "/restful/service/AgileDataEngine/IDevOpsService/clearDirtyData";

    @Autowired
    @Qualifier("dw-dataSource")
    private DataSource dataSource;

    @Autowired
    private DWScheduler scheduler;

    @Test
    void clearingDirtyDataRemovesTheInvalidatedSchedulesOfTheRules() throws InterruptedException {
        JdbcTemplate db = new JdbcTemplate(dataSource);
        // Random rule ids keep runs on a shared database apart.
        String dirty = "T_OPS_" + UUID.randomUUID();
        String kept = "T_OPS_" + UUID.randomUUID();
        for (String rule : new String[]{dirty, kept}) {
            post("/schedule", ADMIN, "{\"tenantId\":\"T100\",\"ruleList\":[{\"ruleId\":\"" + rule + "\",\"triggers\":[{\"time\":\"8,30,0\",\"day_of_week\":\"1,5\"}]}]}");
        }
        List<String> dirtyIds = db.queryForList("select instance_id from sd_schedule_detail where rule_id = ?", String.class, dirty);
        List<String> keptIds = db.queryForList("select instance_id from sd_schedule_detail where rule_id = ?", String.class, kept);
        // a row invalidated while its schedule stayed registered
        db.update("update sd_schedule_detail set valid = 0 where rule_id in (?, ?)", dirty, kept);

        // The unknown rule id does not fail the request; the reply is still 200.
        assertEquals(200, post(CLEAR, ADMIN, "{\"req\":{\"tenantId\":\"T100\",\"ruleIds\":[\"" + dirty + "\",\"T_OPS_UNKNOWN\"]}}").getStatusCodeValue());
        assertEquals(Collections.emptyList(), scheduler.getSchedules(dirtyIds));
        assertEquals(1, scheduler.getSchedules(keptIds).size());
        String logged = "select count(*) from sd_schedule_log where schedule_id = ? and caller = 'DevOps' and call_type = 4 and status = 1";
        // The log row may arrive after the reply, so this polls up to 20 times at 100 ms, about
        // two seconds, before asserting a single row.
        for (int i = 0; i < 20 && db.queryForObject(logged, Integer.class, dirtyIds.get(0)) == 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(1, db.queryForObject(logged, Integer.class, dirtyIds.get(0)));

        // no rule named: nothing to clear
        assertEquals(200, post(CLEAR, ADMIN, "{\"req\":{\"tenantId\":\"T100\"}}").getStatusCodeValue());
        assertEquals(1, scheduler.getSchedules(keptIds).size());
        // Removes the kept schedule so it does not stay registered with the shared scheduler.
        scheduler.deleteSchedules(keptIds);
    }
}
