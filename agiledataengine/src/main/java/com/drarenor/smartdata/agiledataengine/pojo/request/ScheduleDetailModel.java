/*
 * Holds one refresh schedule entry linking a trigger instance to its rule, tenant, action and
 * scheduling-center job, with the triggers kept as a JSON string and the job parameters as a raw
 * string. The no-argument constructor leaves every field null. The nine-argument constructor fills
 * all fields except actionDescription, which must be set separately.
 */
package com.drarenor.smartdata.agiledataengine.pojo.request;

/**
 * 刷新策略
 */
public class ScheduleDetailModel {

    /**
     * 触发实例ID
     */
    private String instanceId;

    /**
     * 规则ID
     */
    private String ruleId;

    /**
     * 租户ID
     */
    private String tenantId;

    /**
     * actionId，规则修改的单据ID或者master_data。
     */
    private String actionId;

    /**
     * 触发器json
     */
    private String triggers;

    /**
     * 触发实例的描述
     */
    private String actionDescription;

    /**
     * 业务表示
     */
    private String caller;

    /**
     * 是否删除
     */
    private Integer valid;

    /**
     * 调度中心的任务Id
     */
    private String jobId;

    /**
     * 调度中心的任务参数
     */
    private String scheduleParam;


    public ScheduleDetailModel (){};

    /**
     * Arguments are positional and all but valid are Strings, so swapping two of them, such as
     * ruleId and tenantId, compiles without error and stores the wrong values.
     */
    public ScheduleDetailModel (String instanceId, String ruleId, String tenantId, String actionId, String triggers, String caller, Integer valid, String jobId, String scheduleParam){
        this.instanceId = instanceId;
        this.ruleId = ruleId;
        this.tenantId = tenantId;
        this.actionId = actionId;
        this.triggers = triggers;
        this.caller = caller;
        this.valid = valid;
        this.jobId = jobId;
        this.scheduleParam = scheduleParam;
    }


    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getActionId() {
        return actionId;
    }

    public void setActionId(String actionId) {
        this.actionId = actionId;
    }

    public String getTriggers() {
        return triggers;
    }

    public void setTriggers(String triggers) {
        this.triggers = triggers;
    }

    public String getActionDescription() {
        return actionDescription;
    }

    public void setActionDescription(String actionDescription) {
        this.actionDescription = actionDescription;
    }

    public String getCaller() {
        return caller;
    }

    public void setCaller(String caller) {
        this.caller = caller;
    }

    public Integer getValid() {
        return valid;
    }

    /**
     * valid is a boxed Integer, so it can be null when not provided, and unboxing it into an int
     * would then throw NullPointerException.
     */
    public void setValid(Integer valid) {
        this.valid = valid;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getScheduleParam() {
        return scheduleParam;
    }

    /**
     * The task parameters are stored exactly as given, with no parsing or validation.
     */
    public void setScheduleParam(String scheduleParam) {
        this.scheduleParam = scheduleParam;
    }
}
