/*
 * Describes one manual firing of a rule: the tenant, the rule and the document it changes, the
 * trigger instance, the caller and app code, and the schedule parameters as a JSON object. It has
 * only the implicit no-arg constructor and is filled through the setters; toString delegates to
 * JsonUtil.
 */
package com.drarenor.smartdata.agiledataengine.pojo.request;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.smartdata.agiledataengine.util.JsonUtil;

/**
 * 单次触发规则(补单)，原样投递到消息队列，不改变排程设置
 */
public class ExeTriggerReq {

    private String tenantId; // 租户ID
    private String ruleId; // 规则ID
    private String actionId; // 规则修改的单据ID或者master_data
    private String instanceId; // 触发实例ID
    private String caller; // 业务标识
    private String appCode; // 应用编码
    /**
     * Kept as a JSONObject, so the schedule parameters pass along without a fixed schema.
     */
    private JSONObject scheduleParam; // 调度任务参数

    /**
     * Renders this request as JSON through JsonUtil instead of the default class name and hash.
     */
    @Override
    public String toString() {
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

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public String getCaller() {
        return caller;
    }

    public void setCaller(String caller) {
        this.caller = caller;
    }

    public String getAppCode() {
        return appCode;
    }

    public void setAppCode(String appCode) {
        this.appCode = appCode;
    }

    public JSONObject getScheduleParam() {
        return scheduleParam;
    }

    public void setScheduleParam(JSONObject scheduleParam) {
        this.scheduleParam = scheduleParam;
    }

}
