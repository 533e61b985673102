package com.drarenor.smartdata.agiledataengine.service.srp.db;

import com.drarenor.smartdata.agiledataengine.pojo.request.ScheduleDetailModel;

import java.util.List;

/**
 * Storage operations for schedule definitions, addressed by rule id or by schedule instance id.
 * The isXxlJob flag chooses which records are saved or returned, and is passed through unchanged
 * to the implementation.
 */
public interface IScheduleDefineService {
    /**
     * 排程信息维护，用于保存排程信息
     *
     * @param scheduleDetailModel
     * @param isXxlJob
     */

    void saveScheduleDefine(ScheduleDetailModel scheduleDetailModel, boolean isXxlJob);

    /**
     * 排程信息维护，用于删除排程信息
     *
     * @param instanceId
     */

    void deleteScheduleDefine(String instanceId);

    /**
     * 排程信息维护，用于更新trigger
     *
     * @param trigger
     * @param schduleParam
     * @param instanceId
     */
    int updateTrigger(String trigger, String schduleParam, String instanceId);

    /**
     * @param ruleId
     * @param isXxlJob
     * @return List
     * @Description 根据数据规则信息获取排程信息
     **/
    List<ScheduleDetailModel> getScheduleInfoByRuleId(String ruleId, boolean isXxlJob);

    /**
     * @param instanceId
     * @return com.drarenor.smartdata.agiledataengine.pojo.request.ScheduleDetailModel
     * @Description 根据排程信息instanceId，获取排程信息
     **/
    ScheduleDetailModel getScheduleInfoByInstanceId(String instanceId);

    /**
     * @param ruleId
     * @return List
     * @Description 根据数据规则信息获取无效的排程信息
     **/
    List<ScheduleDetailModel> getInvalidScheduleInfoByRuleId(String ruleId);

    /**
     * @param ruleId
     * @param instanceId
     * @return boolean
     * @Description 判断input中数据规则的新排程id是否已存在排程库中
     **/
    boolean isNotExist(String ruleId, String instanceId);

    /**
     * @param scheduleDetailModel
     * @Description 更新排程信息
     */
    void updateSchedueInfo(ScheduleDetailModel scheduleDetailModel);
}
