package com.drarenor.smartdata.agiledataengine.dto.trans.element;

import lombok.Data;

/**
 * One statistic of a trans group step: its method (count, sum, average, min, max, sort, limit,
 * seqNo...) and the field it writes.
 */
@Data
public class Statistic {

    private String statisticalMethod;

    private String newField;
}
