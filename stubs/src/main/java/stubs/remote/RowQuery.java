package stubs.remote;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Stands in for the query engines behind the remote data services (data centre, DCP, BMD, the
 * execution engine): one generic query over in-memory rows (filter, group with aggregates,
 * having, distinct, sort, paging), the condition vocabularies of the engine's query formats, the
 * computed-field expressions of the data-centre schema, and the readers that turn each format
 * (data-centre / BMD query schema, solution-step dynamic schema, IAM row permission, recast) into
 * that query.
 */
final class RowQuery {

    /** a value read from a row */
    interface Col extends Function<Map<String, Object>, Object> {
    }

    record Agg(String function, Col value, boolean distinct) {
    }

    Predicate<Map<String, Object>> where = r -> true;
    final LinkedHashMap<String, Col> dims = new LinkedHashMap<>();
    final LinkedHashMap<String, Agg> measures = new LinkedHashMap<>();
    BiPredicate<Map<String, Object>, List<Map<String, Object>>> having;
    /** sort keys of the result rows: {key, descending} */
    final List<Object[]> order = new ArrayList<>();
    boolean distinct;

    /** filters, groups (when there are measures) or projects (when there are dims), applies having, distinct and order */
    List<Map<String, Object>> run(List<Map<String, Object>> rows) {
        List<Map<String, Object>> in = rows.stream().filter(where).collect(Collectors.toList());
        List<Map<String, Object>> out = new ArrayList<>();
        if (!measures.isEmpty()) {
            Map<List<Object>, List<Map<String, Object>>> groups = new LinkedHashMap<>();
            for (Map<String, Object> r : in) {
                groups.computeIfAbsent(dims.values().stream().map(c -> c.apply(r)).collect(Collectors.toList()), k -> new ArrayList<>()).add(r);
            }
            if (groups.isEmpty() && dims.isEmpty()) {
                groups.put(new ArrayList<>(), new ArrayList<>());
            }
            groups.forEach((key, members) -> {
                Map<String, Object> row = new LinkedHashMap<>();
                int i = 0;
                for (String d : dims.keySet()) {
                    row.put(d, key.get(i++));
                }
                measures.forEach((name, agg) -> row.put(name, aggregate(agg.function(), members, agg.value(), agg.distinct())));
                if (having == null || having.test(row, members)) {
                    out.add(row);
                }
            });
        } else {
            for (Map<String, Object> r : in) {
                Map<String, Object> row = new LinkedHashMap<>();
                if (dims.isEmpty()) {
                    row.putAll(r);
                } else {
                    dims.forEach((name, c) -> row.put(name, c.apply(r)));
                }
                if (having == null || having.test(row, List.of(r))) {
                    out.add(row);
                }
            }
        }
        List<Map<String, Object>> result = distinct ? new ArrayList<>(new LinkedHashSet<>(out)) : out;
        sort(result, order);
        return result;
    }

    static void sort(List<Map<String, Object>> rows, List<Object[]> order) {
        Comparator<Map<String, Object>> comparator = null;
        for (Object[] o : order) {
            String key = (String) o[0];
            Comparator<Map<String, Object>> c = (a, b) -> compare(a.get(key), b.get(key));
            if (Boolean.TRUE.equals(o[1])) {
                c = c.reversed();
            }
            comparator = comparator == null ? c : comparator.thenComparing(c);
        }
        if (comparator != null) {
            rows.sort(comparator);
        }
    }

    static <T> List<T> page(List<T> rows, Integer pageNo, Integer pageSize) {
        if (pageSize == null || pageSize <= 0) {
            return rows;
        }
        int from = Math.max(0, ((pageNo == null || pageNo < 1) ? 0 : pageNo - 1) * pageSize);
        return from >= rows.size() ? new ArrayList<>() : new ArrayList<>(rows.subList(from, Math.min(rows.size(), from + pageSize)));
    }

    // ---------------------------------------------------------------- values, operators, aggregates

    static BigDecimal num(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof String && !((String) v).isBlank()) {
            try {
                return new BigDecimal(((String) v).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    /** a BigDecimal as a Long when it is whole, otherwise a Double */
    static Object plain(BigDecimal v) {
        if (v == null) {
            return null;
        }
        BigDecimal s = v.stripTrailingZeros();
        return s.scale() <= 0 && s.abs().compareTo(BigDecimal.valueOf(Long.MAX_VALUE)) < 0 ? (Object) s.longValue() : (Object) s.doubleValue();
    }

    static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        BigDecimal x = num(a);
        BigDecimal y = num(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    private static final String[] CODES = {"eq", "neq", "gt", "gte", "lt", "lte", "in", "nin", "pm", "sm", "fm", "is_null", "is_not_null"};
    private static final Map<String, String> OPS = new HashMap<>();

    static {
        String[][] aliases = {
                {"eq", "=", "==", "equal"}, {"neq", "!=", "<>", "notEqual", "not_equal"}, {"gt", ">", "greater"},
                {"gte", ">=", "greaterEqual"}, {"lt", "<", "less"}, {"lte", "<=", "lessEqual"}, {"in"},
                {"nin", "not in", "notIn", "not_in"}, {"pm", "start with", "startWith", "startsWith"},
                {"sm", "end with", "endWith", "endsWith"}, {"fm", "contains", "like"}, {"is_null", "is null", "isNull"},
                {"is_not_null", "is not null", "isNotNull"}, {"between"}};
        for (String[] a : aliases) {
            for (String s : a) {
                OPS.put(s.toLowerCase(Locale.ROOT), a[0]);
            }
        }
        for (int i = 0; i < CODES.length; i++) {
            OPS.put(String.valueOf(i + 1), CODES[i]);
        }
    }

    /** the canonical operator of a data-centre code (1..13), a trans/BMD, IAM, recast or solution-step operator */
    static String op(Object raw) {
        return raw == null ? null : OPS.get(String.valueOf(raw).trim().toLowerCase(Locale.ROOT));
    }

    static List<Object> values(Object right) {
        if (right instanceof Collection) {
            return new ArrayList<>((Collection<?>) right);
        }
        if (right == null) {
            return new ArrayList<>();
        }
        return Arrays.stream(String.valueOf(right).split(",")).map(String::trim).collect(Collectors.toList());
    }

    static boolean test(String op, Object left, Object right) {
        if (op == null) {
            return true;
        }
        String l = left == null ? null : String.valueOf(left);
        switch (op) {
            case "is_null":
                return l == null || l.isEmpty();
            case "is_not_null":
                return l != null && !l.isEmpty();
            case "in":
                return left != null && values(right).stream().anyMatch(v -> compare(left, v) == 0);
            case "nin":
                return left == null || values(right).stream().noneMatch(v -> compare(left, v) == 0);
            case "between": {
                List<Object> range = right instanceof String && ((String) right).contains("#")
                        ? Arrays.asList((Object[]) ((String) right).split("#", 2)) : values(right);
                return left != null && range.size() == 2 && compare(left, range.get(0)) >= 0 && compare(left, range.get(1)) <= 0;
            }
            default:
                break;
        }
        if (left == null) {
            return "neq".equals(op);
        }
        if (right instanceof Collection && ((Collection<?>) right).size() == 1) {
            right = ((Collection<?>) right).iterator().next();
        }
        String r = String.valueOf(right);
        switch (op) {
            case "eq":
                return compare(left, right) == 0;
            case "neq":
                return compare(left, right) != 0;
            case "gt":
                return compare(left, right) > 0;
            case "gte":
                return compare(left, right) >= 0;
            case "lt":
                return compare(left, right) < 0;
            case "lte":
                return compare(left, right) <= 0;
            case "pm":
                return l.startsWith(r);
            case "sm":
                return l.endsWith(r);
            case "fm":
                return l.contains(r);
            default:
                return true;
        }
    }

    static Object aggregate(String function, List<Map<String, Object>> rows, Col value, boolean distinct) {
        String fn = function == null ? "count" : function.toLowerCase(Locale.ROOT);
        List<Object> vals = rows.stream().map(r -> value == null ? 1 : value.apply(r)).filter(Objects::nonNull).collect(Collectors.toList());
        if (distinct || "count_distinct".equals(fn) || "distinct_count".equals(fn)) {
            vals = new ArrayList<>(new LinkedHashSet<>(vals));
        }
        if (fn.startsWith("count") || fn.endsWith("count")) {
            return (long) vals.size();
        }
        if ("max".equals(fn) || "min".equals(fn)) {
            return vals.stream().max("max".equals(fn) ? RowQuery::compare : (a, b) -> compare(b, a)).orElse(null);
        }
        List<BigDecimal> nums = vals.stream().map(RowQuery::num).filter(Objects::nonNull).collect(Collectors.toList());
        if (nums.isEmpty()) {
            return null;
        }
        BigDecimal sum = nums.stream().reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal n = BigDecimal.valueOf(nums.size());
        switch (fn) {
            case "avg":
            case "average":
                return plain(sum.divide(n, 6, RoundingMode.HALF_UP));
            case "stddev":
            case "std": {
                BigDecimal mean = sum.divide(n, 10, RoundingMode.HALF_UP);
                double var = nums.stream().mapToDouble(x -> x.subtract(mean).pow(2).doubleValue()).sum() / nums.size();
                return plain(BigDecimal.valueOf(Math.sqrt(var)).setScale(6, RoundingMode.HALF_UP));
            }
            default:
                return plain(sum);
        }
    }

    static LocalDate date(Object v) {
        if (v == null) {
            return null;
        }
        String s = String.valueOf(v).trim();
        try {
            return s.length() >= 10 ? LocalDate.parse(s.substring(0, 10).replace('/', '-')) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- condition trees

    /**
     * A filter node of the data-centre / BMD query schema: {logical, children, leftValue, operator,
     * rightValue, rightType const|field|param, key}. column resolves a left value or field, param a
     * param node.
     */
    static Predicate<Map<String, Object>> node(JSONObject n, Function<String, Col> column, Function<JSONObject, Object> param) {
        if (n == null || n.isEmpty()) {
            return r -> true;
        }
        List<Predicate<Map<String, Object>>> parts = new ArrayList<>();
        JSONArray children = n.getJSONArray("children");
        String operator = op(n.get("operator"));
        if (n.getString("leftValue") != null || (operator != null && (children == null || children.isEmpty()))) {
            Col left = column.apply(n.getString("leftValue"));
            String rightType = n.getString("rightType");
            Object rv = n.get("rightValue");
            Col right = "field".equals(rightType) ? column.apply(String.valueOf(rv))
                    : "param".equals(rightType) ? r -> param.apply(n) : r -> rv;
            boolean skipNull = "param".equals(rightType);
            parts.add(r -> {
                Object rightValue = right.apply(r);
                return (skipNull && rightValue == null) || test(operator, left.apply(r), rightValue);
            });
        }
        if (children != null) {
            children.forEach(c -> parts.add(node((JSONObject) c, column, param)));
        }
        return combine(n.getString("logical"), parts);
    }

    static Predicate<Map<String, Object>> combine(String logic, List<Predicate<Map<String, Object>>> parts) {
        boolean or = "or".equalsIgnoreCase(logic);
        return r -> or ? parts.isEmpty() || parts.stream().anyMatch(p -> p.test(r)) : parts.stream().allMatch(p -> p.test(r));
    }

    /** the right side of a solution-step condition: the contents of its dataObject / datasetObject items */
    static Object stepRight(JSONArray right) {
        if (right == null || right.isEmpty()) {
            return null;
        }
        List<Object> contents = new ArrayList<>();
        for (Object o : right) {
            JSONObject item = (JSONObject) o;
            JSONObject data = item.containsKey("dataObject") ? item.getJSONObject("dataObject") : item.getJSONObject("datasetObject");
            contents.add(data == null ? item.get("content") : data.get("content"));
        }
        return contents.size() == 1 ? contents.get(0) : contents;
    }

    /**
     * A solution-step filter / having: {logic, children, left{content, contentType}, operator,
     * right[{dataObject{content, contentType}}]}; left resolves the left dataObject.
     */
    static Predicate<Map<String, Object>> step(JSONObject n, Function<JSONObject, Col> left) {
        if (n == null || n.isEmpty()) {
            return r -> true;
        }
        List<Predicate<Map<String, Object>>> parts = new ArrayList<>();
        JSONObject l = n.getJSONObject("left");
        if (l != null && !l.isEmpty()) {
            Col lv = left.apply(l);
            String operator = op(n.get("operator"));
            JSONArray rightItems = n.getJSONArray("right");
            JSONObject first = rightItems == null || rightItems.isEmpty() ? null : rightItems.getJSONObject(0);
            JSONObject firstData = first == null ? null : (first.containsKey("dataObject") ? first.getJSONObject("dataObject") : first.getJSONObject("datasetObject"));
            boolean field = firstData != null && "field".equals(firstData.getString("contentType")) && !first.containsKey("datasetObject");
            Object rv = stepRight(rightItems);
            Col right = field ? left.apply(firstData) : r -> rv;
            parts.add(r -> test(operator, lv.apply(r), right.apply(r)));
        }
        JSONArray children = n.getJSONArray("children");
        if (children != null) {
            children.forEach(c -> parts.add(step((JSONObject) c, left)));
        }
        return combine(n.getString("logic"), parts);
    }

    /** an IAM row permission: {filterType and|or, filterValue[...]} or {filterField, filterType equal|in|..., filterValue}; key maps a field to the row key */
    static Predicate<Map<String, Object>> permission(JSONObject p, Function<String, String> key) {
        if (p == null || p.isEmpty()) {
            return r -> true;
        }
        String type = p.getString("filterType");
        if ("and".equalsIgnoreCase(type) || "or".equalsIgnoreCase(type)) {
            List<Predicate<Map<String, Object>>> parts = new ArrayList<>();
            JSONArray children = p.getJSONArray("filterValue");
            if (children != null) {
                children.forEach(c -> parts.add(permission((JSONObject) c, key)));
            }
            return combine(type, parts);
        }
        String k = key.apply(p.getString("filterField"));
        String operator = op(type);
        Object value = p.get("filterValue");
        return r -> test(operator, r.get(k), value);
    }

    /** a recast filter condition: {logic?, items[{left, op, right, type const|column}]} */
    static Predicate<Map<String, Object>> recastItems(JSONObject condition) {
        List<Predicate<Map<String, Object>>> parts = new ArrayList<>();
        JSONArray items = condition == null ? null : condition.getJSONArray("items");
        if (items != null) {
            for (Object o : items) {
                JSONObject item = (JSONObject) o;
                String left = item.getString("left");
                String operator = op(item.getOrDefault("op", item.get("operator")));
                Object right = item.get("right");
                boolean column = "column".equals(item.getString("type"));
                parts.add(r -> test(operator, r.get(left), column ? r.get(String.valueOf(right)) : right));
            }
        }
        return combine(condition == null ? null : condition.getString("logic"), parts);
    }

    // ---------------------------------------------------------------- readers of the query formats

    /**
     * The data-centre / DCP / BMD query schema (QuerySchemaCreator, the refactor plans,
     * SchemaBuilder): dimensions and measures name the columns to read ("field") and the output key
     * ("name"; for BMD the showFieldsMapping value), computedFields add expressions over columns,
     * filter holds filter nodes, havingFilters aggregate conditions, order the sort. column maps a
     * field or column name to the row key.
     */
    static RowQuery schema(JSONObject qs, JSONArray orderColumns, Function<String, String> column) {
        RowQuery q = new RowQuery();
        Map<String, Col> computed = new HashMap<>();
        JSONArray cf = qs.getJSONArray("computedFields");
        if (cf != null) {
            for (Object o : cf) {
                JSONObject c = (JSONObject) o;
                Expr e = new Expr(c.getString("expression"), name -> computed.containsKey(name) ? computed.get(name) : (Col) r -> r.get(column.apply(name)));
                computed.put(c.getString("field"), e::eval);
            }
        }
        Function<String, Col> col = name -> name == null ? r -> null : computed.containsKey(name) ? computed.get(name) : r -> r.get(column.apply(name));
        JSONObject show = qs.getJSONObject("showFieldsMapping");
        Function<JSONObject, String> outName = d -> d.getString("name") != null ? d.getString("name")
                : show != null && show.getString(d.getString("field")) != null ? show.getString(d.getString("field")) : d.getString("field");
        JSONArray params = qs.getJSONArray("params");
        Function<JSONObject, Object> param = n -> params == null ? null : params.stream().map(p -> (JSONObject) p)
                .filter(p -> Objects.equals(p.getString("key"), n.getString("key")) || Objects.equals(p.getString("field"), n.getString("rightValue")))
                .map(p -> p.get("value")).filter(Objects::nonNull).findFirst().orElse(null);
        q.where = node(qs.getJSONObject("filter"), col, param);
        Map<String, String> fieldToName = new HashMap<>();
        JSONArray dimensions = qs.getJSONArray("dimensions");
        if (dimensions != null) {
            for (Object o : dimensions) {
                JSONObject d = (JSONObject) o;
                q.dims.put(outName.apply(d), col.apply(d.getString("field")));
                fieldToName.put(d.getString("field"), outName.apply(d));
            }
        }
        JSONArray measures = qs.getJSONArray("measures");
        if (measures != null) {
            for (Object o : measures) {
                JSONObject m = (JSONObject) o;
                Object a = m.get("aggregator");
                JSONObject agg = a instanceof JSONObject ? (JSONObject) a : new JSONObject();
                String fn = a instanceof String ? (String) a : agg.getString("function");
                q.measures.put(outName.apply(m), new Agg(fn == null ? "sum" : fn, col.apply(m.getString("field")), agg.getBooleanValue("distinct")));
                fieldToName.put(m.getString("field"), outName.apply(m));
            }
        }
        q.distinct = "true".equalsIgnoreCase(String.valueOf(qs.get("distinct")));
        JSONArray having = qs.getJSONArray("havingFilters");
        if (having != null && !having.isEmpty()) {
            List<BiPredicate<Map<String, Object>, List<Map<String, Object>>>> wrappers = new ArrayList<>();
            String logic = null;
            for (Object o : having) {
                JSONObject w = (JSONObject) o;
                logic = w.getString("logic");
                for (Object c : w.getJSONArray("children")) {
                    JSONObject h = (JSONObject) c;
                    JSONObject la = h.getJSONObject("aggregator");
                    JSONObject ra = h.getJSONObject("dataAggregator");
                    String operator = op(h.get("operator"));
                    boolean rightField = h.getIntValue("dataType") == 1;
                    wrappers.add((row, members) -> {
                        Object left = la == null || la.getString("function") == null || la.getString("function").isEmpty()
                                ? row.get(fieldToName.getOrDefault(h.getString("field"), h.getString("field")))
                                : aggregate(la.getString("function"), members, col.apply(h.getString("field")), la.getBooleanValue("distinct"));
                        Object right = !rightField ? h.get("data") : ra == null || ra.getString("function") == null
                                ? members.isEmpty() ? null : col.apply(h.getString("data")).apply(members.get(0))
                                : aggregate(ra.getString("function"), members, col.apply(h.getString("data")), false);
                        return test(operator, left, right);
                    });
                }
            }
            boolean or = "or".equalsIgnoreCase(logic);
            q.having = (row, members) -> or ? wrappers.stream().anyMatch(w -> w.test(row, members)) : wrappers.stream().allMatch(w -> w.test(row, members));
        }
        JSONArray sort = orderColumns != null ? orderColumns : qs.getJSONArray("order_columns");
        if (sort != null) {
            for (Object o : sort) {
                JSONObject s = (JSONObject) o;
                String f = s.getString("field");
                q.order.add(new Object[]{fieldToName.getOrDefault(f, f), "desc".equalsIgnoreCase(s.getString("type"))});
            }
        }
        return q;
    }

    /**
     * The execution engine's dynamicSchema (ExecutionInputParamModule.dataDescription): groupBy
     * dataObjects, a solution-step filter and having, computeList {name: [{calFunction, params,
     * newField}]} and sort, over rows keyed by field name; base adds the metric's own measure.
     */
    static RowQuery dynamic(JSONObject ds, Map<String, Agg> base, List<JSONObject> postComputes) {
        RowQuery q = new RowQuery();
        JSONObject computeList = ds.getJSONObject("computeList") == null ? new JSONObject() : ds.getJSONObject("computeList");
        Function<JSONObject, Col> rowValue = d -> {
            String content = d.getString("content");
            JSONArray c = "calculate".equals(d.getString("contentType")) ? computeList.getJSONArray(content) : null;
            return c == null || c.isEmpty() ? r -> r.get(content) : compute(c.getJSONObject(0));
        };
        q.where = step(ds.getJSONObject("filter"), rowValue);
        JSONArray groupBy = ds.getJSONArray("groupBy");
        if (groupBy != null) {
            for (Object o : groupBy) {
                JSONObject g = (JSONObject) o;
                q.dims.put(g.getString("content"), rowValue.apply(g));
            }
        }
        q.measures.putAll(base);
        computeList.forEach((name, list) -> {
            JSONObject c = ((JSONArray) list).getJSONObject(0);
            String out = c.getString("newField") == null ? name : c.getString("newField");
            if (AGGREGATES.contains(String.valueOf(c.getString("calFunction")).toUpperCase(Locale.ROOT))) {
                JSONObject p = c.getJSONArray("params").getJSONObject(0);
                q.measures.put(out, new Agg(c.getString("calFunction"), r -> r.get(p.getString("content")), c.getBooleanValue("distinct")));
            } else if (!q.dims.containsKey(name)) {
                postComputes.add(c);
            }
        });
        JSONObject having = ds.getJSONObject("having");
        if (having != null && !having.isEmpty()) {
            Predicate<Map<String, Object>> h = step(having, d -> {
                String content = d.getString("content");
                JSONArray c = computeList.getJSONArray(content);
                String key = c != null && !c.isEmpty() && c.getJSONObject(0).getString("newField") != null ? c.getJSONObject(0).getString("newField") : content;
                return r -> r.containsKey(content) ? r.get(content) : r.get(key);
            });
            q.having = (row, members) -> h.test(row);
        }
        JSONArray sort = ds.getJSONArray("sort");
        if (sort != null) {
            for (Object o : sort) {
                JSONObject s = (JSONObject) o;
                JSONObject d = s.getJSONObject("dataObject");
                JSONArray c = computeList.getJSONArray(d.getString("content"));
                String key = c != null && !c.isEmpty() && c.getJSONObject(0).getString("newField") != null && !q.dims.containsKey(d.getString("content"))
                        ? c.getJSONObject(0).getString("newField") : d.getString("content");
                q.order.add(new Object[]{key, "desc".equalsIgnoreCase(s.getString("order"))});
            }
        }
        return q;
    }

    static final List<String> AGGREGATES = List.of("SUM", "AVG", "AVERAGE", "COUNT", "MAX", "MIN", "STDDEV");

    /** a row-level solution-step compute: Add/Minus/Multiply/Divide/Abs/GrowthRate/DateFormat over field or const params */
    static Col compute(JSONObject c) {
        String fn = String.valueOf(c.getString("calFunction"));
        JSONArray params = c.getJSONArray("params") == null ? new JSONArray() : c.getJSONArray("params");
        List<Col> args = params.stream().map(o -> (JSONObject) o).map(p -> {
            Object content = p.get("content");
            return "const".equals(p.getString("contentType")) ? (Col) r -> content : (Col) r -> r.get(String.valueOf(content));
        }).collect(Collectors.toList());
        if ("DateFormat".equalsIgnoreCase(fn)) {
            String format = params.size() > 1 ? params.getJSONObject(1).getString("content") : "y_M_d";
            return r -> dateFormat(args.get(0).apply(r), format);
        }
        String symbol = Map.of("add", "+", "minus", "-", "multiply", "*", "divide", "/").get(fn.toLowerCase(Locale.ROOT));
        return r -> {
            BigDecimal a = args.isEmpty() ? null : num(args.get(0).apply(r));
            BigDecimal b = args.size() < 2 ? null : num(args.get(1).apply(r));
            if ("abs".equalsIgnoreCase(fn)) {
                return a == null ? null : plain(a.abs());
            }
            if ("growthrate".equalsIgnoreCase(fn)) {
                return plain(Expr.arith("/", Expr.arith("-", a, b), b));
            }
            return symbol == null ? null : plain(Expr.arith(symbol, a, b));
        };
    }

    /** the format codes of the data-centre DateFormat function (y_M, y_M_d, y, d, W, y_W, M, Q, y_Q) */
    static Object dateFormat(Object v, String format) {
        LocalDate d = date(v);
        if (d == null) {
            return null;
        }
        switch (format) {
            case "y_M":
                return String.format("%d-%02d", d.getYear(), d.getMonthValue());
            case "y":
                return (long) d.getYear();
            case "d":
                return (long) d.getDayOfMonth();
            case "W":
                return (long) Expr.week(d) + 1;
            case "y_W":
                return d.getYear() + "-W" + (Expr.week(d) + 1);
            case "M":
                return String.valueOf(d.getMonthValue());
            case "Q":
                return String.valueOf((d.getMonthValue() + 2) / 3);
            case "y_Q":
                return d.getYear() + "-Q" + (d.getMonthValue() + 2) / 3;
            default:
                return d.toString();
        }
    }

    /** applies row-level computes whose inputs are all result columns (e.g. a Divide of two aggregates) */
    static void postCompute(List<Map<String, Object>> rows, List<JSONObject> computes) {
        for (JSONObject c : computes) {
            Col value = compute(c);
            String out = c.getString("newField");
            boolean inputsPresent = !rows.isEmpty() && c.getJSONArray("params") != null && c.getJSONArray("params").stream()
                    .map(p -> (JSONObject) p).filter(p -> !"const".equals(p.getString("contentType")))
                    .allMatch(p -> rows.get(0).containsKey(p.getString("content")));
            if (inputsPresent) {
                rows.forEach(r -> r.put(out, value.apply(r)));
            }
        }
    }

    /**
     * Recasts (the engine's "recast" definitions) over rows, in the order filter, measure,
     * distinct, calculate, having, sort, limit, seqNo, choose: returns the new rows and records the
     * titles of new fields in titles.
     */
    static List<Map<String, Object>> recast(List<Map<String, Object>> rows, List<JSONObject> recasts, Map<String, String> titles) {
        List<String> orderOfTypes = List.of("filter", "measure", "distinct", "calculate", "having", "sort", "limit", "seqNo", "choose");
        List<JSONObject> ordered = recasts.stream().filter(r -> r.getString("name") != null && orderOfTypes.contains(r.getString("name")))
                .sorted(Comparator.comparingInt(r -> orderOfTypes.indexOf(r.getString("name")))).collect(Collectors.toList());
        List<Map<String, Object>> data = rows.stream().map(LinkedHashMap::new).collect(Collectors.toList());
        for (JSONObject rc : ordered) {
            JSONObject condition = rc.get("condition") instanceof JSONObject ? rc.getJSONObject("condition") : null;
            JSONArray statistics = condition == null || condition.getJSONArray("statistics") == null ? new JSONArray() : condition.getJSONArray("statistics");
            switch (rc.getString("name")) {
                case "filter":
                case "having":
                    data = data.stream().filter(recastItems(condition)).collect(Collectors.toList());
                    break;
                case "measure": {
                    RowQuery q = new RowQuery();
                    JSONArray fields = condition == null ? null : condition.getJSONArray("fields");
                    if (fields != null) {
                        fields.forEach(f -> q.dims.put(String.valueOf(f), r -> r.get(String.valueOf(f))));
                    }
                    for (Object o : statistics) {
                        JSONObject s = (JSONObject) o;
                        String field = s.getJSONArray("statisticalFields") == null || s.getJSONArray("statisticalFields").isEmpty()
                                ? null : s.getJSONArray("statisticalFields").getString(0);
                        String out = s.getString("newField") == null ? field : s.getString("newField");
                        q.measures.put(out, new Agg(s.getString("statisticalMethod"), field == null ? null : r -> r.get(field), false));
                        if (s.getString("title") != null) {
                            titles.put(out, s.getString("title"));
                        }
                    }
                    if (!q.measures.isEmpty() || !q.dims.isEmpty()) {
                        q.distinct = q.measures.isEmpty();
                        data = q.run(data);
                    }
                    break;
                }
                case "distinct": {
                    List<String> fields = rc.getJSONArray("fields") == null ? List.of() : rc.getJSONArray("fields").toJavaList(String.class);
                    Map<List<Object>, Map<String, Object>> seen = new LinkedHashMap<>();
                    data.forEach(r -> seen.putIfAbsent(fields.stream().map(r::get).collect(Collectors.toList()), r));
                    data = new ArrayList<>(seen.values());
                    break;
                }
                case "calculate": {
                    JSONArray rules = rc.getJSONArray("rule") == null ? new JSONArray() : rc.getJSONArray("rule");
                    for (Object o : rules) {
                        JSONObject rule = (JSONObject) o;
                        String type = String.valueOf(rule.getString("calcType")).toLowerCase(Locale.ROOT);
                        String out = rule.getString("newField");
                        if (rule.getString("title") != null) {
                            titles.put(out, rule.getString("title"));
                        }
                        for (Map<String, Object> r : data) {
                            BigDecimal a = num(operand(r, rule.getString("fieldA"), rule.getString("fieldAType")));
                            BigDecimal b = num(operand(r, rule.getString("fieldB"), rule.getString("fieldBType")));
                            String symbol = Map.of("add", "+", "minus", "-", "subtract", "-", "multiply", "*", "divide", "/").get(type);
                            BigDecimal v = symbol != null ? Expr.arith(symbol, a, b)
                                    : "percent".equals(type) || "ratio".equals(type) ? Expr.arith("*", Expr.arith("/", a, b), BigDecimal.valueOf(100))
                                    : "growthrate".equals(type) ? Expr.arith("/", Expr.arith("-", a, b), b) : a;
                            if (v != null && rule.getString("precision") != null && num(rule.getString("precision")) != null) {
                                v = v.setScale(num(rule.getString("precision")).intValue(), RoundingMode.HALF_UP);
                            }
                            r.put(out, plain(v));
                        }
                    }
                    break;
                }
                case "sort": {
                    List<Object[]> order = new ArrayList<>();
                    for (Object o : statistics) {
                        JSONObject s = (JSONObject) o;
                        JSONArray f = s.getJSONArray("statisticalFields");
                        if (f != null) {
                            f.forEach(x -> order.add(new Object[]{String.valueOf(x), "desc".equalsIgnoreCase(s.getString("type"))}));
                        }
                    }
                    sort(data, order);
                    break;
                }
                case "limit": {
                    JSONObject s = statistics.isEmpty() ? new JSONObject() : statistics.getJSONObject(0);
                    BigDecimal start = num(s.get("startPos"));
                    BigDecimal end = num(s.get("endPos"));
                    int from = start == null ? 0 : Math.max(0, start.intValue() - 1);
                    int to = end == null ? data.size() : Math.min(data.size(), end.intValue());
                    data = from >= to ? new ArrayList<>() : new ArrayList<>(data.subList(from, to));
                    break;
                }
                case "seqNo": {
                    String out = statistics.isEmpty() || statistics.getJSONObject(0).getString("newField") == null
                            ? "seqNo" : statistics.getJSONObject(0).getString("newField");
                    for (int i = 0; i < data.size(); i++) {
                        data.get(i).put(out, (long) i + 1);
                    }
                    break;
                }
                case "choose": {
                    List<String> fields = rc.getJSONArray("fields") == null ? List.of() : rc.getJSONArray("fields").toJavaList(String.class);
                    boolean remove = "remove".equalsIgnoreCase(rc.getString("type"));
                    data = data.stream().map(r -> {
                        Map<String, Object> n = new LinkedHashMap<>();
                        if (remove) {
                            r.forEach((k, v) -> {
                                if (!fields.contains(k)) {
                                    n.put(k, v);
                                }
                            });
                        } else {
                            fields.stream().filter(r::containsKey).forEach(f -> n.put(f, r.get(f)));
                        }
                        return n;
                    }).collect(Collectors.toList());
                    break;
                }
                default:
                    break;
            }
        }
        return data;
    }

    private static Object operand(Map<String, Object> r, String field, String type) {
        if (field == null) {
            return null;
        }
        return "const".equalsIgnoreCase(type) || "constant".equalsIgnoreCase(type) || !r.containsKey(field) && num(field) != null ? field : r.get(field);
    }

    /** a JSON value as a list of rows: a list, or the "data" list of an object */
    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> rows(Object data) {
        Object list = data instanceof Map ? ((Map<String, Object>) data).get("data") : data;
        if (!(list instanceof List)) {
            return new ArrayList<>();
        }
        return ((List<Object>) list).stream().filter(o -> o instanceof Map)
                .map(o -> (Map<String, Object>) new LinkedHashMap<>((Map<String, Object>) o)).collect(Collectors.toList());
    }

    static String describe(RowQuery q, String table, int total) {
        return "select " + String.join(",", q.dims.keySet())
                + (q.measures.isEmpty() ? "" : (q.dims.isEmpty() ? "" : ",") + q.measures.entrySet().stream()
                .map(e -> e.getValue().function() + "(" + e.getKey() + ")").collect(Collectors.joining(",")))
                + " from " + table + (q.measures.isEmpty() || q.dims.isEmpty() ? "" : " group by " + String.join(",", q.dims.keySet()))
                + " -- " + total + " rows";
    }

    /**
     * The computed-field expressions of the data-centre query schema: [column], numbers, 'text',
     * + - * / and ( ), ABS, YEAR, MONTH, DAY, WEEK, QUARTER, DATE_FORMAT, CONCAT and CAST(x AS type).
     */
    static final class Expr {
        private final String s;
        private final Function<String, Col> column;
        private int pos;
        private final Col root;

        Expr(String text, Function<String, Col> column) {
            this.s = text == null ? "" : text;
            this.column = column;
            this.root = s.isBlank() ? r -> null : sum();
        }

        Object eval(Map<String, Object> row) {
            Object v = root.apply(row);
            return v instanceof BigDecimal ? plain((BigDecimal) v) : v;
        }

        private void skip() {
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
                pos++;
            }
        }

        private boolean eat(char c) {
            skip();
            if (pos < s.length() && s.charAt(pos) == c) {
                pos++;
                return true;
            }
            return false;
        }

        private Col sum() {
            Col left = product();
            while (true) {
                char c = peek();
                if (c != '+' && c != '-') {
                    return left;
                }
                pos++;
                Col a = left;
                Col b = product();
                left = r -> arith(String.valueOf(c), num(a.apply(r)), num(b.apply(r)));
            }
        }

        private Col product() {
            Col left = factor();
            while (true) {
                char c = peek();
                if (c != '*' && c != '/') {
                    return left;
                }
                pos++;
                Col a = left;
                Col b = factor();
                left = r -> arith(String.valueOf(c), num(a.apply(r)), num(b.apply(r)));
            }
        }

        private char peek() {
            skip();
            return pos < s.length() ? s.charAt(pos) : 0;
        }

        private Col factor() {
            char c = peek();
            if (c == '(') {
                pos++;
                Col e = sum();
                eat(')');
                return e;
            }
            if (c == '-') {
                pos++;
                Col e = factor();
                return r -> arith("-", BigDecimal.ZERO, num(e.apply(r)));
            }
            if (c == '[') {
                int end = s.indexOf(']', pos);
                String name = s.substring(pos + 1, end);
                pos = end + 1;
                return column.apply(name);
            }
            if (c == '\'' || c == '"') {
                int end = s.indexOf(c, pos + 1);
                String text = s.substring(pos + 1, end);
                pos = end + 1;
                return r -> text;
            }
            int start = pos;
            if (Character.isDigit(c) || c == '.') {
                while (pos < s.length() && (Character.isDigit(s.charAt(pos)) || s.charAt(pos) == '.')) {
                    pos++;
                }
                BigDecimal n = new BigDecimal(s.substring(start, pos));
                return r -> n;
            }
            while (pos < s.length() && (Character.isLetterOrDigit(s.charAt(pos)) || s.charAt(pos) == '_')) {
                pos++;
            }
            String name = s.substring(start, pos).toUpperCase(Locale.ROOT);
            List<Col> args = new ArrayList<>();
            if (eat('(')) {
                if (!eat(')')) {
                    do {
                        args.add(sum());
                        skip();
                        // In a CAST argument list the AS type is parsed by factor() and then
                        // discarded, so the target type never changes the result. SQL CAST instead
                        // converts to the named type; for example, AS SIGNED yields an integer.
                        if (s.regionMatches(true, pos, "AS ", 0, 3)) {
                            pos += 3;
                            factor();
                        }
                    } while (eat(','));
                    eat(')');
                }
            }
            return function(name, args);
        }

        private static Col function(String name, List<Col> args) {
            Col a = args.isEmpty() ? r -> null : args.get(0);
            switch (name) {
                case "ABS":
                    // Any name not listed below, including aggregates such as SUM and functions
                    // such as IFNULL, falls to the default branch and evaluates to its first
                    // argument, or null when it has none. MySQL computes those functions and
                    // rejects names it does not know.
                    return r -> num(a.apply(r)) == null ? null : num(a.apply(r)).abs();
                case "YEAR":
                    return r -> date(a.apply(r)) == null ? null : BigDecimal.valueOf(date(a.apply(r)).getYear());
                case "MONTH":
                    return r -> date(a.apply(r)) == null ? null : BigDecimal.valueOf(date(a.apply(r)).getMonthValue());
                case "DAY":
                    return r -> date(a.apply(r)) == null ? null : BigDecimal.valueOf(date(a.apply(r)).getDayOfMonth());
                case "QUARTER":
                    return r -> date(a.apply(r)) == null ? null : BigDecimal.valueOf((date(a.apply(r)).getMonthValue() + 2) / 3);
                case "WEEK":
                    return r -> date(a.apply(r)) == null ? null : BigDecimal.valueOf(week(date(a.apply(r))));
                case "DATE_FORMAT":
                    return r -> {
                        LocalDate d = date(a.apply(r));
                        return d == null || args.size() < 2 ? null : mysqlFormat(d, String.valueOf(args.get(1).apply(r)));
                    };
                case "CONCAT":
                    return r -> {
                        StringBuilder b = new StringBuilder();
                        for (Col x : args) {
                            Object v = x.apply(r);
                            if (v == null) {
                                return null;
                            }
                            b.append(v instanceof BigDecimal ? plain((BigDecimal) v) : v);
                        }
                        return b.toString();
                    };
                // This CAST always returns text, printing a whole BigDecimal without a decimal
                // point. MySQL CAST returns a value of the type named after AS.
                case "CAST":
                    return r -> {
                        Object v = a.apply(r);
                        return v == null ? null : String.valueOf(v instanceof BigDecimal ? plain((BigDecimal) v) : v);
                    };
                default:
                    return a;
            }
        }

        /** MySQL WEEK(d) in its default mode: weeks start on Sunday, days before the first Sunday are week 0 */
        static int week(LocalDate d) {
            int jan1 = d.withDayOfYear(1).getDayOfWeek().getValue() % 7;
            int firstSunday = (7 - jan1) % 7 + 1;
            return d.getDayOfYear() < firstSunday ? 0 : (d.getDayOfYear() - firstSunday) / 7 + 1;
        }

        /**
         * Only %Y, %m, %c, %d and %e are filled in. %H, %i and %s are always 00 because date()
         * keeps only the first ten characters of the value. Any other specifier, such as %y or %M,
         * stays in the text as written. MySQL DATE_FORMAT prints the real time of a datetime and
         * supports those specifiers.
         */
        private static String mysqlFormat(LocalDate d, String format) {
            return format.replace("%Y", String.valueOf(d.getYear())).replace("%m", String.format("%02d", d.getMonthValue()))
                    .replace("%c", String.valueOf(d.getMonthValue())).replace("%d", String.format("%02d", d.getDayOfMonth()))
                    .replace("%e", String.valueOf(d.getDayOfMonth())).replace("%H", "00").replace("%i", "00").replace("%s", "00");
        }

        static BigDecimal arith(String op, BigDecimal a, BigDecimal b) {
            if (a == null || b == null) {
                return null;
            }
            switch (op) {
                case "+":
                    return a.add(b);
                case "-":
                    return a.subtract(b);
                case "*":
                    return a.multiply(b);
                default:
                    return b.signum() == 0 ? null : a.divide(b, 10, RoundingMode.HALF_UP).stripTrailingZeros();
            }
        }
    }
}
