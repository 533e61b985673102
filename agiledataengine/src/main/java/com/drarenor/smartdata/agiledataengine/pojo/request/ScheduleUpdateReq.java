/*
 * Carries one rule's schedule as a mutable bean with a getter and setter for each private field.
 * Nothing is validated or defaulted, so every field, including triggers and scheduleParam, stays
 * null until it is set. toString hands the whole object to JsonUtil, so logging a request prints
 * its field values.
 */
package com.drarenor.smartdata.agiledataengine.pojo.request;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.smartdata.agiledataengine.util.JsonUtil;
import java.util.List;

/**
 * 一条规则的排程：规则及其触发器，用于建立与编辑
 */
public class ScheduleUpdateReq {

    private String tenantId; // 租户ID
    private String ruleId; // 规则ID
    private String actionId; // 规则修改的单据ID或者master_data
    /**
     * Held as a string, not a boolean, and nothing here checks that it is Y or N; an unset status
     * stays null.
     */
    private String enableStatus; // 启用状态 Y/N
    /**
     * Null and empty are both possible here, and this class does not tell them apart.
     */
    private List<TriggerReq> triggers; // 触发器
    private String caller; // 业务标识
    private JSONObject scheduleParam; // 调度任务参数
    private String appCode; // 应用编码

    /**
     * Renders this request as JSON through JsonUtil instead of the default class name and hash.
     */
    @Override
    public String toString() {
        // Serializes the whole object, so any field added to this class also shows up in logged
        // requests.
        return JsonUtil.getJsonString(this);
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    public String getActionId() {
        return actionId;
    }

    public void setActionId(String actionId) {
        this.actionId = actionId;
    }

    public String getEnableStatus() {
        return enableStatus;
    }

    public void setEnableStatus(String enableStatus) {
        this.enableStatus = enableStatus;
    }

    public List<TriggerReq> getTriggers() {
        return triggers;
    }

    public void setTriggers(List<TriggerReq> triggers) {
        this.triggers = triggers;
    }

    public String getCaller() {
        return caller;
    }

    public void setCaller(String caller) {
        this.caller = caller;
    }

    public JSONObject getScheduleParam() {
        return scheduleParam;
    }

    public void setScheduleParam(JSONObject scheduleParam) {
        this.scheduleParam = scheduleParam;
    }

    public String getAppCode() {
        return appCode;
    }

    public void setAppCode(String appCode) {
        this.appCode = appCode;
    }

}
