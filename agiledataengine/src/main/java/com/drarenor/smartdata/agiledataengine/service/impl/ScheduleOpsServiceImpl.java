/*
 * Each endpoint forwards its request to the facade method of the same purpose and returns that
 * method's result unchanged. No validation, mapping or error handling is done here, so the facade
 * alone decides each endpoint's behaviour and exceptions.
 */
package com.drarenor.smartdata.agiledataengine.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.smartdata.agiledataengine.pojo.request.BatchScheduleReq;
import com.drarenor.smartdata.agiledataengine.pojo.request.ExeTriggerReq;
import com.drarenor.smartdata.agiledataengine.pojo.request.ScheduleReq;
import com.drarenor.smartdata.agiledataengine.pojo.request.ScheduleUpdateReq;
import com.drarenor.smartdata.agiledataengine.service.IScheduleOpsService;
import com.drarenor.smartdata.agiledataengine.service.facade.IScheduleFacadeService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The schedule REST endpoints; the work is ScheduleFacadeService's.
 */
@Service("scheduleOpsService")
public class ScheduleOpsServiceImpl implements IScheduleOpsService {

    @Autowired
    private IScheduleFacadeService scheduleFacadeService;

    @Override
    public void create(BatchScheduleReq batchSchedule) {
        // Creation takes a batch, unlike the single-schedule requests of the other endpoints.
        scheduleFacadeService.createSchedule(batchSchedule);
    }

    @Override
    public void delete(ScheduleReq schedule) {
        scheduleFacadeService.deleteSchedule(schedule);
    }

    @Override
    public JSONObject getSchedule(ScheduleReq schedule) {
        return scheduleFacadeService.getSchedule(schedule);
    }

    @Override
    public void edit(ScheduleUpdateReq schedule) {
        // The only endpoint that pulls a field out of its request, passing the enable status as a
        // separate argument next to the request itself.
        scheduleFacadeService.updateSchedule(schedule, schedule.getEnableStatus());
    }

    @Override
    public void stop(ScheduleReq schedule) {
        scheduleFacadeService.stopSchedule(schedule);
    }

    @Override
    public void start(ScheduleReq schedule) {
        scheduleFacadeService.startSchedule(schedule);
    }

    @Override
    public void executeTrigger(ExeTriggerReq exeTrigger) {
        // Passes the trigger request to the facade's executeTrigger unchanged.
        scheduleFacadeService.executeTrigger(exeTrigger);
    }
}
