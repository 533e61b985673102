/*
 * Models a filter tree: a top-level logic joins FilterPart children, each comparing a left
 * ConditionItem through an operator to wrapped right values, with further nested parts.
 */
package com.drarenor.smartdata.agiledataengine.metric.model;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class FilterItem {
    /**
     * Passes the five arguments straight to the ConditionItem constructor in the given order.
     */
    public static ConditionItem buildConditionItem(String content,String source,String contentType,String dataType,String alias){
        return new ConditionItem(content,source,contentType,dataType,alias);
    }
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class FilterPart {
        public String logic;
        public ConditionItem left;
        public String operator;
        public List<ConditionItemWrap> right;
        public List<FilterPart> children;
        public boolean hasFilter = false;
    }
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class ConditionItemWrap{
        public ConditionItem dataObject;
        public DatasetObject datasetObject;
    }
    public String logic;
    /**
     * Starts as an empty list, so parts can be appended without a null check.
     */
    public  List<FilterPart> children=new ArrayList<>(8);
}
