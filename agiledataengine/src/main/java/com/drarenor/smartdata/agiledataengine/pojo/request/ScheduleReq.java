/*
 * Carries only a rule id, so one request acts on the schedules of a single rule; toString gives
 * its JSON through JsonUtil.
 */
package com.drarenor.smartdata.agiledataengine.pojo.request;

import com.drarenor.smartdata.agiledataengine.util.JsonUtil;

/**
 * 按规则操作排程(删除、查询、暂停、启动)
 */
public class ScheduleReq {

    private String ruleId; // 规则ID

    @Override
    public String toString() {
        return JsonUtil.getJsonString(this);
    }

    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

}
