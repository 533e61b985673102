/*
 * Holds a filter applied after grouping: a logic joining a tree of parts. Each part compares a
 * field on the left with a list of condition values on the right through an operator, and may nest
 * further parts under children.
 */
package com.drarenor.smartdata.agiledataengine.metric.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 分组后的过滤，结构同FilterItem，左端为字段
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class HavingItem implements Serializable {

    private static final long serialVersionUID = 3082530181627447921L;

    private String logic;

    /**
     * Starts as an empty list, so a newly built item already has a list to add parts to.
     */
    private List<HavingPart> children = new ArrayList<>(4);

    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class HavingPart implements Serializable {

        private static final long serialVersionUID = -2707606302521826044L;

        private String logic;

        private DataObject left;

        private String operator;

        private List<FilterItem.ConditionItemWrap> right;

        /**
         * Unlike the outer children, this list has no initial value and may be null.
         */
        private List<HavingPart> children;
    }
}
