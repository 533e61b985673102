/*
 * Describes one join in a metric query: its join type, the dataset joined, and its on conditions.
 */
package com.drarenor.smartdata.agiledataengine.metric.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/*
* join metric data模型
* */
@Data
@AllArgsConstructor
@NoArgsConstructor

public class JoinItem {
    private String joinType;
    private DatasetObject datasetObject;
    private List<OnConditionItem> on;
}
