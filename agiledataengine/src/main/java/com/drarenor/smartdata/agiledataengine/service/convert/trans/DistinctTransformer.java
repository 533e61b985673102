/*
 * Turns the distinctFields array into a distinct step, using an empty field list when the input or
 * the array is missing.
 */
package com.drarenor.smartdata.agiledataengine.service.convert.trans;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.springframework.stereotype.Service;

/**
 * {distinctFields} becomes a distinct step keeping the first row of each combination of the fields.
 */
@Service
public class DistinctTransformer implements ICriteriaTransformer {

    @Override
    public JSONObject analysisVariable(JSONObject json) {
        JSONObject condition = new JSONObject(true);
        // A null input is handled here, unlike GroupTransformer, which reads from json directly.
        JSONArray fields = json == null ? null : json.getJSONArray("distinctFields");
        condition.put("fields", fields == null ? new JSONArray() : fields);
        JSONObject step = new JSONObject(true);
        step.put("technique", "distinct");
        step.put("condition", condition);
        return step;
    }
}
