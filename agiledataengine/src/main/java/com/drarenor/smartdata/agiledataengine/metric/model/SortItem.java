/*
 * Holds one sort entry: the field as a DataObject and its order; AnalysisFilterItem treats any
 * order other than asc, ignoring case, as desc.
 */
package com.drarenor.smartdata.agiledataengine.metric.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 排序
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class SortItem implements Serializable {

    private static final long serialVersionUID = -4402618127436993270L;

    private DataObject dataObject;

    /**
     * 排列顺序 asc/desc
     */
    private String order;
}
