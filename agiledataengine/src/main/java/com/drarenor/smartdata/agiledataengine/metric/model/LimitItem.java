/*
 * Holds paging bounds as a start and end position, both nullable Integer values.
 */
package com.drarenor.smartdata.agiledataengine.metric.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 分页信息
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class LimitItem {
    public Integer startPos;
    public Integer endPos;
}
