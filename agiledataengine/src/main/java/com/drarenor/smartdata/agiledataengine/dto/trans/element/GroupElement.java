package com.drarenor.smartdata.agiledataengine.dto.trans.element;

import java.util.List;

import lombok.Data;

/**
 * The condition of a trans group step: the group-by fields and the statistics on each group.
 */
@Data
public class GroupElement {

    private List<String> fields;

    private List<Statistic> statistics;
}
