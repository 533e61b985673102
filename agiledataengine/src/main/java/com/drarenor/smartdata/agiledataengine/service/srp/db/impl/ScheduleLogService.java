/*
 * Records one schedule log entry per call, built from the arguments plus the current time, and
 * stores it through IScheduleLogDao.
 */
package com.drarenor.smartdata.agiledataengine.service.srp.db.impl;

import com.drarenor.smartdata.agiledataengine.core.util.LocalTimeUtil;
import com.drarenor.smartdata.agiledataengine.repository.dao.IScheduleLogDao;
import com.drarenor.smartdata.agiledataengine.repository.model.ScheduleLogModel;
import com.drarenor.smartdata.agiledataengine.service.srp.db.IScheduleLogService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service("ScheduleLogService")
public class ScheduleLogService implements IScheduleLogService {
    @Autowired
    private IScheduleLogDao scheduleLogDao;

    /**
     * Runs on the taskExecutor pool when called through the Spring proxy, so the caller does not
     * wait and a DAO failure is not thrown back to it.
     */
    @Async("taskExecutor")
    @Override
    public void saveScheduleLog(String scheduleId, int callType, String caller, int status) {
        // The current time is read twice, once for each timestamp field, so the two values can
        // differ slightly.
        ScheduleLogModel logModel = new ScheduleLogModel(scheduleId,
                LocalTimeUtil.getCurrentDateTime(),
                LocalTimeUtil.getCurrentDateTime(),
                status,
                caller,
                callType);
        scheduleLogDao.saveScheduleLog(logModel);
    }
}
