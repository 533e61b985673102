/*
 * Requests the field list of DS_SALES as admin and as alice and compares the data_name values in
 * order. Alice's list is the admin's without cost, and an unknown dataset id gives the no-dataset
 * message.
 */
package com.drarenor.smartdata.agiledataengine.provider;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.smartdata.agiledataengine.EngineTest;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** POST get/dataSetFieldList: the fields of DS_SALES after the caller's column permissions. */
class DataSetFieldListTest extends EngineTest {

    @Test
    void listsTheDatasetsFieldsTheUserMaySee() {
        assertEquals(List.of("date", "region", "region_code", "product", "qty", "amount", "cost"), names(ADMIN, "u_admin"));
        assertEquals(List.of("date", "region", "region_code", "product", "qty", "amount"), names(ALICE, "u_alice"));

        JSONObject unknown = JSON.parseObject(post("/get/dataSetFieldList", ADMIN, body("u_admin", "DS_NONE")).getBody());
        assertEquals("未查询到数据集。", unknown.getString("message"));
    }

    private List<String> names(String token, String userId) {
        JSONObject answer = JSON.parseObject(post("/get/dataSetFieldList", token, body(userId, "DS_SALES")).getBody());
        // Reads the field names from the metadata of the first pullData entry, keeping their
        // order.
        return answer.getJSONObject("data").getJSONObject("context").getJSONArray("pullData").getJSONObject(0)
                .getJSONObject("metadata").getJSONObject("response").getJSONObject("data").getJSONArray("field")
                .stream().map(f -> ((JSONObject) f).getString("data_name")).collect(Collectors.toList());
    }

    private static JSONObject body(String userId, String datasetId) {
        // Built inline rather than through Requests: tenant T100, app APP_SD, method dataset and
        // product version V2. The action id is the dataset id prefixed with ADE-, for example
        // ADE-DS_SALES, and DS_NONE becomes ADE-DS_NONE.
        JSONObject body = JSON.parseObject("{\"tenantId\":\"T100\",\"appCode\":\"APP_SD\",\"method\":\"dataset\",\"productVersion\":\"V2\"}");
        body.put("userId", userId);
        body.put("actionId", "ADE-" + datasetId);
        return body;
    }
}
