package com.drarenor.smartdata.agiledataengine.service;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.app.service.DWService;
import com.drarenor.app.service.restful.DWRequestMapping;
import com.drarenor.app.service.restful.DWRequestMethod;
import com.drarenor.app.service.restful.DWRestfulService;
import com.drarenor.smartdata.agiledataengine.pojo.request.BatchScheduleReq;
import com.drarenor.smartdata.agiledataengine.pojo.request.ExeTriggerReq;
import com.drarenor.smartdata.agiledataengine.pojo.request.ScheduleReq;
import com.drarenor.smartdata.agiledataengine.pojo.request.ScheduleUpdateReq;

/**
 * 调度服务
 */
@DWRestfulService
public interface IScheduleOpsService extends DWService {


    /**
     * 调度建立
     */
    @DWRequestMapping(path = "/schedule", method = DWRequestMethod.POST)
    void create(BatchScheduleReq batchSchedule);

    /**
     * 调度删除
     */
    @DWRequestMapping(path = "/schedule", method = DWRequestMethod.DELETE)
    void delete(ScheduleReq schedule);

    /**
     * 调度查询
     */
    @DWRequestMapping(path = "/schedule/query", method = DWRequestMethod.POST)
    JSONObject getSchedule(ScheduleReq schedule);

    /**
     * 调度编辑
     */
    @DWRequestMapping(path = "/schedule", method = DWRequestMethod.PUT)
    void edit(ScheduleUpdateReq schedule);

    /**
     * 调度停止
     */
    @DWRequestMapping(path = "/schedule/stop", method = DWRequestMethod.POST)
    void stop(ScheduleReq schedule);

    /**
     * 调度开始
     */
    @DWRequestMapping(path = "/schedule/start", method = DWRequestMethod.POST)
    void start(ScheduleReq schedule);

    /**
     * 补单
     */
    @DWRequestMapping(path = "/schedule/executeTrigger", method = DWRequestMethod.POST)
    void executeTrigger(ExeTriggerReq exeTrigger);


}
