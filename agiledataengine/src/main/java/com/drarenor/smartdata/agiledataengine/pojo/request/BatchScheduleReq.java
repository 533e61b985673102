/*
 * Request to create schedules for one tenant in a single call, with one entry for each rule and
 * its triggers.
 */
package com.drarenor.smartdata.agiledataengine.pojo.request;

import com.drarenor.smartdata.agiledataengine.util.JsonUtil;
import java.util.List;

/**
 * 批量建立排程
 */
public class BatchScheduleReq {

    private String tenantId; // 租户ID
    private List<ScheduleUpdateReq> ruleList; // 规则及其触发器

    /**
     * Renders the request as JSON through JsonUtil rather than the default class-and-hash form, so
     * printing it shows its content.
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

    public List<ScheduleUpdateReq> getRuleList() {
        return ruleList;
    }

    public void setRuleList(List<ScheduleUpdateReq> ruleList) {
        this.ruleList = ruleList;
    }

}
