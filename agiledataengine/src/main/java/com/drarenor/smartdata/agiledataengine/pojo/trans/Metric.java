/*
 * Identifies a metric by an id, a fastjson JSONObject of conditions and an alias. The only
 * constructor takes all three values, and setters can change each one later.
 */
package com.drarenor.smartdata.agiledataengine.pojo.trans;

import com.alibaba.fastjson.JSONObject;

public class Metric {
    private String metricId;
    private JSONObject metricCondition;
    private String alias;
    public String getMetricId() {
        return metricId;
    }

    public void setMetricId(String metricId) {
        this.metricId = metricId;
    }

    public JSONObject getMetricCondition() {
        return metricCondition;
    }

    public void setMetricCondition(JSONObject metricCondition) {
        this.metricCondition = metricCondition;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    /**
     * Declaring this constructor removes the implicit no-argument one. Code that needs an empty
     * constructor cannot create a Metric.
     */
    public Metric(String metricId, JSONObject metricCondition, String alias) {
        this.metricId = metricId;
        this.metricCondition = metricCondition;
        this.alias = alias;
    }

}
