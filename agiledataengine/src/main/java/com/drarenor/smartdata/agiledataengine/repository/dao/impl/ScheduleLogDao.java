/*
 * Writes one schedule-call log row into sd_schedule_log by passing the model's six getter values
 * to the inherited update method as the insert's bind values.
 */
package com.drarenor.smartdata.agiledataengine.repository.dao.impl;

import com.drarenor.smartdata.agiledataengine.core.base.BaseDao;
import com.drarenor.smartdata.agiledataengine.repository.dao.IScheduleLogDao;
import com.drarenor.smartdata.agiledataengine.repository.model.ScheduleLogModel;

import org.springframework.stereotype.Repository;

@Repository
public class ScheduleLogDao extends BaseDao implements IScheduleLogDao {

    @Override
    public void saveScheduleLog(ScheduleLogModel scheduleLog) {
        String insert = "insert into sd_schedule_log (schedule_id,create_time,update_time,status,caller,call_type) values (?,?,?,?,?,?)";
        // Arguments follow the column list one for one, so reordering the columns or the getters
        // without the other would put values into the wrong columns.
        this.update(insert, scheduleLog.getScheduleId(), scheduleLog.getCreateTime(), scheduleLog.getUpdateTime(),
                scheduleLog.getStatus(), scheduleLog.getCaller(), scheduleLog.getCallType());
    }
}
