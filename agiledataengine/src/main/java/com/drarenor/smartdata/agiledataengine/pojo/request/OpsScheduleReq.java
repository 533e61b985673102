/*
 * Carries one tenant and a list of rule ids, so a single maintenance call covers several rules.
 */
package com.drarenor.smartdata.agiledataengine.pojo.request;

import com.drarenor.smartdata.agiledataengine.util.JsonUtil;
import java.util.List;

/**
 * 运维：清理规则下已失效(valid = 0)的排程
 */
public class OpsScheduleReq {

    private String tenantId; // 租户ID
    private List<String> ruleIds; // 规则ID

    /**
     * Gives JSON through JsonUtil instead of the default Object form, so a printed request shows
     * its tenant and ids.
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

    public List<String> getRuleIds() {
        return ruleIds;
    }

    public void setRuleIds(List<String> ruleIds) {
        this.ruleIds = ruleIds;
    }

}
