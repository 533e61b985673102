/*
 * Holds the join condition of a step: two ConditionItem ends, left and right, each with its
 * content, source, type and alias.
 */
package com.drarenor.smartdata.agiledataengine.metric.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 关联条件：左右两端
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class OnConditionItem implements Serializable {

    private static final long serialVersionUID = 7356419722062214839L;

    private ConditionItem left;

    private ConditionItem right;
}
