/*
 * Carries one sd_schedule_log row to the DAO as a mutable holder whose six fields match, one for
 * one, the columns that ScheduleLogDao inserts.
 */
package com.drarenor.smartdata.agiledataengine.repository.model;

/**
 * 排程接口调用日志(表 sd_schedule_log)
 */
public class ScheduleLogModel {

    private String scheduleId; // 排程ID(instance_id)
    /**
     * Kept as text and not parsed here, so the caller must format both times before storing them.
     */
    private String createTime; // yyyy-MM-dd HH:mm:ss
    private String updateTime; // yyyy-MM-dd HH:mm:ss
    /**
     * Stored as a plain int, so values outside 1 and 0 are accepted without a check.
     */
    private int status; // 1 成功, 0 失败
    private String caller; // 调用方
    private int callType; // 1 建立, 2 更新, 3 暂停, 4 删除, 5 启动

    /**
     * callType: 1 建立, 2 更新, 3 暂停, 4 删除, 5 启动; status: 1 成功, 0 失败.
     */
    public ScheduleLogModel(String scheduleId, String createTime, String updateTime, int status, String caller, int callType) {
        // The constructor fills every column at once, and each setter can later replace a single
        // value before the model is saved.
        this.scheduleId = scheduleId;
        this.createTime = createTime;
        this.updateTime = updateTime;
        this.status = status;
        this.caller = caller;
        this.callType = callType;
    }

    /**
     * ScheduleLogDao reads these getters in column order to bind the insert's six placeholders.
     */
    public String getScheduleId() {
        return scheduleId;
    }

    public void setScheduleId(String scheduleId) {
        this.scheduleId = scheduleId;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getCaller() {
        return caller;
    }

    public void setCaller(String caller) {
        this.caller = caller;
    }

    public int getCallType() {
        return callType;
    }

    public void setCallType(int callType) {
        this.callType = callType;
    }

}
