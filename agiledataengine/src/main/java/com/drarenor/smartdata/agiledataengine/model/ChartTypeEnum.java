/*
 * Maps the string chart-type codes to named constants; of() scans every constant and matches the
 * code ignoring case.
 */
package com.drarenor.smartdata.agiledataengine.model;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public enum ChartTypeEnum {
    TABLE("0"), INDICATOR_CARD("2"), HISTOGRAM("3"), MIXED_GRAPH("4"), LINE_CHART("5"),
    PIE_CHART("6"), BAR_CHART("7"), SCATTER_PLOT("8"), BUBBLE_CHART("9");

    public final String chartType;

    public static ChartTypeEnum of(String chartType) {
        for(ChartTypeEnum sModel : ChartTypeEnum.values()) {
            if(sModel.getChartType().equalsIgnoreCase(chartType)) {
                return sModel;
            }
        }
        // No constant has code "1", so "1", any unknown code and null all fall back to the
        // indicator card.
        return INDICATOR_CARD;
    }
}
