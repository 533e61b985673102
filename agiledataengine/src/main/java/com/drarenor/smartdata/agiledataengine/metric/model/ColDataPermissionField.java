package com.drarenor.smartdata.agiledataengine.metric.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 能访问的所有字段
 **/
@Data
@AllArgsConstructor
@NoArgsConstructor
public class ColDataPermissionField {
    /**
     * 数据集id
     */
    private String datasetId;
    /**
     * 数据集名称
     */
    private String datasetName;
    /**
     * 字段名称
     */
    private String field;
    /**
     * 字段名称 alias value
     */
    private String fieldName;
}
