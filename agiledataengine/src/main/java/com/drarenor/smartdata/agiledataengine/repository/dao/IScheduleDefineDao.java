/*
 * Declares storage for schedule detail records found by rule id or instance id. Where present, the
 * isXxlJob flag chooses whether the job id and schedule parameter columns are also written or
 * read.
 */
package com.drarenor.smartdata.agiledataengine.repository.dao;

import com.drarenor.smartdata.agiledataengine.pojo.request.ScheduleDetailModel;

import java.util.List;

public interface IScheduleDefineDao {
    void saveScheduleDefine(ScheduleDetailModel model, boolean isXxlJob);

    void deleteScheduleDefine(String instanceId);

    int updateTrigger(String trigger, String scheduleParam, String instanceId);

    List<ScheduleDetailModel> getScheduleInfoByRuleId(String ruleId, boolean isXxlJob);

    List<ScheduleDetailModel> getScheduleInfoByInstanceId(String instanceId);

    List<ScheduleDetailModel> getInvalidScheduleInfoByRuleId(String ruleId);

    /**
     * True means no active record pairs this rule with this instance.
     */
    boolean isNotExist(String ruleId, String instanceId);

    void updateSchedueInfo(ScheduleDetailModel scheduleDetailModel);
}
