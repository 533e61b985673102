package com.drarenor.smartdata.agiledataengine.metric.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 条件的一端
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class ConditionItem implements Serializable {

    private static final long serialVersionUID = 1783096262337260417L;

    /**
     * The all-args constructor takes (content, source, contentType, dataType, alias), the order
     * FilterItem.buildConditionItem passes them in.
     */
    private String content;

    private String source;

    private String contentType;

    private String dataType;

    private String alias;
}
