/*
 * Posts a snapshot whose single pulled dataset has a string region column and a numeric
 * sales_amount column, and checks the list of chart type codes offered for it. A body whose
 * snapshot is null answers an empty list.
 */
package com.drarenor.smartdata.agiledataengine.provider;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.smartdata.agiledataengine.EngineTest;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SnapshotConvertChartTest extends EngineTest {

    /**
     * chartType "3" appears both at the top level and in bizParams, and the metadata declares
     * region as string and sales_amount as numeric for the one pullData entry.
     */
    private static final String SNAPSHOT = "{\"chartType\":\"3\",\"snapshot\":{\"snapshotId\":\"S1\",\"context\":{"
            + "\"bizParams\":{\"method\":\"metric\",\"chartType\":\"3\"},\"pullData\":[{\"actionId\":\"M_SALES_AMT\","
            + "\"data\":{\"data\":[{\"region\":\"East\",\"sales_amount\":36000},{\"region\":\"West\",\"sales_amount\":36600},"
            + "{\"region\":\"North\",\"sales_amount\":12000}]},\"metadata\":{\"response\":{\"data\":{\"data_name\":\"data\",\"field\":["
            + "{\"data_name\":\"region\",\"data_type\":\"string\"},{\"data_name\":\"sales_amount\",\"data_type\":\"numeric\"}]}}}}]}}}";

    @Test
    void listsTheChartTypesOfTheSnapshotsData() {
        JSONObject answer = JSON.parseObject(post("/snapshotConvertChart", ADMIN, SNAPSHOT).getBody());
        // The serialized array is compared as a string, so both the codes and their order are
        // fixed.
        assertEquals("[\"0\",\"2\",\"3\",\"6\",\"7\"]", answer.getJSONArray("data").toJSONString());

        // A null snapshot gives an empty data array rather than an error message.
        JSONObject empty = JSON.parseObject(post("/snapshotConvertChart", ADMIN, "{\"snapshot\":null}").getBody());
        assertEquals(0, empty.getJSONArray("data").size());
    }
}
