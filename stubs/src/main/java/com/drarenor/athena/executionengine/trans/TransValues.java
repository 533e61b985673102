package com.drarenor.athena.executionengine.trans;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Stand-in for the maker's trans engine: how its steps compare, match, key and aggregate cell
 * values. Two values that both read as numbers compare as numbers, anything else as text; null
 * sorts first and matches nothing but "is null".
 */
final class TransValues {

    private TransValues() {
    }

    static BigDecimal toNumber(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof String && !((String) value).trim().isEmpty()) {
            try {
                return new BigDecimal(((String) value).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    static Integer toInt(Object value) {
        BigDecimal number = toNumber(value);
        return number == null ? null : number.intValue();
    }

    static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        BigDecimal x = toNumber(a);
        BigDecimal y = toNumber(b);
        return x != null && y != null ? x.compareTo(y) : String.valueOf(a).compareTo(String.valueOf(b));
    }

    /** Grouping/distinct/join key: numbers by value (1 and 1.0 and "1" agree), the rest as text. */
    static List<Object> key(Map<String, Object> row, List<String> fields) {
        List<Object> key = new ArrayList<>(fields.size());
        for (String field : fields) {
            Object value = row.get(field);
            key.add(value == null ? null
                    : value instanceof Number ? toNumber(value).stripTrailingZeros().toPlainString() : String.valueOf(value));
        }
        return key;
    }

    /**
     * The trans filter operators (the values of TransConstant.FILTER_TYPE_COMPARISON_MAP). "in"
     * takes a list or a comma-separated text; "=" / "!=" with a list act as "in" / "not in".
     */
    static boolean matches(Object left, String operator, Object right) {
        if ("is null".equals(operator)) {
            return left == null;
        }
        if ("is not null".equals(operator)) {
            return left != null;
        }
        if (left == null) {
            return false;
        }
        switch (operator) {
            case "=":
                return right instanceof Collection ? matches(left, "in", right) : same(left, right);
            case "!=":
                return right instanceof Collection ? matches(left, "not in", right) : right != null && !same(left, right);
            case ">":
                return right != null && compare(left, right) > 0;
            case ">=":
                return right != null && compare(left, right) >= 0;
            case "<":
                return right != null && compare(left, right) < 0;
            case "<=":
                return right != null && compare(left, right) <= 0;
            case "in":
                return items(right).stream().anyMatch(item -> same(left, item));
            case "not in":
                return items(right).stream().noneMatch(item -> same(left, item));
            case "start with":
                return right != null && String.valueOf(left).startsWith(String.valueOf(right));
            case "end with":
                return right != null && String.valueOf(left).endsWith(String.valueOf(right));
            case "contains":
                return right != null && String.valueOf(left).contains(String.valueOf(right));
            default:
                throw new IllegalArgumentException("trans filter: unsupported operator " + operator);
        }
    }

    private static boolean same(Object a, Object b) {
        if (b == null) {
            return false;
        }
        BigDecimal x = toNumber(a);
        BigDecimal y = toNumber(b);
        return x != null && y != null ? x.compareTo(y) == 0 : String.valueOf(a).equals(String.valueOf(b));
    }

    private static List<Object> items(Object right) {
        if (right instanceof Collection) {
            return new ArrayList<>((Collection<?>) right);
        }
        if (right instanceof String) {
            return Arrays.stream(((String) right).split(",")).map(String::trim).collect(Collectors.toList());
        }
        return right == null ? Collections.emptyList() : Collections.singletonList(right);
    }

    /** count, sum, average, min, max, and sample variance/stddev over the non-null values. */
    static Object aggregate(String method, List<Object> values) {
        if ("count".equals(method)) {
            return values.size();
        }
        if ("min".equals(method) || "max".equals(method)) {
            return values.stream().reduce((a, b) -> (compare(a, b) <= 0) == "min".equals(method) ? a : b).orElse(null);
        }
        List<BigDecimal> numbers = values.stream().map(TransValues::toNumber).filter(n -> n != null).collect(Collectors.toList());
        if (numbers.isEmpty()) {
            return null;
        }
        BigDecimal sum = numbers.stream().reduce(BigDecimal.ZERO, BigDecimal::add);
        if ("sum".equals(method)) {
            return sum;
        }
        BigDecimal mean = sum.divide(BigDecimal.valueOf(numbers.size()), MathContext.DECIMAL64);
        if ("average".equals(method)) {
            return mean;
        }
        if (numbers.size() < 2) {
            return null;
        }
        BigDecimal variance = numbers.stream().map(n -> n.subtract(mean).pow(2)).reduce(BigDecimal.ZERO, BigDecimal::add)
                .divide(BigDecimal.valueOf(numbers.size() - 1L), MathContext.DECIMAL64);
        return "variance".equals(method) ? variance : variance.sqrt(MathContext.DECIMAL64);
    }
}
