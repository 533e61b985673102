/*
 * Time granularities from year to day, each with a short code and a Chinese label; getDespByGrain
 * maps a code back to its label.
 */
package com.drarenor.smartdata.agiledataengine.metric.model;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum TimeGrain {
    /** 年. */
    YEAR("y", "年"),
    /** 季度. */
    QUARTER("Q", "季度"),
    /** 月份. */
    MONTH("M", "月"),
    /** 周. */
    WEEK("W", "周"),
    /** 天. */
    DAY("d", "天");

    /** 时间颗粒度. */
    private String grain;
    /** 描述. */
    private String desp;

    public static String getDespByGrain(String grain) {
        for (TimeGrain timeGrain : values()) {
            // Case-sensitive match: "Q" gives 季度, while "q" or null matches nothing and returns an
            // empty string.
            if (timeGrain.getGrain().equals(grain)) {
                return timeGrain.getDesp();
            }
        }
        return "";
    }
}
