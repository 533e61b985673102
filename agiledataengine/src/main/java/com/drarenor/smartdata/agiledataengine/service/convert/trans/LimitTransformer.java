/*
 * Builds a group step whose condition holds an empty fields array and a single limit statistic.
 * startPos and endPos are copied from the schema without checks, so a missing key is stored as a
 * null value.
 */
package com.drarenor.smartdata.agiledataengine.service.convert.trans;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.springframework.stereotype.Service;

/**
 * The step limit {startPos, endPos} (0-based, end included) becomes a group step without fields
 * holding one limit statistic.
 */
@Service
public class LimitTransformer implements ICriteriaTransformer {

    @Override
    public JSONObject analysisVariable(JSONObject json) {
        // The ordered JSONObject keeps statisticalMethod, startPos and endPos in insertion order
        // when serialized.
        JSONObject limit = new JSONObject(true);
        limit.put("statisticalMethod", "limit");
        limit.put("startPos", json.get("startPos"));
        limit.put("endPos", json.get("endPos"));
        JSONArray statistics = new JSONArray();
        statistics.add(limit);
        JSONObject condition = new JSONObject(true);
        condition.put("fields", new JSONArray());
        condition.put("statistics", statistics);
        JSONObject step = new JSONObject(true);
        step.put("technique", "group");
        step.put("condition", condition);
        return step;
    }
}
