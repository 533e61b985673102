/*
 * Exercises chartConvert two ways. One call posts a snapshot inline; the other refers to a
 * snapshot stored first through ChartConvertUtil, by the file id that ends up on BizParams.
 * Converting the inline snapshot to chart type 5 pivots its five month and region rows into one
 * row per month. Converting the region-less copy to type 6 sums per month. An unknown file id
 * yields the DMC failure message.
 */
package com.drarenor.smartdata.agiledataengine.provider;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.smartdata.agiledataengine.EngineTest;
import com.drarenor.smartdata.agiledataengine.model.Snapshot;
import com.drarenor.smartdata.agiledataengine.pojo.BizParams;
import com.drarenor.smartdata.agiledataengine.service.DmcService;
import com.drarenor.smartdata.agiledataengine.util.ChartConvertUtil;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ChartConvertTest extends EngineTest {

    /**
     * A chart type 3 snapshot of one metric with five rows: January East 12000 and West 15000,
     * February East 18000 and North 9600, March West 14400. Month is the time field and
     * sales_amount the only numeric one.
     */
    private static final String SNAPSHOT = "{\"snapshotId\":\"S2\",\"context\":{\"bizParams\":{\"method\":\"metric\",\"chartType\":\"3\"},"
            + "\"pullData\":[{\"actionId\":\"M_SALES_AMT\",\"data\":{\"data\":[{\"month\":\"2024-01\",\"region\":\"East\",\"sales_amount\":12000},"
            + "{\"month\":\"2024-01\",\"region\":\"West\",\"sales_amount\":15000},{\"month\":\"2024-02\",\"region\":\"East\",\"sales_amount\":18000},"
            + "{\"month\":\"2024-02\",\"region\":\"North\",\"sales_amount\":9600},{\"month\":\"2024-03\",\"region\":\"West\",\"sales_amount\":14400}]},"
            + "\"metadata\":{\"response\":{\"data\":{\"data_name\":\"data\",\"field\":[{\"data_name\":\"month\",\"data_type\":\"date\",\"isTime\":true},"
            + "{\"data_name\":\"region\",\"data_type\":\"string\"},{\"data_name\":\"sales_amount\",\"data_type\":\"numeric\",\"description\":\"销售金额\"}]}}}}]}}";

    @Autowired
    private DmcService dmcService;

    /**
     * Posts as ADMIN and parses the whole response, so callers can read either data or message.
     */
    private JSONObject convert(Object body) {
        return JSON.parseObject(post("/chartConvert", ADMIN, body).getBody());
    }

    @Test
    void switchesTheChartOfASnapshotSentOrStoredInDmc() {
        // line chart: one row per month, one series per region, a missing point completed with 0
        JSONObject pullData = convert(Map.of("chartType", "5", "snapshot", JSON.parse(SNAPSHOT))).getJSONObject("data")
                .getJSONObject("context").getJSONArray("pullData").getJSONObject(0);
        // After conversion the series columns carry generated data_name values. This maps each
        // numeric field's description, here a region, to its column name before values are read.
        Map<String, String> series = pullData.getJSONObject("metadata").getJSONObject("response").getJSONObject("data").getJSONArray("field")
                .toJavaList(JSONObject.class).stream().filter(f -> "numeric".equals(f.getString("data_type")))
                .collect(Collectors.toMap(f -> f.getString("description"), f -> f.getString("data_name")));
        // Index 1 is February once rows are ordered by month. February has no West row, so West
        // reads the completed 0, giving 18000|0|9600.
        JSONObject february = pullData.getJSONObject("data").getJSONArray("data").getJSONObject(1);
        assertEquals("2024-02", february.getString("month"));
        assertEquals("18000|0|9600", february.get(series.get("East")) + "|" + february.get(series.get("West")) + "|" + february.get(series.get("North")));

        // the original stored in DMC (as the engine stores it), switched to a pie by its file id: sums by month, largest first
        Snapshot snapshot = JSON.parseObject(SNAPSHOT.replace("\"region\":\"East\",", "").replace("\"region\":\"West\",", "")
                .replace("\"region\":\"North\",", "").replace("{\"data_name\":\"region\",\"data_type\":\"string\"},", ""), Snapshot.class);
        BizParams bizParams = new BizParams();
        bizParams.setTenantId("T100");
        bizParams.setLocale("zh_CN");
        // With every region pair and the region field stripped, the snapshot keeps month and
        // sales_amount only. Saving it to DMC leaves bizParams carrying the file id read on the
        // next call.
        ChartConvertUtil.saveOriginalSnapshotData(dmcService, snapshot.getContext(), bizParams, snapshot);
        JSONArray pie = convert(Map.of("chartType", "6", "originalSnapshotDataFileId", bizParams.getOriginalSnapshotDataFileId())).getJSONObject("data")
                .getJSONObject("context").getJSONArray("pullData").getJSONObject(0).getJSONObject("data").getJSONArray("data");
        // The pie sums per month, largest first: February 18000+9600=27600, January
        // 12000+15000=27000, March 14400. The sums come back as doubles, hence 27600.0.
        assertEquals("[{\"month\":\"2024-02\",\"sales_amount\":27600.0},{\"month\":\"2024-01\",\"sales_amount\":27000.0},{\"month\":\"2024-03\",\"sales_amount\":14400.0}]",
                pie.toJSONString());

        // A file id DMC does not hold ends in the generic DMC failure message rather than an empty
        // chart.
        assertEquals("DMC Service Failed", convert(Map.of("chartType", "6", "originalSnapshotDataFileId", "no-such-file")).getString("message"));
    }
}
