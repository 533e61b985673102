/*
 * Defines how a data source fills the ExecuteContext for one step, and adds two helpers for its
 * implementations. One helper unwraps row data from a nested service response. The other adds
 * non-numeric field or calculated selections to a schema's group-by list.
 */
package com.drarenor.smartdata.agiledataengine.refactor.service.data;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.smartdata.agiledataengine.refactor.context.ExecuteContext;
import com.drarenor.smartdata.agiledataengine.refactor.pojo.Step;

import java.util.Optional;

import org.springframework.util.CollectionUtils;

public interface IDataScraper {

    void fetchData(ExecuteContext context, Step step);

    /**
     * Reads result.response.data.data. A missing "response", an empty response or a missing middle
     * "data" gives an empty array.
     */
    default JSONArray getData(JSONObject result) {
        if (!result.containsKey("response")) {
            return new JSONArray();
        }
        JSONObject response = result.getJSONObject("response");
        if (CollectionUtils.isEmpty(response)) {
            return new JSONArray();
        }

        JSONObject data = response.getJSONObject("data");
        if (data != null) {
            // If the inner "data" key is absent, the result is null rather than an empty array.
            return (JSONArray) data.get("data");
        }

        return new JSONArray();
    }

    /**
     * Starts from the schema's groupBy, or from an empty array, and adds select entries in their
     * original order.
     */
    default JSONArray getGroupByFields(JSONObject originalSchema) {
        JSONArray groupBy = Optional.ofNullable(originalSchema.getJSONArray("groupBy")).orElse(new JSONArray());
        JSONArray selectList = Optional.ofNullable(originalSchema.getJSONArray("select")).orElse(new JSONArray());
        for (Object select : selectList) {
            JSONObject selectJson = (JSONObject) select;
            JSONObject dataObject = selectJson.getJSONObject("dataObject");
            if (dataObject == null) {
                continue;
            }
            String ct = dataObject.getString("contentType");

            // A select entry is added only when its dataObject is not of type "number" and its
            // contentType is "field" or "calculate".
            if (!dataObject.getString("dataType").equals("number") && (ct.equals("field") || ct.equals("calculate"))) {
                String content = dataObject.getString("content");
                // Entries are deduplicated by "content". With groupBy [{content:a}], a string
                // field with content b is appended, but another one with content a is skipped.
                if (groupBy.stream().noneMatch(group -> ((JSONObject) group).getString("content").equals(content))) {
                    groupBy.add(dataObject);
                }
            }
        }
        return groupBy;
    }
}
