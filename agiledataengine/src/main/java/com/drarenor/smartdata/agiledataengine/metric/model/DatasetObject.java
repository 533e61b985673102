package com.drarenor.smartdata.agiledataengine.metric.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 步骤的数据来源. Besides the members read here, content and subQuery are kept so that a step
 * passed on to the execution pipeline as JSON still carries them.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class DatasetObject implements Serializable {

    private static final long serialVersionUID = 5120775432935461097L;

    /**
     * 别名
     */
    private String alias;

    /**
     * 来源类型：metric/dataset/dual/step...
     */
    private String datasetType;

    /**
     * 指标或数据集ID
     */
    private String metric;

    /**
     * 来源步骤
     */
    private String step;

    /**
     * 来源内容
     */
    private String content;

    /**
     * 子查询，datasetType 为 subQuery 时的来源步骤
     */
    private SolutionStepItem subQuery;
}
