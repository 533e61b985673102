package com.drarenor.smartdata.agiledataengine.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 一个步骤的语义标签
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class GroupAnalysis implements Serializable {

    private static final long serialVersionUID = -5188025740386217435L;

    private List<AnalysisItem> items = new ArrayList<>(4);

    /**
     * A null list gives an empty group, so callers can always iterate the items.
     */
    public static GroupAnalysis build(List<AnalysisItem> items) {
        GroupAnalysis groupAnalysis = new GroupAnalysis();
        if (items != null) {
            groupAnalysis.setItems(items);
        }
        return groupAnalysis;
    }
}
