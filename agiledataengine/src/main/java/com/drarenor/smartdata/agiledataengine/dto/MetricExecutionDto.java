/*
 * Node of a metric execution tree. Each node holds its metric id, name, uuid and a list of child
 * nodes of the same type, giving a tree of any depth.
 */
package com.drarenor.smartdata.agiledataengine.dto;

import java.util.List;

/**
 * @Description 指标执行dto类，调试信息中以 metricRunningInfo 输出
 */
public class MetricExecutionDto {
    private String metricId;
    private String metricName;
    private String uuid;
    /**
     * Null on nodes built with the no-argument constructor, so a walk over the tree must treat
     * null like an empty list.
     */
    private List<MetricExecutionDto> children;

    public MetricExecutionDto() {

    }

    /**
     * Keeps the given children list as is; adding to it afterwards changes this node's subtree.
     */
    public MetricExecutionDto(String metricId, String metricName, String uuid, List<MetricExecutionDto> children) {
        this.metricId = metricId;
        this.metricName = metricName;
        this.uuid = uuid;
        this.children = children;
    }

    public String getMetricId() {
        return metricId;
    }

    public void setMetricId(String metricId) {
        this.metricId = metricId;
    }

    public String getMetricName() {
        return metricName;
    }

    public void setMetricName(String metricName) {
        this.metricName = metricName;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public List<MetricExecutionDto> getChildren() {
        return children;
    }

    public void setChildren(List<MetricExecutionDto> children) {
        this.children = children;
    }
}
