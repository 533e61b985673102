/*
 * Holds one grouping column of a step, named by content; AnalysisFilterItem turns the grouped
 * contents into the selected options of its group control and keeps only the first of any
 * duplicates.
 */
package com.drarenor.smartdata.agiledataengine.metric.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 分组字段
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class GroupbyItem implements Serializable {

    private static final long serialVersionUID = -8735024218066213390L;

    private String content;

    private String contentType;

    private String dataType;

    private String source;

    private String alias;
}
