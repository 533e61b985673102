/*
 * Calls the solution-step provider's post and postExport methods with one metric step. The step
 * filters out North, groups by product and sorts by sales_qty in descending order. post answers
 * the grouped figures. postExport answers the detail rows behind them. With no steps, post answers
 * "null" and postExport answers an empty array. A second test rewrites the step to a DateSeries
 * calculation and checks one row per month.
 */
package com.drarenor.smartdata.agiledataengine.provider;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.smartdata.agiledataengine.EngineTest;

import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SolutionStepExecuteProviderTest extends EngineTest {

    /**
     * Base path of the provider; each call appends the method name, post or postExport.
     */
    private static final String SERVICE = "/restful/service/AgileDataEngine/ISolutionStepExecuteProvider/";

    /** Sales quantity of M_SALES_QTY per product outside the North region, largest first. */
    private static final String INPUT = "{\"tenantId\":\"T100\",\"eocMaps\":[],"
            + "\"sysParam\":{\"metricType\":\"metric\",\"dataSource\":\"dcp\",\"userId\":\"u_admin\"},"
            + "\"extension\":{\"productLineInfo\":[{\"productLine\":\"ERP\",\"productCode\":\"E10\",\"dbType\":\"mysql\"}],"
            + "\"permissions\":{\"roles\":[\"superadmin\"],\"rows\":[{\"productLine\":\"ERP\",\"productCode\":\"E10\",\"row\":{}}]}},"
            + "\"solutionStep\":[{\"alias\":\"step1\",\"datasetObject\":{\"metric\":\"M_SALES_QTY\",\"alias\":\"M_SALES_QTY\",\"datasetType\":\"metric\"},"
            + "\"select\":[{\"dataObject\":{\"dataType\":\"string\",\"alias\":\"product\",\"source\":\"M_SALES_QTY\",\"contentType\":\"field\",\"content\":\"product\"}},"
            + "{\"dataObject\":{\"dataType\":\"number\",\"alias\":\"sales_qty\",\"source\":\"M_SALES_QTY\",\"contentType\":\"field\",\"content\":\"sales_qty\"}}],"
            + "\"filter\":{\"logic\":\"and\",\"children\":[{\"left\":{\"dataType\":\"string\",\"source\":\"M_SALES_QTY\",\"contentType\":\"field\",\"content\":\"region\"},"
            + "\"operator\":\"neq\",\"right\":[{\"dataObject\":{\"dataType\":\"string\",\"source\":\"M_SALES_QTY\",\"contentType\":\"const\",\"content\":\"North\"}}]}]},"
            + "\"groupby\":[{\"dataType\":\"string\",\"source\":\"M_SALES_QTY\",\"contentType\":\"field\",\"content\":\"product\"}],"
            + "\"sort\":[{\"dataObject\":{\"dataType\":\"number\",\"contentType\":\"field\",\"content\":\"sales_qty\"},\"order\":\"desc\"}]}]}";

    @Test
    void solutionStepsAnswerTheGroupedFiguresAndExportTheDetailRows() {
        // The grouped answer is ordered by sales_qty descending: Phone 55, Tablet 33, Laptop 22.
        JSONObject answer = JSON.parseObject(post(SERVICE + "post", ADMIN, INPUT).getBody());
        assertEquals(JSON.parseArray("[{\"product\":\"Phone\",\"sales_qty\":55},{\"product\":\"Tablet\",\"sales_qty\":33},"
                + "{\"product\":\"Laptop\",\"sales_qty\":22}]"), answer.getJSONArray("data"));

        // postExport answers an array, and its first element holds the detail rows under data.
        JSONObject export = JSON.parseArray(post(SERVICE + "postExport", ADMIN, INPUT).getBody()).getJSONObject(0);
        JSONArray rows = export.getJSONArray("data");
        // The six detail rows are not grouped, but the region filter still applies, since only
        // East and West remain.
        assertEquals(6, rows.size());
        assertEquals("[East, West]", rows.stream().map(r -> ((JSONObject) r).getString("region")).distinct().sorted()
                .collect(Collectors.toList()).toString());
        // 110 equals 55 + 33 + 22, so the exported detail rows add up to the grouped answer.
        assertEquals(110, rows.stream().mapToInt(r -> ((JSONObject) r).getIntValue("sales_qty")).sum());

        // no steps: the query is refused (null), the export has nothing to export
        String empty = INPUT.substring(0, INPUT.indexOf("\"solutionStep\"")) + "\"solutionStep\":[]}";
        // The cut keeps everything before the solutionStep key and closes the root with an empty
        // list, which relies on solutionStep being the last key in INPUT.
        assertEquals("null", post(SERVICE + "post", ADMIN, empty).getBody());
        assertEquals("[]", post(SERVICE + "postExport", ADMIN, empty).getBody());
    }

    /** A date series between two date-valued SQL bounds answers one row a month. */
    @Test
    void dateSeriesRunsBetweenDateValuedBounds() {
        // Everything before the select key is kept: tenant, sysParam, extension, the step alias
        // and datasetObject. The new select, computeList and closing braces replace the filter,
        // groupby and sort, so the answer is the date series alone.
        String input = INPUT.substring(0, INPUT.indexOf("\"select\"")) + "\"select\":[{\"dataObject\":{\"dataType\":\"string\","
                + "\"alias\":\"months\",\"source\":\"M_SALES_QTY\",\"contentType\":\"calculate\",\"content\":\"months\"}}],"
                + "\"computeList\":{\"months\":[{\"calFunction\":\"DateSeries\",\"newField\":\"months\",\"params\":["
                + "{\"content\":\"date('2024-01-10')\"},{\"content\":\"date('2024-03-15')\"},{\"content\":\"y_M\"}]}]}}]}";
        // The bounds run from 2024-01-10 to 2024-03-15, and y_M formats each month as year-month,
        // giving January, February and March: three rows, one a month, whatever the day of the
        // month.
        assertEquals(JSON.parseArray("[{\"months\":\"2024-01\"},{\"months\":\"2024-02\"},{\"months\":\"2024-03\"}]"),
                JSON.parseObject(post(SERVICE + "post", ADMIN, input).getBody()).getJSONArray("data"));
    }
}
