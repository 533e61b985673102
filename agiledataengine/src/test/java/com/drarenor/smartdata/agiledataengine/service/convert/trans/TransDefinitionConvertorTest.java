/*
 * Turns one-technique definitions into trans rules with a TransDefinitionConvertor built by hand
 * from its eight transformers, then runs each rule with TransEngine through run(). The data is
 * either a plain row array or a map of named arrays. Join and union read their two inputs from the
 * keys DATA1 and DATA2. Each test checks the resulting rows, mostly by their ids.
 */
package com.drarenor.smartdata.agiledataengine.service.convert.trans;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.executionengine.trans.TransDataManger;
import com.drarenor.athena.executionengine.trans.TransEngine;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * Definitions of the solution-step analyzers, helpers and processors turned into trans rules by
 * the convertor and run by the trans engine.
 */
class TransDefinitionConvertorTest {

    /**
     * Five orders. Amounts per region are N 10 and 30, S 1 and 40, and E 8. Only id 3 has amount
     * below qty, and custId c9 appears only in id 4.
     */
    private static final String ORDERS = "["
            + "{\"id\":1,\"region\":\"N\",\"custId\":\"c1\",\"amount\":10,\"qty\":2},"
            + "{\"id\":2,\"region\":\"N\",\"custId\":\"c2\",\"amount\":30,\"qty\":3},"
            + "{\"id\":3,\"region\":\"S\",\"custId\":\"c1\",\"amount\":1,\"qty\":4},"
            + "{\"id\":4,\"region\":\"S\",\"custId\":\"c9\",\"amount\":40,\"qty\":4},"
            + "{\"id\":5,\"region\":\"E\",\"custId\":\"c2\",\"amount\":8,\"qty\":1}]";

    /**
     * One instance of each transformer, created directly, with no Spring context.
     */
    private final TransDefinitionConvertor convertor = new TransDefinitionConvertor(new FilterTransformer(),
            new DistinctTransformer(), new CalculateTransformer(), new LimitTransformer(), new GroupTransformer(),
            new SortsTransformer(), new JoinTransformer(), new UnionTransformer());

    @Test
    void filterKeepsTheRowsTheSolutionStepConditionTreeAccepts() {
        // The tree requires region in N or S, then amount at least 30 or amount below qty, plus
        // two custId conditions that every row here meets. Traced: id 1 has N, 10 and qty 2, and
        // fails both branches of the or; id 2 has 30; id 3 has 1 below 4; id 4 has 40; id 5 is
        // region E.
        JSONObject filter = JSON.parseObject("{\"logic\":\"and\",\"children\":["
                + "{\"left\":{\"content\":\"region\",\"contentType\":\"field\"},\"operator\":\"in\",\"right\":["
                + "{\"dataObject\":{\"content\":\"N\",\"contentType\":\"const\"}},{\"dataObject\":{\"content\":\"S\",\"contentType\":\"const\"}}]},"
                + "{\"logic\":\"or\",\"children\":["
                + "{\"left\":{\"content\":\"amount\",\"contentType\":\"field\"},\"operator\":\"gte\",\"right\":[{\"dataObject\":{\"content\":\"30\",\"contentType\":\"const\"}}]},"
                + "{\"left\":{\"content\":\"amount\",\"contentType\":\"field\"},\"operator\":\"lt\",\"right\":[{\"dataObject\":{\"content\":\"qty\",\"contentType\":\"field\"}}]}]},"
                + "{\"left\":{\"content\":\"custId\",\"contentType\":\"field\"},\"operator\":\"pm\",\"right\":[{\"dataObject\":{\"content\":\"c\",\"contentType\":\"const\"}}]},"
                + "{\"left\":{\"content\":\"custId\",\"contentType\":\"field\"},\"operator\":\"is_not_null\"}]}");

        // Only ids 2, 3 and 4 pass, and they keep their input order.
        assertEquals(Arrays.asList(2, 3, 4), ids(run("filter", filter, keyed("2-orders", ORDERS))));
    }

    @Test
    void sortsOrderTheRowsAndInCustomModeNumberThemPerPartition() {
        // Region ascending, then amount descending.
        JSONObject sorts = JSON.parseObject("{\"sort\":[{\"dataObject\":{\"content\":\"region\"},\"order\":\"asc\"},"
                + "{\"dataObject\":{\"content\":\"amount\"},\"order\":\"desc\"}]}");
        // E 8 (id 5), N 30 and 10 (ids 2, 1), S 40 and 1 (ids 4, 3).
        assertEquals(Arrays.asList(5, 2, 1, 4, 3), ids(run("sorts", sorts, keyed("orders", ORDERS))));

        // Custom mode numbers the rows within each region partition into rn, following the listed
        // sorts.
        JSONObject rowNumber = JSON.parseObject("{\"fields\":[\"region\"],\"mode\":\"custom\",\"sortName\":\"rn\","
                + "\"sort\":[{\"dataObject\":{\"content\":\"amount\"},\"order\":\"desc\"},{\"dataObject\":{\"content\":\"region\"},\"order\":\"asc\"}]}");
        JSONArray numbered = run("sorts", rowNumber, keyed("orders", ORDERS));
        // The partitions come out as N, S, E, each ordered by amount descending, with rn
        // restarting at 1 in each one.
        assertEquals(Arrays.asList(2, 1, 4, 3, 5), ids(numbered));
        assertEquals(Arrays.asList(1, 2, 1, 2, 1), numbered.stream().map(row -> ((JSONObject) row).get("rn")).collect(Collectors.toList()));
    }

    @Test
    void groupThenDistinctFoldEachRegionIntoItsFunctions() {
        // Groups by region with a decimal sum into total, a count into cnt and a standard
        // deviation into sd; distinct is run as a separate step below.
        JSONObject group = JSON.parseObject("{\"groupFields\":[\"region\"],\"functionFields\":["
                + "{\"method\":\"sum\",\"fields\":[\"amount\"],\"valueType\":\"decimal\",\"newFields\":\"total\"},"
                + "{\"method\":\"count\",\"fields\":[\"amount\"],\"newFields\":\"cnt\"},"
                + "{\"method\":\"stddev\",\"fields\":[\"amount\"],\"newFields\":\"sd\"}],"
                + "\"distinctFields\":[\"total\",\"cnt\",\"region\"]}");
        JSONArray grouped = run("group", group, keyed("1-orders", ORDERS));
        // The grouped rows are fed straight into distinct over total, cnt and region.
        JSONArray rows = run("distinct", JSON.parseObject("{\"distinctFields\":[\"total\",\"cnt\",\"region\"]}"), grouped);

        assertEquals(3, rows.size());
        // For N the amounts are 10 and 30, with mean 20: squared deviations 100 + 100 = 200,
        // divided by n - 1 = 1, and sqrt(200) = 14.142135…, so this is the sample deviation.
        assertEquals(0, new BigDecimal("14.14213562373095").compareTo(rows.getJSONObject(0).getBigDecimal("sd")));
        // sd is removed and the row is round-tripped through a JSON string before the comparison
        // with N's total 40 and count 2.
        assertEquals(JSON.parseObject("{\"region\":\"N\",\"total\":40,\"cnt\":2}"),
                JSON.parseObject(JSON.toJSONString(rows.getJSONObject(0).fluentRemove("sd"))));
        // sd is null on the third row. Only region E has a single amount, and a sample deviation
        // needs at least two.
        assertNull(rows.getJSONObject(2).get("sd"));
    }

    @Test
    void joinMatchesDATA2RowsOnTheOnFieldsAndUnionAppendsDATA2() {
        // Left join of the orders with the customers step, aliased cust, where cust.cid matches
        // orders.custId.
        JSONObject join = JSON.parseObject("{\"joinType\":\"LEFT JOIN\",\"datasetObject\":{\"datasetType\":\"step\",\"step\":\"customers\",\"alias\":\"cust\"},"
                + "\"on\":[{\"left\":{\"source\":\"cust\",\"content\":\"cid\"},\"right\":{\"source\":\"orders\",\"content\":\"custId\"}}]}");
        Map<String, Object> data = new HashMap<>();
        data.put("DATA1", JSON.parseArray(ORDERS));
        data.put("DATA2", JSON.parseArray("[{\"cid\":\"c1\",\"cname\":\"Ann\"},{\"cid\":\"c2\",\"cname\":\"Bob\"}]"));

        // Each of the five orders is kept; id 4 has custId c9, which has no customer, so its cname
        // is null.
        JSONArray joined = run("join", join, data);
        assertEquals(Arrays.asList(1, 2, 3, 4, 5), ids(joined));
        assertEquals(Arrays.asList("Ann", "Bob", "Ann", null, "Bob"),
                joined.stream().map(row -> ((JSONObject) row).get("cname")).collect(Collectors.toList()));

        join.put("joinType", "INNER JOIN");
        // The inner join drops id 4 and keeps the remaining order.
        assertEquals(Arrays.asList(1, 2, 3, 5), ids(run("join", join, data)));

        // DATA2 is put into the HashMap before DATA1, yet the union still yields 6 before 7,
        // because the rows are taken by key rather than by insertion order. The schema is null.
        Map<String, Object> union = new HashMap<>();
        union.put("DATA2", JSON.parseArray("[{\"id\":7}]"));
        union.put("DATA1", JSON.parseArray("[{\"id\":6}]"));
        assertEquals(Arrays.asList(6, 7), ids(run("union", null, union)));
    }

    @Test
    void calculateWritesEachComputeRuleAfterTheOtherOnEveryRow() {
        // The rules apply in list order on each row, so Precision can read price, which the Divide
        // before it wrote. First row: plus is 10 + 5 = 15, price is 10 / 3, floored to one decimal
        // as 3.3, growth is (10 - 8) / 8 = 0.25, 2024-05-06 falls in 2024-Q2, and days is asserted
        // as 4.
        JSONObject calculate = JSON.parseObject("{\"rule\":["
                + "{\"calFunction\":\"Add\",\"newField\":\"plus\",\"params\":[{\"content\":\"amount\",\"contentType\":\"field\"},{\"content\":\"5\",\"contentType\":\"const\"}]},"
                + "{\"calFunction\":\"Divide\",\"newField\":\"price\",\"params\":[{\"content\":\"amount\",\"contentType\":\"field\"},{\"content\":\"qty\",\"contentType\":\"field\"}]},"
                + "{\"calFunction\":\"Precision\",\"newField\":\"rounded\",\"params\":[{\"content\":\"price\",\"contentType\":\"calculate\"},{\"content\":\"1\",\"contentType\":\"const\"},{\"content\":\"floor\",\"contentType\":\"const\"}]},"
                + "{\"calFunction\":\"GrowthRate\",\"newField\":\"growth\",\"params\":[{\"content\":\"amount\",\"contentType\":\"field\"},{\"content\":\"base\",\"contentType\":\"field\"}]},"
                + "{\"calFunction\":\"DateFormat\",\"newField\":\"quarter\",\"params\":[{\"content\":\"day\",\"contentType\":\"field\"},{\"content\":\"y_Q\",\"contentType\":\"const\"}]},"
                + "{\"calFunction\":\"DateDiffInDays\",\"newField\":\"days\",\"params\":[{\"content\":\"due\",\"contentType\":\"field\"},{\"content\":\"day\",\"contentType\":\"field\"}]}]}");
        // The second row has qty 0, base 0, a null day and a due date with no time part, which
        // gives the null results asserted below.
        Object data = JSON.parseArray("[{\"amount\":10,\"qty\":3,\"base\":8,\"day\":\"2024-05-06\",\"due\":\"2024-05-09 12:00:00\"},"
                + "{\"amount\":4,\"qty\":0,\"base\":0,\"day\":null,\"due\":\"2024-05-09\"}]");

        JSONArray rows = run("calculate", calculate, data);

        JSONObject first = rows.getJSONObject(0);
        assertEquals(0, new BigDecimal("15").compareTo(first.getBigDecimal("plus")));
        // Compared with equals rather than compareTo, so the scale must be exactly one decimal
        // place.
        assertEquals(new BigDecimal("3.3"), first.get("rounded"));
        assertEquals(0, new BigDecimal("0.25").compareTo(first.getBigDecimal("growth")));
        assertEquals("2024-Q2", first.get("quarter"));
        assertEquals(0, new BigDecimal("4").compareTo(first.getBigDecimal("days")));
        JSONObject second = rows.getJSONObject(1);
        // Dividing by qty 0 leaves price null, and a base of 0 leaves growth null.
        assertNull(second.get("price"));
        assertNull(second.get("growth"));
        // A null day leaves both quarter and days null.
        assertNull(second.get("quarter"));
        assertNull(second.get("days"));
    }

    @Test
    void limitKeepsTheRowsFromStartToEndPosition() {
        // startPos 1 and endPos 2 are both included, which keeps the second and third orders.
        JSONArray rows = run("limit", JSON.parseObject("{\"startPos\":1,\"endPos\":2}"), JSON.parseArray(ORDERS));
        assertEquals(Arrays.asList(2, 3), ids(rows));
    }

    private JSONArray run(String technique, JSONObject schema, Object data) {
        // A definition holds just the technique name and its schema, which may be null, as for
        // union.
        JSONObject definition = new JSONObject();
        definition.put("technique", technique);
        definition.put("schema", schema);
        JSONObject rule = convertor.convert(definition);
        // The rule runs for tenant t1 with token "token" and a null third argument, and its result
        // is cast to a row array.
        return (JSONArray) new TransEngine().runEngine(new TransDataManger(rule, data, "t1", null, "token"));
    }

    private static Map<String, Object> keyed(String key, String rows) {
        // Wraps the rows in a one-entry, immutable map under the given dataset key.
        return Collections.singletonMap(key, JSON.parseArray(rows));
    }

    private static List<Object> ids(JSONArray rows) {
        // Collects the id of each row in order, for comparing whole results at a glance.
        return rows.stream().map(row -> ((JSONObject) row).get("id")).collect(Collectors.toList());
    }
}
