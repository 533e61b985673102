/*
 * Groups debug output: a map from string keys to lists of ActionExecutionDto, plus one
 * MetricExecutionDto.
 */
package com.drarenor.smartdata.agiledataengine.dto;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @Description 调试dto类
 */
public class DebugDto {
    /**
     * Starts as an empty HashMap, so the no-argument constructor gives a map callers can add to
     * directly; the two-argument constructor and the setter replace it with whatever map is
     * passed, null included.
     */
    private Map<String, List<ActionExecutionDto>> actionExecutionDtosMap = new HashMap<>();
    /**
     * Null until set by the two-argument constructor or the setter.
     */
    private MetricExecutionDto metricExecutionDto;

    public DebugDto() {

    }

    public DebugDto(Map<String, List<ActionExecutionDto>> actionExecutionDtosMap, MetricExecutionDto metricExecutionDto) {
        this.actionExecutionDtosMap = actionExecutionDtosMap;
        this.metricExecutionDto = metricExecutionDto;
    }

    public Map<String, List<ActionExecutionDto>> getActionExecutionDtosMap() {
        return actionExecutionDtosMap;
    }

    public void setActionExecutionDtosMap(Map<String, List<ActionExecutionDto>> actionExecutionDtosMap) {
        this.actionExecutionDtosMap = actionExecutionDtosMap;
    }

    public MetricExecutionDto getMetricExecutionDto() {
        return metricExecutionDto;
    }

    public void setMetricExecutionDto(MetricExecutionDto metricExecutionDto) {
        this.metricExecutionDto = metricExecutionDto;
    }
}
