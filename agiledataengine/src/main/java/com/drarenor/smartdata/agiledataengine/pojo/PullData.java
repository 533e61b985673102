/*
 * Carries the outcome of one data pull: the action, scene and model that produced it, the start
 * and end times, the data with its metadata, tag and cube, the dimension relation, a summary of
 * truncated rows, any remote error, and the metric and dataset lists.
 */
package com.drarenor.smartdata.agiledataengine.pojo;

import com.drarenor.smartdata.agiledataengine.model.ErrorCodeDto;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 一次取数的结果：数据、元数据（见MetadataItem）与其附属信息
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PullData implements Serializable {
    private static final long serialVersionUID = 2187053469312856707L;
    private String actionId;
    private String sceneCode;
    private String modelId;
    private String startTime;
    private String endTime;
    /**
     * 数据，通常为 {"data": [...]} 或行列表
     */
    private Object data;
    /**
     * 元数据，MetadataItem 或其 JSON 形式
     */
    private Object metadata;
    /**
     * 数据标签
     */
    private Object dataTag;
    /**
     * 立方体信息
     */
    private Object cube;
    /**
     * 维度关系
     */
    private Integer dimensionRelationShip;
    /**
     * 超出截断后的汇总数据
     */
    private String summarizeData;
    private ErrorCodeDto errorCodeDto;
    /**
     * metricList and datasetList each hold one loose map per metric or per dataset.
     */
    private List<Map<String, Object>> metricList;
    private List<Map<String, Object>> datasetList;
}
