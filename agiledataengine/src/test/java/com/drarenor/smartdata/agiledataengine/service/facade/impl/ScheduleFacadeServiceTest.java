/*
 * Unit-tests ScheduleFacadeService without a Spring context: the constructor takes the log and
 * define services, and ReflectionTestUtils writes the config and client into private fields. The
 * deploy-cloud value from XxlJobConfig picks the path: "local" registers triggers with a real
 * DWScheduler behind DwScheduleClient, and "cloud" sends them to ExecutorAdminClient as xxl-job
 * jobs. Each test builds a request, calls the facade, then checks saved rows, registered jobs and
 * log calls through captured arguments.
 */
package com.drarenor.smartdata.agiledataengine.service.facade.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.app.container.exceptions.DWRuntimeException;
import com.drarenor.app.schedule.DWScheduler;
import com.drarenor.smartdata.agiledataengine.client.ExecutorAdminClient;
import com.drarenor.smartdata.agiledataengine.client.impl.DwScheduleClient;
import com.drarenor.smartdata.agiledataengine.core.config.XxlJobConfig;
import com.drarenor.smartdata.agiledataengine.pojo.request.BatchScheduleReq;
import com.drarenor.smartdata.agiledataengine.pojo.request.ScheduleDetailModel;
import com.drarenor.smartdata.agiledataengine.pojo.request.ScheduleReq;
import com.drarenor.smartdata.agiledataengine.pojo.request.ScheduleUpdateReq;
import com.drarenor.smartdata.agiledataengine.pojo.request.TriggerReq;
import com.drarenor.smartdata.agiledataengine.pojo.request.xxl.XxlJobInfo;
import com.drarenor.smartdata.agiledataengine.service.srp.db.IScheduleDefineService;
import com.drarenor.smartdata.agiledataengine.service.srp.db.IScheduleLogService;
import com.xxl.job.core.biz.model.ReturnT;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.springframework.scheduling.support.CronExpression;
import org.springframework.test.util.ReflectionTestUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

class ScheduleFacadeServiceTest {

    /**
     * Matches the next_fire_time text the scheduler returns, so expected instants can be compared
     * as strings.
     */
    private static final DateTimeFormatter SHOW = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * In local mode each trigger becomes a platform schedule whose type follows the trigger's
     * fields (assign time 1, week days 2, repeat 3) and fires when those fields say.
     */
    @Test
    void localTriggersBecomePlatformSchedulesOfTheirType() {
        IScheduleDefineService defineService = mock(IScheduleDefineService.class);
        XxlJobConfig xxlJobConfig = mock(XxlJobConfig.class);
        // With "local" the facade registers schedules through dapClient, not through the xxl-job
        // admin client.
        when(xxlJobConfig.getDeployCloud()).thenReturn("local");
        // A real scheduler computes the fire times; it is destroyed once the registered schedules
        // have been read.
        DWScheduler scheduler = new DWScheduler();
        DwScheduleClient dapClient = new DwScheduleClient();
        ReflectionTestUtils.setField(dapClient, "scheduler", scheduler);
        ScheduleFacadeService facade = new ScheduleFacadeService(mock(IScheduleLogService.class), defineService);
        ReflectionTestUtils.setField(facade, "xxlJobConfig", xxlJobConfig);
        ReflectionTestUtils.setField(facade, "dapClient", dapClient);

        TriggerReq once = new TriggerReq();
        once.setAssignTime("2099-01-02 03:04:05");
        TriggerReq weekly = new TriggerReq();
        // Time is hour, minute, second, and days 1 and 5 are expected to fire as MON and FRI.
        weekly.setTime("8,30,0");
        weekly.setDayOfWeek("1,5");
        TriggerReq repeat = new TriggerReq();
        // Repeats every 15 minutes from a past start, so the next fire is the next quarter hour
        // after now.
        repeat.setRepeatType("1");
        repeat.setStartTime("2024-01-01 00:00:00");
        repeat.setFrequency("15");
        ScheduleUpdateReq rule = new ScheduleUpdateReq();
        rule.setRuleId("rule-1");
        rule.setTriggers(Arrays.asList(once, weekly, repeat));
        BatchScheduleReq request = new BatchScheduleReq();
        request.setTenantId("tenant-1");
        request.setRuleList(Arrays.asList(rule));
        // Reference time for the expected fire times, read just before the schedules are created.
        LocalDateTime now = LocalDateTime.now();
        facade.createSchedule(request);

        ArgumentCaptor<ScheduleDetailModel> saved = ArgumentCaptor.forClass(ScheduleDetailModel.class);
        // Three triggers give three saved rows, each saved with false in local mode, where the
        // cloud test sees true.
        verify(defineService, times(3)).saveScheduleDefine(saved.capture(), eq(false));
        // Looks up the registered schedules by the saved instance ids and keys them by
        // schedule_type; toMap throws on a repeated key, so each trigger must get a distinct type.
        Map<String, JSONObject> byType = JSON.parseObject(dapClient.getQuartz(saved.getAllValues().stream()
                        .map(ScheduleDetailModel::getInstanceId).collect(Collectors.toList())))
                .getJSONArray("response").stream().map(JSONObject.class::cast)
                .collect(Collectors.toMap(s -> s.getJSONObject("data").getString("schedule_type"), s -> s));
        scheduler.destroy();

        // A one-off fires exactly at its assign time.
        assertEquals("2099-01-02 03:04:05", byType.get("1").getString("next_fire_time"));
        assertEquals(SHOW.format(CronExpression.parse("0 30 8 ? * MON,FRI").next(now)), byType.get("2").getString("next_fire_time"));
        // Example: at 10:37:42 the minute rounds down to 30, giving 10:30:00, and adding 15 gives
        // 10:45:00.
        LocalDateTime quarter = now.withSecond(0).withNano(0).withMinute(now.getMinute() / 15 * 15).plusMinutes(15);
        assertEquals(SHOW.format(quarter), byType.get("3").getString("next_fire_time"));
        // The repeat schedule starts enabled and its schedule_param carries the rule id.
        assertEquals("Y", byType.get("3").getJSONObject("data").getString("enable_status"));
        assertEquals("rule-1", byType.get("3").getJSONObject("data").getJSONObject("schedule_param").getString("ruleId"));
    }

    /**
     * Outside local mode each trigger becomes an xxl-job running agileSubscribe on the trigger's
     * cron with the schedule's instance_id; only jobs the admin accepted are stored, with their
     * job id and the schedule parameter the handler reads back; a refused job fails the request.
     */
    @Test
    void cloudTriggersBecomeAgileSubscribeJobsOnTheirCron() {
        IScheduleDefineService defineService = mock(IScheduleDefineService.class);
        IScheduleLogService logService = mock(IScheduleLogService.class);
        ExecutorAdminClient admin = mock(ExecutorAdminClient.class);
        // Code 200 means accepted; the content "42" is the job id the facade must store.
        ReturnT<String> accepted = new ReturnT<>(200, null);
        accepted.setContent("42");
        // The first add is accepted and the second refused with 500, so the two triggers split
        // into one success and one failure.
        when(admin.add(any())).thenReturn(accepted, new ReturnT<>(500, "refused"));
        ScheduleFacadeService facade = cloudFacade(logService, defineService, admin);

        TriggerReq weekly = new TriggerReq();
        weekly.setTime("8,30,0");
        weekly.setDayOfWeek("1,5");
        TriggerReq monthly = new TriggerReq();
        // Hour 23, minute 45, second 15 with days of month 1 and 15 become "15 45 23 1,15 * ?":
        // the day-of-month form wins and the weekday value is dropped.
        monthly.setTime("23,45,15");
        monthly.setDayOfWeek("2");
        monthly.setDayOfMonth("1,15");
        ScheduleUpdateReq rule = new ScheduleUpdateReq();
        rule.setRuleId("rule-1");
        rule.setScheduleParam(JSON.parseObject("{\"region\":\"East\"}"));
        rule.setTriggers(Arrays.asList(weekly, monthly));
        BatchScheduleReq request = new BatchScheduleReq();
        request.setTenantId("tenant-1");
        request.setRuleList(Arrays.asList(rule));
        // The refused job makes createSchedule throw, yet both adds have been attempted by then.
        assertThrows(DWRuntimeException.class, () -> facade.createSchedule(request));

        ArgumentCaptor<XxlJobInfo> jobs = ArgumentCaptor.forClass(XxlJobInfo.class);
        verify(admin, times(2)).add(jobs.capture());
        XxlJobInfo job = jobs.getAllValues().get(0);
        assertEquals("0 30 8 ? * MON,FRI", job.getScheduleConf());
        assertEquals("15 45 23 1,15 * ?", jobs.getAllValues().get(1).getScheduleConf());
        assertEquals("agileSubscribe", job.getExecutorHandler());
        // Job group comes from XxlJobConfig, 7 in cloudFacade, and the author is the tenant id.
        assertEquals(7, job.getJobGroup());
        assertEquals("tenant-1", job.getAuthor());
        // The executor parameter is JSON whose instance_id ties the job to its saved row.
        String instanceId = JSON.parseObject(job.getExecutorParam()).getString("instance_id");

        ArgumentCaptor<ScheduleDetailModel> saved = ArgumentCaptor.forClass(ScheduleDetailModel.class);
        // Only the accepted job is saved, once and with true; the refused one is never stored.
        verify(defineService).saveScheduleDefine(saved.capture(), eq(true));
        assertEquals(instanceId, saved.getValue().getInstanceId());
        assertEquals("42", saved.getValue().getJobId());
        JSONObject param = JSON.parseObject(saved.getValue().getScheduleParam());
        assertEquals("rule-1", param.getString("ruleId"));
        assertEquals("East", param.getJSONObject("scheduleParam").getString("region"));
        // Log type 1 with caller MonitorEngine: status 1 for the accepted instance, status 0 for
        // the refused one, and never the text "null" as an instance id.
        verify(logService).saveScheduleLog(eq(instanceId), eq(1), eq("MonitorEngine"), eq(1));
        verify(logService).saveScheduleLog(any(), eq(1), eq("MonitorEngine"), eq(0));
        verify(logService, never()).saveScheduleLog(eq("null"), anyInt(), any(), anyInt());
    }

    /**
     * Outside local mode a delete keeps the row of a job the admin did not remove, logs it as
     * failed and fails the request; the removed job's row is deleted.
     */
    @Test
    void cloudDeleteKeepsTheRowOfAJobTheAdminDidNotRemove() {
        IScheduleDefineService defineService = mock(IScheduleDefineService.class);
        IScheduleLogService logService = mock(IScheduleLogService.class);
        ExecutorAdminClient admin = mock(ExecutorAdminClient.class);
        // remove is stubbed with ints that match the rows' string job ids "1" and "2".
        when(admin.remove(1)).thenReturn(new ReturnT<>(500, "refused"));
        when(admin.remove(2)).thenReturn(new ReturnT<>(200, null));
        ScheduleDetailModel refused = new ScheduleDetailModel();
        refused.setInstanceId("I1");
        refused.setJobId("1");
        ScheduleDetailModel removed = new ScheduleDetailModel();
        removed.setInstanceId("I2");
        removed.setJobId("2");
        // Rows are looked up with true, the flag the cloud create also saves with.
        when(defineService.getScheduleInfoByRuleId("rule-1", true)).thenReturn(Arrays.asList(refused, removed));
        ScheduleFacadeService facade = cloudFacade(logService, defineService, admin);
        ScheduleReq rule = new ScheduleReq();
        rule.setRuleId("rule-1");

        // The refused removal fails the whole request.
        assertThrows(DWRuntimeException.class, () -> facade.deleteSchedule(rule));
        // The verification waits up to five seconds, so the row delete may finish after
        // deleteSchedule returns.
        verify(defineService, timeout(5000)).deleteScheduleDefine("I2");
        verify(defineService, never()).deleteScheduleDefine("I1");
        // Log type 4 marks a delete: status 0 for the row that is kept, 1 for the one removed.
        verify(logService).saveScheduleLog("I1", 4, "MonitorEngine", 0);
        verify(logService).saveScheduleLog("I2", 4, "MonitorEngine", 1);
    }

    /** The facade outside local mode (xxl-job group 7) on the given mocks. */
    private static ScheduleFacadeService cloudFacade(IScheduleLogService logService, IScheduleDefineService defineService,
                                                     ExecutorAdminClient admin) {
        XxlJobConfig xxlJobConfig = mock(XxlJobConfig.class);
        // "cloud" selects the xxl-job path, and created jobs are expected to carry group 7.
        when(xxlJobConfig.getDeployCloud()).thenReturn("cloud");
        when(xxlJobConfig.getJobGroupId()).thenReturn(7);
        ScheduleFacadeService facade = new ScheduleFacadeService(logService, defineService);
        ReflectionTestUtils.setField(facade, "xxlJobConfig", xxlJobConfig);
        ReflectionTestUtils.setField(facade, "executorAdminClient", admin);
        return facade;
    }
}
