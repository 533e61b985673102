/*
 * Builds detail-download requests as JSON strings, posts them and fetches the workbook behind the
 * link in the answer. The workbook is read into sheets of string rows, where row 1 is the header
 * and rows from index 2 on are data. The V1 test covers a metric and a V1 dataset on
 * /download/detail. The V2 test covers /download/detail/dataset with a hidden column and a
 * dataset-count limit. Exported files are deleted after each test.
 */
package com.drarenor.smartdata.agiledataengine.provider;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.smartdata.agiledataengine.EngineTest;
import com.drarenor.smartdata.agiledataengine.util.ExcelUtilTest;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;

class DownloadDetailTest extends EngineTest {

    /**
     * Also the file-name prefix that removeExports looks for in the working directory.
     */
    private static final String QUESTION = "明细下载测试";

    /** one step over source s of the metric or dataset id, selecting region and the value field */
    private static String request(String method, String version, String id, String type, String value, String filter) {
        // The filter compares region with the constant North using the given operator, so with neq
        // the North rows drop out of the export.
        String step = "{\"alias\":\"s1\",\"datasetObject\":{\"alias\":\"s\",\"datasetType\":\"" + type + "\",\"metric\":\"" + id + "\"},"
                + "\"select\":[{\"dataObject\":{\"alias\":\"region\",\"dataType\":\"string\",\"source\":\"s\",\"contentType\":\"field\",\"content\":\"region\"}},"
                + "{\"dataObject\":{\"alias\":\"" + value + "\",\"dataType\":\"number\",\"source\":\"s\",\"contentType\":\"field\",\"content\":\"" + value + "\"}}],"
                + "\"filter\":{\"logic\":\"and\",\"children\":[{\"operator\":\"" + filter + "\",\"left\":{\"dataType\":\"string\",\"source\":\"s\",\"contentType\":\"field\",\"content\":\"region\"},"
                + "\"right\":[{\"dataObject\":{\"dataType\":\"string\",\"source\":\"s\",\"contentType\":\"const\",\"content\":\"North\"}}]}]}}";
        // The step list sits under a key equal to the method, metric or dataset, in a map keyed by
        // the id. The single dataset entry maps each field to its c_ column.
        return "{\"tenantId\":\"T100\",\"question\":\"" + QUESTION + "\",\"method\":\"" + method + "\",\"productVersion\":\"" + version + "\","
                + "\"actionMetricList\":[{\"actionId\":\"" + id + "\"}],\"showDefine\":{\"showType\":[{\"actionId\":\"" + id + "\"}]},"
                + "\"" + method + "\":{\"" + id + "\":[" + step + "]},\"datasetList\":[{\"datasetId\":\"DS_SALES\",\"datasetName\":\"销售明细\",\"modelId\":\"MD_SALES\","
                + "\"modelCode\":\"sales_cube\",\"cubeId\":\"CUBE_SALES\",\"applicationCode\":\"APP_SD\",\"mappingFields\":{\"date\":\"c_date\",\"region\":\"c_region\","
                + "\"region_code\":\"c_region_code\",\"product\":\"c_product\",\"qty\":\"c_qty\",\"amount\":\"c_amount\",\"cost\":\"c_cost\"}}]}";
    }

    /** the workbook behind the share link the answer holds: sheet name -> rows */
    private Map<String, List<List<String>>> download(String path, String token, String body) throws Exception {
        // Only the ALICE token maps to u_alice; every other token, null included, is sent as
        // u_admin.
        String user = ALICE.equals(token) ? "u_alice" : "u_admin";
        // Splices userId in front of the other keys by dropping the body's first character, so the
        // body must begin with its opening brace.
        JSONObject answer = JSON.parseObject(post(path, token, "{\"userId\":\"" + user + "\"," + body.substring(1)).getBody());
        // A non-200 code fails here, with the full answer as the message, before any link is
        // fetched.
        assertEquals(200, answer.getIntValue("code"), answer.toJSONString());
        // data holds the link. Its bytes are downloaded and parsed by ExcelUtilTest.read into a
        // map from sheet name to rows.
        return ExcelUtilTest.read(new ByteArrayInputStream(http.getForObject(answer.getString("data"), byte[].class)));
    }

    private static String column(List<List<String>> rows, int column) {
        // Skips the first two rows and joins one column of the rest with commas; a row shorter
        // than the column index throws.
        return rows.subList(2, rows.size()).stream().map(r -> r.get(column)).collect(Collectors.joining(","));
    }

    @AfterEach
    void removeExports() {
        // Files whose names start with the question are removed after each test, pass or fail, so
        // runs do not pile up exports.
        for (File f : new File(System.getProperty("user.dir")).listFiles((dir, name) -> name.startsWith(QUESTION))) {
            f.delete();
        }
    }

    @Test
    void downloadsTheDetailOfAMetricAndADatasetV1() throws Exception {
        // the metric's query scheme, East and West only (the const filter is kept)
        List<List<String>> rows = download("/download/detail", ADMIN, request("metric", null, "M_SALES_AMT", "metric", "sales_amount", "neq")).get("销售金额查询方案");
        assertEquals(List.of("日期", "区域", "产品", "销售金额"), rows.get(1));
        assertEquals("East,West,East,West,East,West", column(rows, 1));
        // The amount cells of rows 2 to 7 add up to 72600.
        assertEquals(72600, rows.subList(2, 8).stream().mapToInt(r -> Integer.parseInt(r.get(3))).sum());

        // a V1 dataset: every field of its detail scheme, alice sees her region only
        rows = download("/download/detail", ALICE, request("dataset", "V1", "DS_SALES", "dataset", "amount", "neq")).get("销售明细");
        // The header has seven cells, one per mapped field, and alice's rows are East only, three
        // of them.
        assertEquals(7, rows.get(1).size());
        assertEquals("East,East,East", column(rows, 1));

        // Without a token the request is refused with token is empty.
        assertEquals("token is empty", JSON.parseObject(post("/download/detail", null, request("metric", null, "M_SALES_AMT", "metric", "sales_amount", "neq")).getBody()).getString("message"));
    }

    @Test
    void downloadsTheDetailOfADatasetV2() throws Exception {
        // alice: her rows (region East) without the column she may not see (cost)
        List<List<String>> rows = download("/download/detail/dataset", ALICE, request("dataset", "V2", "DS_SALES", "dataset", "amount", "neq")).get("销售明细");
        assertEquals(List.of("日期", "区域", "区域编号", "产品", "销量", "销售额"), rows.get(1));
        // Column 5 is the amount column, holding alice's three East amounts: 12000, 18000 and
        // 6000.
        assertEquals("12000,18000,6000", column(rows, 5));
        // five datasets are too many
        JSONObject tooMany = JSON.parseObject(request("dataset", "V2", "DS_SALES", "dataset", "amount", "neq"));
        // Adds DS_1 to DS_4 beside DS_SALES, five datasets in all. The answer is then the
        // no-data-or-over-limit message instead of a link.
        for (int i = 1; i < 5; i++) {
            tooMany.getJSONArray("datasetList").add(Map.of("datasetId", "DS_" + i));
        }
        assertEquals("没有可下载的数据，或数据量超出下载上限。", JSON.parseObject(post("/download/detail/dataset", ADMIN, tooMany).getBody()).getString("message"));
    }
}
