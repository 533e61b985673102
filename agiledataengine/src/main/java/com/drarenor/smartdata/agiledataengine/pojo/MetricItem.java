/*
 * Plain metric entry pairing a metric name with its id, with Lombok-generated accessors and
 * constructors.
 */
package com.drarenor.smartdata.agiledataengine.pojo;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 服务 中的 指标
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MetricItem {

    private String metricName;
    private String metricId;
}
