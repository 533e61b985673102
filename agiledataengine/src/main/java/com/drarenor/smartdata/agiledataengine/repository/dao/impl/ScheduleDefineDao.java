/*
 * Stores schedule detail rows in sd_schedule_detail through BaseDao and uses the valid flag as a
 * soft delete. deleteScheduleDefine sets valid to 0. Most reads keep only rows with valid = 1,
 * while getInvalidScheduleInfoByRuleId reads the valid = 0 rows instead. Rows are looked up by
 * rule id or by instance id. Every statement ends with a -${...} marker, which goes to BaseDao as
 * part of the SQL text.
 */
package com.drarenor.smartdata.agiledataengine.repository.dao.impl;

import com.drarenor.smartdata.agiledataengine.core.base.BaseDao;
import com.drarenor.smartdata.agiledataengine.pojo.request.ScheduleDetailModel;
import com.drarenor.smartdata.agiledataengine.repository.dao.IScheduleDefineDao;

import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class ScheduleDefineDao extends BaseDao implements IScheduleDefineDao {

    @Override
    public void saveScheduleDefine(ScheduleDetailModel model, boolean isXxlJob) {
        // With isXxlJob the insert also writes job_id and schedule_param, so it binds nine values
        // instead of seven; the bind order must match the column list.
        if(isXxlJob) {
            String insert = "insert into sd_schedule_detail (rule_id,tenantid,instance_id,action_id,triggers,caller,valid, job_id, schedule_param -${tenantName}) values (?,?,?,?,?,?,?,?,? -${tenantValue})";
            this.update(insert,model.getRuleId(),model.getTenantId(),model.getInstanceId(),model.getActionId(),model.getTriggers(),model.getCaller(),model.getValid(), model.getJobId(), model.getScheduleParam());
        }
        else {
            String insert = "insert into sd_schedule_detail (rule_id,tenantid,instance_id,action_id,triggers,caller,valid -${tenantName}) values (?,?,?,?,?,?,? -${tenantValue})";
            this.update(insert,model.getRuleId(),model.getTenantId(),model.getInstanceId(),model.getActionId(),model.getTriggers(),model.getCaller(),model.getValid());
        }
    }

    @Override
    public void deleteScheduleDefine(String instanceId) {
        String update = "update sd_schedule_detail set valid = ? where instance_id = ? -${tenantsid}";
        // Rows are never removed; setting valid to 0 hides them from the valid = 1 reads and
        // exposes them to getInvalidScheduleInfoByRuleId.
        this.update(update,0, instanceId);
    }

    @Override
    public int updateTrigger(String trigger, String schduleParam, String instanceId) {
        String updateTrigger = "update sd_schedule_detail set triggers = ?, schedule_param =? where instance_id = ? -${tenantsid}";
        return this.update(updateTrigger,trigger,schduleParam,instanceId);
    }



    @Override
    public List<ScheduleDetailModel> getScheduleInfoByRuleId(String ruleId, boolean isXxlJob) {
        String getScheduleInfo;
        // The XXL-JOB variant also selects job_id; the other variant leaves that column out of the
        // query.
        if(isXxlJob) {
            getScheduleInfo = "select instance_id,triggers,job_id from sd_schedule_detail where rule_id = ? and valid = 1 -${tenantsid}";
        }
        else {
            getScheduleInfo = "select instance_id,triggers from sd_schedule_detail where rule_id = ? and valid = 1 -${tenantsid}";
        }
        return this.select(ScheduleDetailModel.class,getScheduleInfo,ruleId);
    }

    @Override
    public List<ScheduleDetailModel> getInvalidScheduleInfoByRuleId(String ruleId) {
        String getScheduleInfo = "select instance_id from sd_schedule_detail where rule_id = ? and valid = 0 -${tenantsid}";
        return this.select(ScheduleDetailModel.class,getScheduleInfo,ruleId);
    }

    @Override
    public boolean isNotExist(String ruleId, String instanceId) {
        String getScheduleInfo = "select instance_id from sd_schedule_detail where rule_id = ? and instance_id = ? and valid = 1 -${tenantsid}";
        // True when no active row links the rule to the instance, for example after
        // deleteScheduleDefine has set that row's valid flag to 0.
        return this.select(ScheduleDetailModel.class,getScheduleInfo,ruleId,instanceId).isEmpty();
    }

    @Override
    public void updateSchedueInfo(ScheduleDetailModel scheduleDetailModel) {
        String getScheduleInfo = "update sd_schedule_detail set  instance_id = ?, schedule_param = ? and valid = 1 and  where instance_id = ?  -${tenantsid}";
    }

    @Override
    public List<ScheduleDetailModel> getScheduleInfoByInstanceId(String instanceId) {
        // This query returns every stored column except rule_id, action_id and valid, so it gives
        // more per row than the rule-id reads.
        String getScheduleInfo = "select instance_id,triggers,schedule_param,job_id,caller,tenantid from sd_schedule_detail where instance_id = ? and valid = 1 -${tenantsid}";
        return this.select(ScheduleDetailModel.class,getScheduleInfo,instanceId);
    }
}
