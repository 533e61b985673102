/*
 * Runs solution-step JSON through SolutionStepParser and PlanCreator under an ExecuteContext that
 * maps dataset DS_SALES to its columns and carries one row permission, region equal to East. The
 * built step is put in StepHolder and the context in ExecuteContextHolder, and both are cleared
 * after each test. QuerySchemaCreator turns a dataset step into a data-centre query schema.
 * TransSchemaV2Creator turns metric steps and steps over earlier steps into a trans rule.
 */
package com.drarenor.smartdata.agiledataengine.refactor.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.smartdata.agiledataengine.model.input.SolutionStepInput;
import com.drarenor.smartdata.agiledataengine.pojo.Dataset;
import com.drarenor.smartdata.agiledataengine.refactor.context.ExecuteContext;
import com.drarenor.smartdata.agiledataengine.refactor.pojo.Step;
import com.drarenor.smartdata.agiledataengine.refactor.service.data.IDataScraper;
import com.drarenor.smartdata.agiledataengine.refactor.service.holder.ExecuteContextHolder;
import com.drarenor.smartdata.agiledataengine.refactor.service.holder.StepHolder;
import com.drarenor.smartdata.agiledataengine.refactor.service.parser.SolutionStepParser;
import com.drarenor.smartdata.agiledataengine.refactor.service.plan.PlanCreator;
import com.drarenor.smartdata.agiledataengine.refactor.service.processor.LimitAfterProcessor;
import com.drarenor.smartdata.agiledataengine.refactor.service.processor.SelectProcessor;
import com.drarenor.smartdata.agiledataengine.refactor.service.schema.QuerySchemaCreator;
import com.drarenor.smartdata.agiledataengine.refactor.service.schema.TransSchemaV2Creator;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/** Solution steps through the parser and the plans into the data-centre query schema and the trans rule. */
class SolutionStepPlanTest {

    /**
     * Template for a DS_SALES field; the content fills both the content and the alias slots.
     */
    private static final String FIELD = "{\"contentType\":\"field\",\"source\":\"DS_SALES\",\"content\":\"%s\",\"dataType\":\"%s\",\"alias\":\"%s\"}";

    /**
     * Rebuilt before each test, so data and mappings never carry over between tests.
     */
    private ExecuteContext context;

    /**
     * Gives a field whose alias equals its column name, for example field("region", "string").
     */
    private static String field(String content, String dataType) {
        return String.format(FIELD, content, dataType, content);
    }

    /**
     * Builds one computeList entry, without surrounding braces, keyed by newField. For example,
     * sum("total", "amount") yields "total" mapped to one SUM rule over the number field amount
     * with newField total, so callers wrap it in {}.
     */
    private static String sum(String newField, String param) {
        return "\"" + newField + "\":[{\"calFunction\":\"SUM\",\"newField\":\"" + newField + "\",\"valueType\":\"number\",\"params\":["
                + field(param, "number") + "]}]";
    }

    @BeforeEach
    void datasetAndRowPermission() {
        context = new ExecuteContext();
        // The mapping covers region, product, amount and qty only, so the tests use cost as a
        // column that has no mapped name.
        context.getDATASET_MAPPING().put("DS_SALES", new Dataset("DS_SALES", "MD_SALES", "sales_cube", 0,
                JSON.parseObject("{\"region\":\"c_region\",\"product\":\"c_product\",\"amount\":\"c_amount\",\"qty\":\"c_qty\"}"), "CUBE_SALES"));
        // Row permission that every query schema below must combine with the step's own filter.
        context.setPermissions(JSON.parseArray("[{\"filterType\":\"equal\",\"filterField\":\"region\",\"filterValue\":\"East\"}]"));
        // Set in the holder so that the parser, the plans and the creators see this context.
        ExecuteContextHolder.setContext(context);
    }

    @AfterEach
    void clear() {
        // Clears both holders so a later test does not inherit this test's step or context.
        StepHolder.clear();
        ExecuteContextHolder.clear();
    }

    /**
     * Wraps one step in an array, parses it for tenant T100 with empty lists and maps, builds its
     * plans with PlanCreator, and only then puts it in StepHolder.
     */
    private Step plan(String stepJson) {
        JSONArray steps = JSON.parseArray("[" + stepJson + "]");
        Step step = new SolutionStepParser().parse(new SolutionStepInput("T100", Collections.emptyList(), Collections.emptyMap(), steps, null)).get(0);
        new PlanCreator().build(step);
        StepHolder.setStep(step);
        return step;
    }

    @Test
    void datasetStepBecomesTheDataCentreQuerySchema() {
        Step step = plan("{\"alias\":\"s1\",\"datasetObject\":{\"datasetType\":\"dataset\",\"metric\":\"DS_SALES\",\"alias\":\"DS_SALES\"},"
                + "\"select\":[{\"dataObject\":" + field("product", "string") + "},{\"dataObject\":{\"contentType\":\"calculate\",\"source\":\"DS_SALES\","
                + "\"content\":\"sum_amount\",\"dataType\":\"number\",\"alias\":\"sum_amount\"}}],"
                + "\"groupby\":[" + field("product", "string") + "],\"computeList\":{" + sum("sum_amount", "amount") + "},"
                + "\"filter\":{\"logic\":\"and\",\"children\":[{\"left\":" + field("region", "string") + ",\"operator\":\"in\",\"right\":["
                + "{\"dataObject\":{\"contentType\":\"const\",\"content\":\"East\"}},{\"dataObject\":{\"contentType\":\"const\",\"content\":\"West\"}}]},"
                + "{\"left\":" + field("cost", "number") + ",\"operator\":\"gt\",\"right\":[{\"dataObject\":{\"contentType\":\"const\",\"content\":\"1\"}}]}]},"
                + "\"having\":{\"logic\":\"and\",\"children\":[{\"left\":{\"contentType\":\"calculate\",\"content\":\"sum_amount\"},\"operator\":\"gt\","
                + "\"right\":[{\"dataObject\":{\"contentType\":\"const\",\"content\":\"20000\"}}]},{\"left\":" + field("cost", "number") + ","
                + "\"operator\":\"gt\",\"right\":[{\"dataObject\":{\"contentType\":\"const\",\"content\":\"2\"}}]}]},"
                + "\"sort\":[{\"dataObject\":{\"contentType\":\"calculate\",\"source\":\"DS_SALES\",\"content\":\"sum_amount\"},\"order\":\"desc\"},"
                + "{\"dataObject\":" + field("product", "string") + ",\"order\":\"asc\"},{\"dataObject\":{\"contentType\":\"field\",\"source\":\"s0\",\"content\":\"x\"},\"order\":\"asc\"}],"
                + "\"limit\":{\"startPos\":0,\"endPos\":1}}");
        // Builds the query schema from the planned step and the context with the DS_SALES mapping.
        JSONObject schema = new QuerySchemaCreator().createSchema(context, step);

        // Only the group field becomes a dimension, named product, with column c_product and the
        // type upper-cased to STRING.
        assertEquals(JSON.parseArray("[{\"field\":\"c_product\",\"name\":\"product\",\"dataType\":\"STRING\"}]"), schema.getJSONArray("dimensions"));
        // The SUM compute rule turns the calculated select sum_amount into a measure on c_amount
        // with a non-distinct sum aggregator.
        assertEquals(JSON.parseArray("[{\"field\":\"c_amount\",\"name\":\"sum_amount\",\"dataType\":\"NUMBER\",\"aggregator\":{\"function\":\"sum\",\"distinct\":false}}]"),
                schema.getJSONArray("measures"));
        assertEquals("1", schema.getString("dataType"));
        // the row permission and the step's filter are joined with "and"; an unmapped column stays without a left value
        JSONArray parts = schema.getJSONObject("filter").getJSONArray("children");
        // The first child holds the permission, region equal to East, which appears as operator 1.
        JSONObject permission = parts.getJSONObject(0).getJSONArray("children").getJSONObject(0);
        assertEquals(List.of("c_region", "East", 1), List.of(permission.get("leftValue"), permission.get("rightValue"), permission.get("operator")));
        JSONArray conditions = parts.getJSONObject(1).getJSONArray("children");
        // The in condition becomes operator 7, with its two constants joined into the single value
        // "East,West".
        assertEquals(List.of("c_region", "East,West", 7), List.of(conditions.getJSONObject(0).get("leftValue"),
                conditions.getJSONObject(0).get("rightValue"), conditions.getJSONObject(0).get("operator")));
        // cost has no mapped column, so its condition stays, but without a left value.
        assertNull(conditions.getJSONObject(1).get("leftValue"));
        // a having on an unmapped column and sorts of other sources are left out
        assertEquals(JSON.parseArray("[{\"logic\":\"and\",\"children\":[{\"field\":\"c_amount\",\"aggregator\":{\"function\":\"SUM\",\"distinct\":false},"
                + "\"operator\":3,\"dataType\":0,\"data\":\"20000\",\"dataAggregator\":null}]}]"), schema.getJSONArray("havingFilters"));
        // The sort on the calculated sum_amount keeps its alias, the field sort uses column
        // c_product, and the sort on source s0 is gone.
        assertEquals(JSON.parseArray("[{\"field\":\"sum_amount\",\"type\":\"desc\"},{\"field\":\"c_product\",\"type\":\"asc\"}]"), schema.getJSONArray("order_columns"));
        // post-processors run in the plan order of StepPlan: the limit before the select
        assertEquals(List.of(LimitAfterProcessor.class, SelectProcessor.class),
                step.getPlanPostProcessors().stream().map(Object::getClass).distinct().collect(Collectors.toList()));
    }

    @Test
    void metricStepRegroupsAndSortsTheEnginesRowsInTheTransRule() {
        // Metric step M_SALES_AMT that groups by region and sorts by sales_amount in descending
        // order, with no compute rules.
        Step step = plan("{\"alias\":\"s1\",\"datasetObject\":{\"datasetType\":\"metric\",\"metric\":\"M_SALES_AMT\",\"alias\":\"M\"},"
                + "\"select\":[{\"dataObject\":" + field("region", "string") + "},{\"dataObject\":" + field("sales_amount", "number") + "}],"
                + "\"groupby\":[" + field("region", "string") + "],"
                + "\"sort\":[{\"dataObject\":" + field("sales_amount", "number") + ",\"order\":\"desc\"}]}");
        // The rule has two group steps. Step 1 groups by region with no statistics. Step 2 has no
        // fields and a single sort statistic on sales_amount. The order entry chains step 1 into
        // step 2.
        JSONObject rule = new TransSchemaV2Creator().createSchema(context, step);
        assertEquals(JSON.parseObject("{\"version\":\"2\",\"step\":[{\"name\":1,\"technique\":\"group\",\"condition\":{\"fields\":[\"region\"],\"statistics\":[]}},"
                + "{\"name\":2,\"technique\":\"group\",\"condition\":{\"fields\":[],\"statistics\":[{\"statisticalFields\":[\"sales_amount\"],"
                + "\"mode\":\"normal\",\"type\":\"desc\",\"statisticalMethod\":\"sort\"}]}}],\"order\":[{\"from\":\"1\",\"to\":\"2\"}]}"), rule);

        // the engine is asked to group by the non-number selects only
        IDataScraper scraper = (c, s) -> { };
        // The lambda only fills IDataScraper's abstract method, so getGroupByFields can be called
        // on the step's original schema; region, a string, is returned and the number sales_amount
        // is left out.
        assertEquals(JSON.parseArray("[" + field("region", "string") + "]"), scraper.getGroupByFields(step.getOriginalSchema()));
    }

    @Test
    void stepOverAnEarlierStepKeepsOnlyFiltersOnItsColumnsAndFoldsItsAggregatesIntoTheGroup() {
        // The rows of the earlier step s1 are stored under its alias and hold only region and
        // amount.
        context.setData("s1", JSON.parseArray("[{\"region\":\"East\",\"amount\":5},{\"region\":\"West\",\"amount\":7}]"));
        Step step = plan("{\"alias\":\"s2\",\"datasetObject\":{\"datasetType\":\"step\",\"step\":\"s1\",\"alias\":\"s1\"},"
                + "\"select\":[{\"dataObject\":" + field("region", "string") + "},{\"dataObject\":{\"contentType\":\"calculate\",\"content\":\"total\","
                + "\"dataType\":\"number\",\"alias\":\"total\",\"source\":\"s1\"}}],\"groupby\":[" + field("region", "string") + "],"
                + "\"computeList\":{" + sum("total", "amount") + "},"
                + "\"filter\":{\"logic\":\"and\",\"children\":[{\"left\":" + field("cost", "number")
                + ",\"operator\":\"gt\",\"right\":[{\"dataObject\":{\"contentType\":\"const\",\"content\":\"1\"}}]}]}}");
        // Only the rule's step list is checked here.
        JSONArray steps = new TransSchemaV2Creator().createSchema(context, step).getJSONArray("step");
        // a condition on a column the earlier step's rows do not have is left out, here the whole filter
        assertEquals(List.of("group"), steps.stream().map(o -> ((JSONObject) o).getString("technique")).collect(Collectors.toList()));
        // The SUM rule is folded into the region group as a sum of amount into total, with the
        // type number taken from the rule's valueType.
        assertEquals(JSON.parseObject("{\"fields\":[\"region\"],\"statistics\":[{\"statisticalFields\":[\"amount\"],\"newField\":\"total\","
                + "\"statisticalMethod\":\"sum\",\"type\":\"number\"}]}"), steps.getJSONObject(0).getJSONObject("condition"));
    }
}
