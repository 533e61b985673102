package com.drarenor.athena.executionengine.trans;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

/**
 * Stand-in for the maker's trans (rule) engine. A rule is {@code {"version","step":[{name,
 * technique, condition}], "order":[{from,to}]}}; the steps run in the order the links give
 * (array order when there are none) over the rows handed in, and the resulting rows come back as
 * a JSONArray of JSONObjects.
 * <p>
 * The data is a list of rows, a single row, or a map of row lists by dataset (e.g. DATA1/DATA2,
 * or "stepIndex-alias"). Datasets are taken in key order; the working rows start as all of them
 * one after another, and join/union read the datasets by name.
 */
@Component
public class TransEngine {

    /** Statistics of a group step that fold each group into one row. */
    private static final Set<String> AGGREGATES =
            new HashSet<>(Arrays.asList("count", "sum", "average", "min", "max", "stddev", "variance"));

    public Object runEngine(TransDataManger manager) {
        Map<String, List<JSONObject>> datasets = loadDatasets(manager.getData());
        List<JSONObject> rows = new ArrayList<>();
        datasets.values().forEach(rows::addAll);
        for (JSONObject step : orderedSteps(manager.getRule())) {
            rows = runStep(step, rows, datasets);
        }
        return new JSONArray(new ArrayList<>(rows));
    }

    private List<JSONObject> runStep(JSONObject step, List<JSONObject> rows, Map<String, List<JSONObject>> datasets) {
        JSONObject condition = step.getJSONObject("condition");
        String technique = step.getString("technique");
        switch (technique == null ? "" : technique) {
            case "spread":
                return spread(rows);
            case "truncateKey":
                return truncateKey(rows);
            case "filter":
            case "having":
                return filter(rows, condition);
            case "group":
                return group(rows, condition);
            case "distinct":
                return distinct(rows, condition);
            case "calculate":
                return condition == null ? rows : TransCalculator.calculate(rows, condition.getJSONArray("rule"));
            case "choose":
                return choose(rows, condition);
            case "join":
                return join(datasets, condition);
            case "union":
                return union(datasets);
            default:
                throw new IllegalArgumentException("trans step " + step.getString("name") + ": unsupported technique " + technique);
        }
    }

    // ---------------------------------------------------------------- input and order

    private Map<String, List<JSONObject>> loadDatasets(Object data) {
        Map<String, List<JSONObject>> datasets = new LinkedHashMap<>();
        if (data instanceof Collection) {
            datasets.put("DATA", toRows((Collection<?>) data));
        } else if (data instanceof Map) {
            Map<String, Object> sorted = new TreeMap<>();
            ((Map<?, ?>) data).forEach((key, value) -> sorted.put(String.valueOf(key), value));
            sorted.forEach((key, value) -> {
                if (value instanceof Collection) {
                    datasets.put(key, toRows((Collection<?>) value));
                }
            });
            // a map holding no row lists is itself one row
            if (datasets.isEmpty()) {
                datasets.put("DATA", toRows(Collections.singletonList(data)));
            }
        } else if (data != null) {
            datasets.put("DATA", toRows(Collections.singletonList(data)));
        }
        return datasets;
    }

    /** Copies each element that is a map or a bean into a new row; other elements are skipped. */
    private List<JSONObject> toRows(Collection<?> items) {
        List<JSONObject> rows = new ArrayList<>(items.size());
        for (Object item : items) {
            Object json = item instanceof Map ? item : JSON.toJSON(item);
            if (json instanceof Map) {
                JSONObject row = new JSONObject(true);
                ((Map<?, ?>) json).forEach((key, value) -> row.put(String.valueOf(key), value));
                rows.add(row);
            }
        }
        return rows;
    }

    /** Follows the from/to links from the step nobody points to; unlinked steps keep array order. */
    private List<JSONObject> orderedSteps(JSONObject rule) {
        JSONArray steps = rule == null ? null : rule.getJSONArray("step");
        if (steps == null || steps.isEmpty()) {
            return Collections.emptyList();
        }
        Map<String, JSONObject> byName = new LinkedHashMap<>();
        steps.forEach(step -> byName.put(((JSONObject) step).getString("name"), (JSONObject) step));
        Map<String, String> next = new HashMap<>();
        Set<String> targets = new HashSet<>();
        JSONArray order = rule.getJSONArray("order");
        if (order != null) {
            order.forEach(link -> {
                next.put(((JSONObject) link).getString("from"), ((JSONObject) link).getString("to"));
                targets.add(((JSONObject) link).getString("to"));
            });
        }
        List<JSONObject> ordered = new ArrayList<>();
        Set<String> visited = new HashSet<>();
        for (String name : byName.keySet()) {
            if (targets.contains(name)) {
                continue;
            }
            for (String current = name; current != null && byName.containsKey(current) && visited.add(current); current = next.get(current)) {
                ordered.add(byName.get(current));
            }
        }
        return ordered;
    }

    // ---------------------------------------------------------------- row steps

    /** A field holding a list of rows becomes one row per element, the element's keys merged in. */
    private List<JSONObject> spread(List<JSONObject> rows) {
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject row : rows) {
            result.addAll(spreadRow(row));
        }
        return result;
    }

    private List<JSONObject> spreadRow(JSONObject row) {
        for (Map.Entry<String, Object> entry : row.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Collection && !((Collection<?>) value).isEmpty()
                    && ((Collection<?>) value).stream().allMatch(item -> item instanceof Map)) {
                List<JSONObject> result = new ArrayList<>();
                for (JSONObject child : toRows((Collection<?>) value)) {
                    JSONObject merged = new JSONObject(true);
                    merged.putAll(row);
                    merged.remove(entry.getKey());
                    merged.putAll(child);
                    result.addAll(spreadRow(merged));
                }
                return result;
            }
        }
        return Collections.singletonList(row);
    }

    /** "dataset.field" keys lose their prefix; the first key to claim a name keeps it. */
    private List<JSONObject> truncateKey(List<JSONObject> rows) {
        List<JSONObject> result = new ArrayList<>(rows.size());
        for (JSONObject row : rows) {
            JSONObject truncated = new JSONObject(true);
            row.forEach((key, value) -> truncated.putIfAbsent(key.substring(key.lastIndexOf('.') + 1), value));
            result.add(truncated);
        }
        return result;
    }

    /** Keeps the rows the condition tree accepts; a step without condition keeps all. */
    private List<JSONObject> filter(List<JSONObject> rows, JSONObject condition) {
        if (condition == null) {
            return rows;
        }
        return rows.stream().filter(row -> accepts(condition, row)).collect(Collectors.toList());
    }

    /**
     * A node is {"logic", "children"} and may itself be a comparison {"field", "operator",
     * "value", "valueType": const|field}; its own comparison and its children are joined by its
     * logic (and/or, "and" by default).
     */
    private boolean accepts(JSONObject node, JSONObject row) {
        List<Boolean> results = new ArrayList<>();
        if (node.containsKey("operator")) {
            Object right = "field".equals(node.getString("valueType")) ? row.get(node.getString("value")) : node.get("value");
            results.add(TransValues.matches(row.get(node.getString("field")), node.getString("operator"), right));
        }
        JSONArray children = node.getJSONArray("children");
        if (children != null) {
            children.forEach(child -> results.add(accepts((JSONObject) child, row)));
        }
        return "or".equalsIgnoreCase(node.getString("logic"))
                ? results.isEmpty() || results.contains(Boolean.TRUE)
                : !results.contains(Boolean.FALSE);
    }

    /** Keeps the first row of each combination of the fields; the rows stay whole. */
    private List<JSONObject> distinct(List<JSONObject> rows, JSONObject condition) {
        List<String> fields = stringList(condition == null ? null : condition.getJSONArray("fields"));
        Set<List<Object>> seen = new HashSet<>();
        return rows.stream().filter(row -> seen.add(TransValues.key(row, fields))).collect(Collectors.toList());
    }

    /** "retain" keeps only the fields, in their order; "remove" drops them. */
    private List<JSONObject> choose(List<JSONObject> rows, JSONObject condition) {
        if (condition == null) {
            return rows;
        }
        List<String> fields = stringList(condition.getJSONArray("fields"));
        String type = condition.getString("type");
        List<JSONObject> result = new ArrayList<>(rows.size());
        for (JSONObject row : rows) {
            JSONObject chosen = new JSONObject(true);
            if ("retain".equals(type)) {
                fields.stream().filter(row::containsKey).forEach(field -> chosen.put(field, row.get(field)));
            } else if ("remove".equals(type)) {
                row.forEach((key, value) -> {
                    if (!fields.contains(key)) {
                        chosen.put(key, value);
                    }
                });
            } else {
                throw new IllegalArgumentException("trans choose: unsupported type " + type);
            }
            result.add(chosen);
        }
        return result;
    }

    // ---------------------------------------------------------------- group

    /**
     * Groups the rows by "fields". With aggregate statistics every group becomes one row of the
     * fields and the statistics' newFields, and sort/seqNo/limit then apply to those rows; without
     * them sort/seqNo/limit apply inside each group, and fields alone reduce each group to its
     * first row (the engine's group plans send a metric's already aggregated rows this way).
     */
    private List<JSONObject> group(List<JSONObject> rows, JSONObject condition) {
        if (condition == null) {
            return rows;
        }
        List<String> fields = stringList(condition.getJSONArray("fields"));
        List<JSONObject> statistics = new ArrayList<>();
        JSONArray statisticArray = condition.getJSONArray("statistics");
        if (statisticArray != null) {
            statisticArray.forEach(statistic -> statistics.add((JSONObject) statistic));
        }
        List<JSONObject> aggregates = new ArrayList<>();
        List<JSONObject> others = new ArrayList<>();
        for (JSONObject statistic : statistics) {
            (AGGREGATES.contains(statistic.getString("statisticalMethod")) ? aggregates : others).add(statistic);
        }
        Map<List<Object>, List<JSONObject>> groups = new LinkedHashMap<>();
        for (JSONObject row : rows) {
            groups.computeIfAbsent(TransValues.key(row, fields), key -> new ArrayList<>()).add(row);
        }
        if (!aggregates.isEmpty() || (others.isEmpty() && !fields.isEmpty())) {
            if (groups.isEmpty() && fields.isEmpty()) {
                groups.put(Collections.emptyList(), Collections.emptyList());
            }
            List<JSONObject> folded = new ArrayList<>();
            groups.forEach((key, members) -> folded.add(aggregates.isEmpty() ? new JSONObject(new LinkedHashMap<>(members.get(0))) : fold(fields, members, aggregates)));
            return ordinal(folded, others);
        }
        List<JSONObject> result = new ArrayList<>();
        groups.values().forEach(members -> result.addAll(ordinal(members, others)));
        return result;
    }

    private JSONObject fold(List<String> fields, List<JSONObject> members, List<JSONObject> aggregates) {
        JSONObject row = new JSONObject(true);
        for (String field : fields) {
            row.put(field, members.get(0).get(field));
        }
        for (JSONObject statistic : aggregates) {
            List<String> sources = stringList(statistic.getJSONArray("statisticalFields"));
            String source = sources.isEmpty() ? null : sources.get(0);
            List<Object> values = members.stream().map(member -> source == null ? member : member.get(source))
                    .filter(value -> value != null).collect(Collectors.toList());
            row.put(statistic.getString("newField"), TransValues.aggregate(statistic.getString("statisticalMethod"), values));
        }
        return row;
    }

    /** Sort (all sort statistics together, first one leading), then seqNo, then limit. */
    private List<JSONObject> ordinal(List<JSONObject> rows, List<JSONObject> statistics) {
        List<JSONObject> result = new ArrayList<>(rows);
        Comparator<JSONObject> order = null;
        for (JSONObject statistic : statistics) {
            if ("sort".equals(statistic.getString("statisticalMethod"))) {
                List<String> sources = stringList(statistic.getJSONArray("statisticalFields"));
                if (sources.isEmpty()) {
                    throw new IllegalArgumentException("trans group: sort statistic without statisticalFields");
                }
                String field = sources.get(0);
                Comparator<JSONObject> byField = (a, b) -> TransValues.compare(a.get(field), b.get(field));
                byField = "desc".equalsIgnoreCase(statistic.getString("type")) ? byField.reversed() : byField;
                order = order == null ? byField : order.thenComparing(byField);
            }
        }
        if (order != null) {
            result.sort(order);
        }
        for (JSONObject statistic : statistics) {
            String method = statistic.getString("statisticalMethod");
            if ("seqNo".equals(method)) {
                String newField = statistic.getString("newField") == null ? "seqNo" : statistic.getString("newField");
                for (int i = 0; i < result.size(); i++) {
                    result.get(i).put(newField, i + 1);
                }
            } else if (!"sort".equals(method) && !"limit".equals(method)) {
                throw new IllegalArgumentException("trans group: unsupported statistic " + method);
            }
        }
        for (JSONObject statistic : statistics) {
            if ("limit".equals(statistic.getString("statisticalMethod"))) {
                Integer start = TransValues.toInt(statistic.get("startPos"));
                Integer end = TransValues.toInt(statistic.get("endPos"));
                int from = Math.min(start == null ? 0 : Math.max(start, 0), result.size());
                int to = end == null ? result.size() : Math.min(end + 1, result.size());
                result = to <= from ? new ArrayList<>() : new ArrayList<>(result.subList(from, to));
            }
        }
        return result;
    }

    // ---------------------------------------------------------------- several datasets

    /**
     * Joins dataset "left" with dataset "right" on equal "on" pairs. joinType inner (also cross),
     * left, right or full; unmatched rows of an outer side come through alone; on a key clash the
     * left value stays.
     */
    private List<JSONObject> join(Map<String, List<JSONObject>> datasets, JSONObject condition) {
        List<JSONObject> left = datasets.getOrDefault(condition.getString("left"), Collections.emptyList());
        List<JSONObject> right = datasets.getOrDefault(condition.getString("right"), Collections.emptyList());
        List<String> leftKeys = new ArrayList<>();
        List<String> rightKeys = new ArrayList<>();
        JSONArray on = condition.getJSONArray("on");
        if (on != null) {
            on.forEach(pair -> {
                leftKeys.add(((JSONObject) pair).getString("left"));
                rightKeys.add(((JSONObject) pair).getString("right"));
            });
        }
        String joinType = condition.getString("joinType");
        Map<List<Object>, List<JSONObject>> rightByKey = new HashMap<>();
        for (JSONObject row : right) {
            List<Object> key = TransValues.key(row, rightKeys);
            if (!key.contains(null)) {
                rightByKey.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
            }
        }
        Set<JSONObject> matchedRight = Collections.newSetFromMap(new IdentityHashMap<>());
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject row : left) {
            List<JSONObject> matches = rightByKey.getOrDefault(TransValues.key(row, leftKeys), Collections.emptyList());
            for (JSONObject match : matches) {
                JSONObject merged = new JSONObject(true);
                merged.putAll(row);
                match.forEach(merged::putIfAbsent);
                result.add(merged);
                matchedRight.add(match);
            }
            if (matches.isEmpty() && ("left".equals(joinType) || "full".equals(joinType))) {
                result.add(row);
            }
        }
        if ("right".equals(joinType) || "full".equals(joinType)) {
            right.stream().filter(row -> !matchedRight.contains(row)).forEach(result::add);
        }
        return result;
    }

    /** All datasets one after another, in key order (union all). */
    private List<JSONObject> union(Map<String, List<JSONObject>> datasets) {
        List<JSONObject> result = new ArrayList<>();
        datasets.values().forEach(result::addAll);
        return result;
    }

    private static List<String> stringList(JSONArray array) {
        return array == null ? new ArrayList<>() : array.stream().map(String::valueOf).collect(Collectors.toList());
    }
}
