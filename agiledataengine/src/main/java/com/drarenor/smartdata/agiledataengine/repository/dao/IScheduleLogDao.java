/*
 * Declares a single write operation that persists one schedule log record.
 */
package com.drarenor.smartdata.agiledataengine.repository.dao;

import com.drarenor.smartdata.agiledataengine.repository.model.ScheduleLogModel;

public interface IScheduleLogDao {
    void saveScheduleLog(ScheduleLogModel scheduleLog);
}
