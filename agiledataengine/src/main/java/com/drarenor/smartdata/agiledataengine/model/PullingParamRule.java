/*
 * Holds a rule that derives a parameter value from the request field src using the named method.
 * It also has static helpers for the month-boundary methods, which pass the work to DateTimeUtil.
 */
package com.drarenor.smartdata.agiledataengine.model;

import com.drarenor.smartdata.agiledataengine.util.DateTimeUtil;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.springframework.util.StringUtils;

/**
 * 取数参数规则：从请求字段src按method推算参数值
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PullingParamRule implements Serializable {

    private static final long serialVersionUID = 1254398187712730419L;

    /** 来源字段 **/
    private String src;

    /** 规则方法，见PullingParamMethodEnum **/
    private String method;

    /**
     * "2024-02-15 10:20:00" or "2024-02-15" gives "2024-02-01"; an empty source gives null.
     */
    public static String buildFirstDayOfMonth(String date) {
        // hasText is false for null, empty and whitespace-only input, so each of these returns
        // null without calling DateTimeUtil.
        if (!StringUtils.hasText(date)) {
            return null;
        }
        // The result is formatted with DateTimeUtil.DEFAULT_DATE_PATTERN.
        return DateTimeUtil.getFirstDayOfMonth(DateTimeUtil.DEFAULT_DATE_PATTERN, date);
    }

    /**
     * "2024-02-15 10:20:00" or "2024-02-15" gives "2024-02-29"; an empty source gives null.
     */
    public static String buildLastDayOfMonth(String date) {
        if (!StringUtils.hasText(date)) {
            return null;
        }
        // Uses the same guard and output pattern as buildFirstDayOfMonth.
        return DateTimeUtil.getLastDayOfMonth(DateTimeUtil.DEFAULT_DATE_PATTERN, date);
    }
}
