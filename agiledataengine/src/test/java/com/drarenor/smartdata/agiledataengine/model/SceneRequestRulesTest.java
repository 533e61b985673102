/*
 * Plain JUnit tests with no Spring context, each building its input from JSON literals and
 * checking the static result of StructureModel.handleQueryPermissionParam,
 * Context.processingRequest or Context.buildParam. The permission test walks one BizParams through
 * several method values, and the user test swaps the scene on one request. The merge test checks
 * both the returned map and the caller's param map, which buildParam changes in place.
 */
package com.drarenor.smartdata.agiledataengine.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.smartdata.agiledataengine.pojo.BizParams;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/** The rules a scene request rests on: whose permission is asked, who the user is, and how its recast is merged. */
class SceneRequestRulesTest {

    @Test
    void asksThePermissionOfTheSceneMetricsOrDatasetsByMethod() {
        // All three id sources are set at once, so each assertion shows which one the method value
        // selects.
        BizParams bizParams = new BizParams();
        bizParams.setSceneCode("SC_REGION");
        bizParams.setMetricIds(Arrays.asList("M_SALES_AMT", "M_SALES_QTY"));
        bizParams.setDatasetIds(Arrays.asList("DS_SALES"));
        // the scene route is taken for any method other than metric/dataset, a missing one included
        for (String method : new String[]{null, "dataflow", "scene"}) {
            bizParams.setMethod(method);
            assertEquals(Arrays.asList("SC_REGION"), StructureModel.handleQueryPermissionParam(bizParams));
        }
        bizParams.setMethod("metric");
        assertEquals(Arrays.asList("M_SALES_AMT", "M_SALES_QTY"), StructureModel.handleQueryPermissionParam(bizParams));
        bizParams.setMethod("dataset");
        assertEquals(Arrays.asList("DS_SALES"), StructureModel.handleQueryPermissionParam(bizParams));
        // The combined value metricDataset gets null rather than any of the three lists.
        bizParams.setMethod("metricDataset");
        assertNull(StructureModel.handleQueryPermissionParam(bizParams));
    }

    @Test
    void takesTheUserFromTheScenesUsersButNotFromItsRoles() {
        AdeRequest request = new AdeRequest();
        request.setTenantId("T100");
        request.setUserId("u_admin");
        request.setSceneCode("SC_REGION");
        // A who entry of type user: its id u_alice replaces the request's u_admin as the query
        // user.
        request.setScene(JSON.parseObject("{\"who\":[{\"type\":\"user\",\"value\":[{\"id\":\"u_alice\",\"name\":\"alice\"}]}]}",
                com.drarenor.smartdata.agiledataengine.pojo.Scene.class));
        assertEquals("u_alice", Context.processingRequest(request, "snapshot", null, null).getBizParams().getUserId());

        // A function entry names no user, so the request's u_admin stays, and the entry's value is
        // kept unchanged on the scene.
        request.setScene(JSON.parseObject("{\"who\":[{\"type\":\"function\",\"value\":\"analyst\"}]}",
                com.drarenor.smartdata.agiledataengine.pojo.Scene.class));
        Context context = Context.processingRequest(request, "snapshot", null, null);
        assertEquals("u_admin", context.getBizParams().getUserId());
        assertEquals("analyst", context.getScene().getWho().get(0).getValue());
    }

    @Test
    void mergesTheRequestFilterWithTheScenesRecast() {
        // The action takes date and product and returns date, region, product and amount; cost is
        // in neither list.
        ActionParams action = JSON.parseObject("{\"actionId\":\"A_SALES\",\"input\":[{\"name\":\"date\"},{\"name\":\"product\"}],"
                + "\"output\":[{\"name\":\"date\"},{\"name\":\"region\"},{\"name\":\"product\"},{\"name\":\"amount\"}]}", ActionParams.class);
        // The request's filter has four conditions, one of them on cost, and its sort gives only a
        // direction.
        Object requestRecast = JSON.parseArray("[{\"name\":\"filter\",\"condition\":{\"items\":["
                + "{\"left\":\"product\",\"op\":\"in\",\"right\":[\"Laptop\",\"Phone\"],\"right_value_type\":\"string\"},"
                + "{\"left\":\"date\",\"op\":\"lte\",\"right\":\"2024-03-31\",\"right_value_type\":\"date\"},"
                + "{\"left\":\"date\",\"op\":\"gte\",\"right\":\"2024-02-01\",\"right_value_type\":\"date\"},"
                + "{\"left\":\"cost\",\"op\":\"gt\",\"right\":0,\"right_value_type\":\"numeric\"}]}},"
                + "{\"name\":\"sort\",\"condition\":{\"statistics\":[{\"type\":\"asc\"}]}}]");
        // The scene sums amount into total_amount by region and sorts by it descending.
        Object sceneRecast = JSON.parseArray("[{\"name\":\"measure\",\"condition\":{\"fields\":[\"region\"],\"statistics\":"
                + "[{\"statisticalFields\":[\"amount\"],\"statisticalMethod\":\"sum\",\"newField\":\"total_amount\"}]}},"
                + "{\"name\":\"sort\",\"condition\":{\"statistics\":[{\"statisticalFields\":[\"total_amount\"],\"type\":\"desc\"}]}}]");
        // The caller's params; buildParam adds to this map, which the last assertion checks.
        Map<String, Object> param = new HashMap<>();
        param.put("company", "C01");

        Map<String, Object> merged = Context.buildParam(requestRecast, param, action, sceneRecast, new BizParams(), null);

        List<JSONObject> recast = (List<JSONObject>) merged.get("recast");
        // Names come out in the order filter, measure, sort, with the request's filter first and a
        // single sort.
        assertEquals("[\"filter\",\"measure\",\"sort\"]", JSON.toJSONString(recast.stream().map(r -> r.getString("name")).toArray()));
        // only conditions on the action's output stay in the filter; the request's sort order replaces the scene's
        assertEquals(3, recast.get(0).getJSONObject("condition").getJSONArray("items").size());
        // The sort kept is the request's asc, even though it names no field and the scene's desc
        // names total_amount.
        assertEquals("asc", recast.get(2).getJSONObject("condition").getJSONArray("statistics").getJSONObject(0).getString("type"));
        // a date named twice becomes a range; every filter value is pulled, only the action's inputs join the request's params
        assertEquals("{\"cost\":0,\"date\":\"2024-02-01#2024-03-31\",\"product\":[\"Laptop\",\"Phone\"]}",
                JSON.toJSONString(new TreeMap<>((Map<String, Object>) merged.get("param"))));
        // The caller's map keeps company and gains date and product, the action's inputs, but not
        // cost.
        assertEquals("{\"company\":\"C01\",\"date\":\"2024-02-01#2024-03-31\",\"product\":[\"Laptop\",\"Phone\"]}",
                JSON.toJSONString(new TreeMap<>(param)));
    }
}
