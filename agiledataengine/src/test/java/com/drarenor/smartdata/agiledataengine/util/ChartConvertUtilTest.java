/*
 * Checks ChartConvertUtil. It covers which chart type ids are offered for given dimensions,
 * measures and row counts, and pie and line transforms, including the pie's "其他" slice and the
 * line chart's filled points. It also covers the dimension relation code, the time-unit suffixes
 * and the chronological comparator. Metadata and rows are built from short strings, and ids and
 * suffixes are compared as the code returns them.
 */
package com.drarenor.smartdata.agiledataengine.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.smartdata.agiledataengine.model.ChartTypeEnum;
import com.drarenor.smartdata.agiledataengine.metric.model.MetadataItem;
import com.drarenor.smartdata.agiledataengine.pojo.BizParams;
import com.drarenor.smartdata.agiledataengine.pojo.PullData;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ChartConvertUtilTest {

    /** metadata of fields "name:type[:time|main]" */
    private static JSONObject metadata(String... fields) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (String f : fields) {
            String[] p = f.split(":");
            // An ordered JSONObject keeps each field's keys in insertion order.
            JSONObject m = new JSONObject(true);
            m.put("data_name", p[0]);
            m.put("data_type", p[1]);
            m.put("description", p[0]);
            if (p.length > 2) {
                // A third part "time" marks the field isTime; any other third part marks it
                // isMainDimension.
                m.put("time".equals(p[2]) ? "isTime" : "isMainDimension", true);
            }
            list.add(m);
        }
        // Nested Map.of values are round-tripped through JSON text to get a JSONObject with the
        // response.data.field path.
        return JSON.parseObject(JSON.toJSONString(Map.of("response", Map.of("data", Map.of("data_name", "data", "field", list)))));
    }

    private static List<Map<String, Object>> rows(String json) {
        return JSON.parseObject(json, new com.alibaba.fastjson.TypeReference<List<Map<String, Object>>>() {});
    }

    private static List<String> chartTypes(JSONObject metadata, List<Map<String, Object>> rows) {
        BizParams bizParams = new BizParams();
        ChartConvertUtil.handleChartType(bizParams, metadata, rows, "3");
        // handleChartType writes its result into the BizParams, so the offered ids are read back
        // from getTransIds.
        return bizParams.getTransIds();
    }

    @Test
    void listsTheChartTypesByDimensionsAndMeasures() {
        List<Map<String, Object>> twoDims = rows("[{\"m\":\"2024-01\",\"r\":\"E\",\"a\":1},{\"m\":\"2024-01\",\"r\":\"W\",\"a\":2},{\"m\":\"2024-02\",\"r\":\"E\",\"a\":3}]");
        // The same rows without isTime on m lose only "5", which ties that id to a time dimension.
        assertEquals(List.of("0", "3", "5", "7"), chartTypes(metadata("m:date:time", "r:string", "a:numeric"), twoDims));
        // without a time dimension no line chart
        assertEquals(List.of("0", "3", "7"), chartTypes(metadata("m:date", "r:string", "a:numeric"), twoDims));
        List<Map<String, Object>> oneDim = rows("[{\"r\":\"E\",\"a\":1,\"b\":2,\"c\":3},{\"r\":\"W\",\"a\":4,\"b\":5,\"c\":6}]");
        // The metadata, not the rows, sets the measure count: "c" is in every row but only counts
        // once it is listed, which changes the ids to 0 and 9.
        assertEquals(List.of("0", "3", "7", "8"), chartTypes(metadata("r:string", "a:numeric", "b:numeric"), oneDim));
        assertEquals(List.of("0", "9"), chartTypes(metadata("r:string", "a:numeric", "b:numeric", "c:numeric"), oneDim));
        assertEquals(List.of("0", "2"), chartTypes(metadata("a:numeric", "b:numeric"), oneDim));
        // more than 50 groups: no histogram or bar chart
        List<Map<String, Object>> many = IntStream.range(0, 51).mapToObj(i -> Map.<String, Object>of("r", "g" + i, "a", i)).collect(Collectors.toList());
        assertEquals(List.of("0", "2", "6"), chartTypes(metadata("r:string", "a:numeric"), many));
    }

    @Test
    void transformsToAPieAndALineChart() {
        PullData pie = new PullData();
        pie.setMetadata(metadata("r:string", "a:numeric"));
        pie.setData(Map.of("data", rows("[{\"r\":\"A\",\"a\":50},{\"r\":\"B\",\"a\":30},{\"r\":\"A\",\"a\":10},{\"r\":\"C\",\"a\":16},{\"r\":\"D\",\"a\":2},{\"r\":\"E\",\"a\":1}]")));
        BizParams bizParams = new BizParams();
        // Sums per region: A 50+10 = 60, B 30, C 16, D 2, E 1, total 109; D at about 1.8 % and E
        // at about 0.9 % fall under 5 %, merge to 3.0, and are named in the tips.
        List<Map<String, Object>> slices = ChartConvertUtil.parseDataList(ChartConvertUtil.transform(bizParams, pie, ChartTypeEnum.PIE_CHART).getData());
        // sums by region, largest first; the shares under 5 % (D, E) become one "其他"
        assertEquals("[A=60.0, B=30.0, C=16.0, 其他=3.0]", slices.stream().map(s -> s.get("r") + "=" + s.get("a")).collect(Collectors.toList()).toString());
        assertTrue(bizParams.getTransTips().contains("其他"));

        PullData line = new PullData();
        line.setMetadata(metadata("m:date:time", "r:string", "a:numeric"));
        // Trace: 2024-01 gives E 1 and W 2+5 = 7; 2024-02 gives E 3 and no W row.
        line.setData(Map.of("data", rows("[{\"m\":\"2024-02\",\"r\":\"E\",\"a\":3},{\"m\":\"2024-01\",\"r\":\"E\",\"a\":1},{\"m\":\"2024-01\",\"r\":\"W\",\"a\":2},{\"m\":\"2024-01\",\"r\":\"W\",\"a\":5}]")));
        PullData out = ChartConvertUtil.transform(new BizParams(), line, ChartTypeEnum.LINE_CHART);
        // compensateData fills the missing W point for 2024-02 with 0.
        ChartConvertDataCompletionUtil.compensateData(out);
        // one row per month, one series per region (the series' description), summed; a missing point is 0
        Map<String, String> series = ((MetadataItem) out.getMetadata()).getResponse().getData().getField().stream()
                .filter(f -> "numeric".equals(f.getData_type())).collect(Collectors.toMap(MetadataItem.MetadataRespData::getDescription, MetadataItem.MetadataRespData::getData_name));
        Map<String, Map<String, Object>> byMonth = ChartConvertUtil.parseDataList(out.getData()).stream().collect(Collectors.toMap(r -> (String) r.get("m"), r -> r));
        assertEquals("1|7", byMonth.get("2024-01").get(series.get("E")) + "|" + byMonth.get("2024-01").get(series.get("W")));
        assertEquals("3|0", byMonth.get("2024-02").get(series.get("E")) + "|" + byMonth.get("2024-02").get(series.get("W")));
    }

    @Test
    void dimensionRelationTimeUnitsAndTimeOrder() {
        MetadataItem meta = JSON.parseObject(metadata("x:string", "y:string", "a:numeric").toJSONString(), MetadataItem.class);
        // x→y pairs A-p, A-q, B-p, where both sides repeat, give 2; A-p, A-q, where only x
        // repeats, give 1; A-p, B-q, one-to-one, give 0; with a single string dimension the result
        // is null.
        assertEquals(2, ChartConvertUtil.buildDimensionRelationShip(meta, Map.of("data", rows("[{\"x\":\"A\",\"y\":\"p\"},{\"x\":\"A\",\"y\":\"q\"},{\"x\":\"B\",\"y\":\"p\"}]"))));
        assertEquals(1, ChartConvertUtil.buildDimensionRelationShip(meta, Map.of("data", rows("[{\"x\":\"A\",\"y\":\"p\"},{\"x\":\"A\",\"y\":\"q\"}]"))));
        assertEquals(0, ChartConvertUtil.buildDimensionRelationShip(meta, Map.of("data", rows("[{\"x\":\"A\",\"y\":\"p\"},{\"x\":\"B\",\"y\":\"q\"}]"))));
        assertNull(ChartConvertUtil.buildDimensionRelationShip(JSON.parseObject(metadata("x:string", "a:numeric").toJSONString(), MetadataItem.class), Map.of("data", rows("[{\"x\":\"A\"}]"))));

        BizParams bizParams = new BizParams();
        // aliasGrain marks column m as grain M and q as Q; columns not listed, such as a, stay
        // unchanged.
        bizParams.setShowDefine(Map.of("aliasGrain", List.of(Map.of("alias", "m", "grain", "M"), Map.of("alias", "q", "grain", "Q"))));
        List<Map<String, Object>> data = rows("[{\"m\":1,\"q\":\"2\",\"a\":5}]");
        ChartConvertUtil.completeTimeUnit(data, bizParams);
        // The numeric 1 and the string "2" both get their suffix: 1 becomes 1月 and "2" becomes
        // 2季度.
        assertEquals("1月|2季度|5", data.get(0).get("m") + "|" + data.get(0).get("q") + "|" + data.get(0).get("a"));

        List<Map<String, Object>> months = rows("[{\"m\":\"2024-01\"},{\"m\":\"2023-12\"},{\"m\":\"2024-03-05\"},{\"m\":\"2023-05\"}]");
        // Month and day strings sort together by date, so 2024-03-05 follows 2024-01; false
        // reverses the order.
        months.sort(ChartConvertUtil.createTimeUnitComparator("m", true));
        assertEquals("[2023-05, 2023-12, 2024-01, 2024-03-05]", months.stream().map(m -> m.get("m")).collect(Collectors.toList()).toString());
        months.sort(ChartConvertUtil.createTimeUnitComparator("m", false));
        assertEquals("2024-03-05", months.get(0).get("m"));
    }
}
