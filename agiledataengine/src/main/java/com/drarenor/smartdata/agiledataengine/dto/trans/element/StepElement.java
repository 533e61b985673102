package com.drarenor.smartdata.agiledataengine.dto.trans.element;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.smartdata.agiledataengine.constant.TransConstant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * One step of a trans rule: its name, its technique and the condition the technique reads.
 */
@Data
public class StepElement {

    private String name;

    private String technique;

    private Map<String, Object> condition;

    public static StepElement buildSpread(String name) {
        return build(name, "spread", null);
    }

    public static StepElement buildTruncateKey(String name) {
        return build(name, "truncateKey", null);
    }

    /**
     * The recast condition {logic, items:[{left, op, right, type, between-left, between-right}]}
     * becomes a filter tree; an item holding items is a nested condition.
     */
    public static StepElement buildFilter(String name, Map<String, Object> condition) {
        return build(name, "filter", toFilterNode(condition));
    }

    /** Same condition as a filter, applied to the grouped rows. */
    public static StepElement buildHaving(String name, Map<String, Object> condition) {
        return build(name, "having", toFilterNode(condition));
    }

    /**
     * The condition {fields, statistics} is copied. The sort, limit and seqNo recasts are group
     * steps named "group-sort_", "group-limit_" and "group-seqNo_": a statistic without
     * statisticalMethod takes the method its step name carries.
     */
    public static StepElement buildGroup(String name, Map<String, Object> condition) {
        JSONObject group = JSON.parseObject(JSON.toJSONString(condition));
        String prefix = name.contains("_") ? name.substring(0, name.lastIndexOf('_')) : name;
        if (prefix.startsWith("group-") && group.getJSONArray("statistics") != null) {
            group.getJSONArray("statistics").forEach(statistic ->
                    ((JSONObject) statistic).putIfAbsent("statisticalMethod", prefix.substring("group-".length())));
        }
        return build(name, "group", group);
    }

    /** Keeps the first row of each combination of the fields. */
    public static StepElement buildDistinct(String name, List<String> fields) {
        Map<String, Object> condition = new LinkedHashMap<>(2);
        condition.put("fields", new ArrayList<>(fields));
        return build(name, "distinct", condition);
    }

    /** The rule is the recast's list of calculate rules (calcType, fieldA, fieldB, newField...). */
    public static StepElement buildCalculate(String name, List<?> rule) {
        Map<String, Object> condition = new LinkedHashMap<>(2);
        condition.put("rule", rule);
        return build(name, "calculate", condition);
    }

    /** type "retain" keeps only the fields, "remove" drops them. */
    public static StepElement buildChoose(String name, String type, List<String> fields) {
        Map<String, Object> condition = new LinkedHashMap<>(4);
        condition.put("type", type);
        condition.put("fields", fields);
        return build(name, "choose", condition);
    }

    private static StepElement build(String name, String technique, Map<String, Object> condition) {
        StepElement stepElement = new StepElement();
        stepElement.setName(name);
        stepElement.setTechnique(technique);
        stepElement.setCondition(condition);
        return stepElement;
    }

    private static Map<String, Object> toFilterNode(Map<String, Object> condition) {
        Map<String, Object> node = new LinkedHashMap<>(4);
        node.put("logic", condition.get("logic") == null ? "and" : condition.get("logic"));
        List<Object> children = new ArrayList<>();
        Object items = condition.get("items");
        if (items instanceof Collection) {
            for (Object item : (Collection<?>) items) {
                Map<String, Object> itemMap = (Map<String, Object>) item;
                children.add(itemMap.containsKey("items") ? toFilterNode(itemMap) : toComparison(itemMap));
            }
        }
        node.put("children", children);
        return node;
    }

    /**
     * op goes through TransConstant.FILTER_TYPE_COMPARISON_MAP (eq to "=", pm to "start with"...);
     * type "column" makes right another field. "between" is the closed range between-left ..
     * between-right (or right [low, high]).
     */
    private static Map<String, Object> toComparison(Map<String, Object> item) {
        String op = (String) item.get("op");
        String valueType = "column".equals(item.get("type")) ? "field" : "const";
        if (!"between".equals(op)) {
            String operator = TransConstant.FILTER_TYPE_COMPARISON_MAP.getOrDefault(op, op);
            return comparison(item.get("left"), operator, item.get("right"), valueType);
        }
        List<?> bounds = item.get("right") instanceof Collection ? new ArrayList<>((Collection<?>) item.get("right"))
                : item.get("right") instanceof String ? Arrays.asList(((String) item.get("right")).split("[,#]")) : new ArrayList<>();
        Object low = item.containsKey("between-left") ? item.get("between-left") : bounds.isEmpty() ? null : bounds.get(0);
        Object high = item.containsKey("between-right") ? item.get("between-right") : bounds.size() < 2 ? null : bounds.get(1);
        Map<String, Object> range = new LinkedHashMap<>(4);
        range.put("logic", "and");
        range.put("children", Arrays.asList(comparison(item.get("left"), ">=", low, valueType),
                comparison(item.get("left"), "<=", high, valueType)));
        return range;
    }

    private static Map<String, Object> comparison(Object field, String operator, Object value, String valueType) {
        Map<String, Object> comparison = new LinkedHashMap<>(4);
        comparison.put("field", field);
        comparison.put("operator", operator);
        comparison.put("value", value);
        comparison.put("valueType", valueType);
        return comparison;
    }
}
