package com.drarenor.smartdata.agiledataengine.service.srp.db;

/**
 * Writes one log entry for a schedule call with its caller and status.
 */
public interface IScheduleLogService {
    /**
     * @param scheduleId
     * @param status
     * @Description 保存排程日志
     */
    void saveScheduleLog(String scheduleId, int callType, String caller, int status);
}
