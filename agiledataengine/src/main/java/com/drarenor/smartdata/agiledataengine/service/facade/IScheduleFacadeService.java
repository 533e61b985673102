package com.drarenor.smartdata.agiledataengine.service.facade;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.smartdata.agiledataengine.pojo.request.BatchScheduleReq;
import com.drarenor.smartdata.agiledataengine.pojo.request.CrossReq;
import com.drarenor.smartdata.agiledataengine.pojo.request.ExeTriggerReq;
import com.drarenor.smartdata.agiledataengine.pojo.request.ScheduleReq;
import com.drarenor.smartdata.agiledataengine.pojo.request.ScheduleUpdateReq;

/**
 * @ClassName IScheduleFacadeService
 * @Description 创建 启动 编辑 更新 删除 排程相关接口
 */
public interface IScheduleFacadeService {
    /**
     * 方法描述 创建定时任务，产生定时任务到数据库
     */
    void createSchedule(BatchScheduleReq batchRequest);

    /**
     * 方法描述 更新定时任务，删除或增加对应定时规则存入数据库
     */
    void updateSchedule(ScheduleUpdateReq rule, String enable_status);

    /**
     * 方法描述 删除定时任务，删除对应定时规则
     */
    void deleteSchedule(ScheduleReq rule);

    /**
     * 方法描述 查询定时任务信息
     */
    JSONObject getSchedule(ScheduleReq rule);

    /**
     * 方法描述 暂停定时任务
     */
    void stopSchedule(ScheduleReq rule);

    /**
     * 方法描述 启动定时任务
     */
    void startSchedule(ScheduleReq rule);

    /**
     * 跨实例删除定时任务
     */
    void deleteScheduleCross(CrossReq req);

    /**
     * 单次触发定时任务（不改变原定时任务设置）
     */
    void executeTrigger(ExeTriggerReq req);

}
