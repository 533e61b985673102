package com.drarenor.smartdata.agiledataengine.metric.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 特征属性
 *
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class SelectItem {

    /**
     * 下钻属性
     */
    public DataObject dataObject;

    /**
     * 指标属性
     */
    public DatasetObject datasetObject;
}
