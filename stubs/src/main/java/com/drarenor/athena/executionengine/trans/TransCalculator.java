package com.drarenor.athena.executionengine.trans;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.IsoFields;
import java.time.temporal.WeekFields;
import java.util.Date;
import java.util.List;

/**
 * Stand-in for the maker's trans engine: the calculate step. Each rule ({calcType, fieldA..C with
 * fieldAType..: column|constant|var, formatA..C, newField, precision, precisionType,
 * intervalDays}) writes newField on every row, in rule order, so a later rule can read an earlier
 * one. A value that cannot be worked out (null operand, division by zero, unreadable date) is null.
 */
final class TransCalculator {

    private static final String[] DATE_TIME_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss.SSS",
            "yyyy-MM-dd'T'HH:mm:ss", "yyyy/MM/dd HH:mm:ss", "yyyyMMddHHmmss"};
    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd", "yyyy/MM/dd", "yyyyMMdd"};
    private static final String[] MONTH_PATTERNS = {"yyyy-MM", "yyyy/MM", "yyyyMM"};
    private static final BigDecimal DAY_MILLIS = BigDecimal.valueOf(24L * 60 * 60 * 1000);

    private TransCalculator() {
    }

    static List<JSONObject> calculate(List<JSONObject> rows, JSONArray rules) {
        if (rules == null) {
            return rows;
        }
        for (JSONObject row : rows) {
            for (int i = 0; i < rules.size(); i++) {
                JSONObject rule = rules.getJSONObject(i);
                row.put(rule.getString("newField"), round(rule, value(rule, row)));
            }
        }
        return rows;
    }

    private static Object value(JSONObject rule, JSONObject row) {
        String calcType = String.valueOf(rule.getString("calcType")).toUpperCase();
        Object a = operand(rule, "A", row);
        Object b = operand(rule, "B", row);
        BigDecimal x = TransValues.toNumber(a);
        BigDecimal y = TransValues.toNumber(b);
        switch (calcType) {
            case "ADD":
                return x == null || y == null ? null : x.add(y);
            case "MINUS":
                return x == null || y == null ? null : x.subtract(y);
            case "MULTIPLY":
                return x == null || y == null ? null : x.multiply(y);
            case "DIVIDE":
                return x == null || y == null || y.signum() == 0 ? null : x.divide(y, MathContext.DECIMAL64);
            case "ABS":
                return x == null ? null : x.abs();
            case "GROWTHRATE":
                return x == null || y == null || y.signum() == 0 ? null : x.subtract(y).divide(y, MathContext.DECIMAL64);
            case "POWER":
                return x == null || y == null ? null : power(x, y.doubleValue());
            case "ROOTING":
                return x == null ? null : power(x, 1 / (y == null ? 2 : y.doubleValue()));
            case "PRECISION":
                return x;
            case "DATEFORMAT":
            case "FORMATDATE":
                return formatDate(toDateTime(a, rule.getString("formatA")), b == null ? null : String.valueOf(b));
            case "DATEDIFFINDAYS":
                return daysBetween(rule, a, b);
            case "NUMBEROFINTERVALBYDAY":
                BigDecimal days = daysBetween(rule, a, b);
                Integer interval = rule.getIntValue("intervalDays") > 0 ? Integer.valueOf(rule.getIntValue("intervalDays"))
                        : TransValues.toInt(operand(rule, "C", row));
                return days == null ? null : days.divide(BigDecimal.valueOf(interval == null || interval <= 0 ? 1 : interval), 0, RoundingMode.CEILING);
            case "WEEKOFYEAROFDATE":
                LocalDateTime date = toDateTime(a, rule.getString("formatA"));
                return date == null ? null : date.get(WeekFields.of(DayOfWeek.MONDAY, 1).weekOfWeekBasedYear());
            default:
                throw new IllegalArgumentException("trans calculate: unsupported calcType " + rule.getString("calcType"));
        }
    }

    /** fieldX is read from the row for column/field/calculate types, taken as is for constant/var. */
    private static Object operand(JSONObject rule, String side, JSONObject row) {
        Object field = rule.get("field" + side);
        String type = rule.getString("field" + side + "Type");
        if (field == null || "constant".equals(type) || "const".equals(type) || "var".equals(type)) {
            return field;
        }
        if (type == null && !row.containsKey(String.valueOf(field))) {
            return field;
        }
        return row.get(String.valueOf(field));
    }

    /** precision digits, precisionType rounding (default) | ceil | floor | round_up | round_down. */
    private static Object round(JSONObject rule, Object value) {
        Integer precision = TransValues.toInt(rule.get("precision"));
        if (precision == null || !(value instanceof BigDecimal)) {
            return value;
        }
        String type = rule.getString("precisionType");
        RoundingMode mode = "ceil".equals(type) ? RoundingMode.CEILING : "floor".equals(type) ? RoundingMode.FLOOR
                : "round_up".equals(type) ? RoundingMode.UP : "round_down".equals(type) ? RoundingMode.DOWN : RoundingMode.HALF_UP;
        return ((BigDecimal) value).setScale(precision, mode);
    }

    private static BigDecimal power(BigDecimal base, double exponent) {
        double result = Math.pow(base.doubleValue(), exponent);
        return Double.isNaN(result) || Double.isInfinite(result) ? null : BigDecimal.valueOf(result);
    }

    /** Days from B to A, a part day counting as a whole one towards the later date. */
    private static BigDecimal daysBetween(JSONObject rule, Object a, Object b) {
        LocalDateTime from = toDateTime(b, rule.getString("formatB"));
        LocalDateTime to = toDateTime(a, rule.getString("formatA"));
        if (from == null || to == null) {
            return null;
        }
        return BigDecimal.valueOf(Duration.between(from, to).toMillis()).divide(DAY_MILLIS, 0, RoundingMode.CEILING);
    }

    /**
     * The format codes of the solution steps (y_M 2023-08, y_M_d 2023-08-01, y 2023, d day, W week
     * from 1, y_W 2023-W30, M month 1-12, Q quarter, y_Q 2022-Q2), or else a date pattern.
     */
    private static Object formatDate(LocalDateTime date, String format) {
        if (date == null || format == null) {
            return null;
        }
        int week = date.get(WeekFields.of(DayOfWeek.SUNDAY, 7).weekOfYear()) + 1;
        int quarter = date.get(IsoFields.QUARTER_OF_YEAR);
        switch (format) {
            case "y_M":
                return date.format(DateTimeFormatter.ofPattern("yyyy-MM"));
            case "y_M_d":
                return date.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
            case "y":
                return date.getYear();
            case "d":
                return date.getDayOfMonth();
            case "W":
                return week;
            case "y_W":
                return date.getYear() + "-W" + week;
            case "M":
                return String.valueOf(date.getMonthValue());
            case "Q":
                return String.valueOf(quarter);
            case "y_Q":
                return date.getYear() + "-Q" + quarter;
            default:
                return date.format(DateTimeFormatter.ofPattern(format));
        }
    }

    private static LocalDateTime toDateTime(Object value, String pattern) {
        if (value instanceof LocalDateTime) {
            return (LocalDateTime) value;
        }
        if (value instanceof LocalDate) {
            return ((LocalDate) value).atStartOfDay();
        }
        if (value instanceof Date) {
            return LocalDateTime.ofInstant(((Date) value).toInstant(), ZoneId.systemDefault());
        }
        if (value instanceof Long) {
            return LocalDateTime.ofInstant(Instant.ofEpochMilli((Long) value), ZoneId.systemDefault());
        }
        if (!(value instanceof String) || ((String) value).trim().isEmpty()) {
            return null;
        }
        String text = ((String) value).trim();
        if (pattern != null && !pattern.trim().isEmpty()) {
            LocalDateTime parsed = parse(text, pattern);
            if (parsed != null) {
                return parsed;
            }
        }
        for (String[] patterns : new String[][]{DATE_TIME_PATTERNS, DATE_PATTERNS, MONTH_PATTERNS}) {
            for (String candidate : patterns) {
                LocalDateTime parsed = parse(text, candidate);
                if (parsed != null) {
                    return parsed;
                }
            }
        }
        return null;
    }

    private static LocalDateTime parse(String text, String pattern) {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(pattern);
        try {
            return LocalDateTime.parse(text, formatter);
        } catch (DateTimeParseException e) {
            try {
                return LocalDate.parse(text, formatter).atStartOfDay();
            } catch (DateTimeParseException e2) {
                try {
                    return YearMonth.parse(text, formatter).atDay(1).atStartOfDay();
                } catch (DateTimeParseException e3) {
                    return null;
                }
            }
        }
    }
}
