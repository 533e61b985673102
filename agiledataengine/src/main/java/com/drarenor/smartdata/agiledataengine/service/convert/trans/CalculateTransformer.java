package com.drarenor.smartdata.agiledataengine.service.convert.trans;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.springframework.stereotype.Service;

/**
 * {rule:[compute]} becomes a calculate step. Each compute {calFunction, newField, valueType,
 * params:[{content, contentType}]} becomes a calculate rule {calcType, fieldA.., fieldAType..,
 * newField, valueType}: params 0..2 are A..C, a const param a constant and a field or calculate
 * param a column. Precision takes its digits (and rounding type) from params 1 (and 2).
 */
@Service
public class CalculateTransformer implements ICriteriaTransformer {

    private static final String[] SIDES = {"A", "B", "C"};

    @Override
    public JSONObject analysisVariable(JSONObject json) {
        JSONArray rules = new JSONArray();
        JSONArray computes = json.getJSONArray("rule");
        if (computes != null) {
            for (int i = 0; i < computes.size(); i++) {
                rules.add(toRule(computes.getJSONObject(i)));
            }
        }
        JSONObject condition = new JSONObject(true);
        condition.put("rule", rules);
        JSONObject step = new JSONObject(true);
        step.put("technique", "calculate");
        step.put("condition", condition);
        return step;
    }

    private JSONObject toRule(JSONObject compute) {
        JSONObject rule = new JSONObject(true);
        rule.put("calcType", compute.getString("calFunction"));
        rule.put("newField", compute.getString("newField"));
        rule.put("valueType", getTransValueType(compute.getString("valueType")));
        JSONArray params = compute.getJSONArray("params");
        for (int i = 0; params != null && i < params.size() && i < SIDES.length; i++) {
            JSONObject param = params.getJSONObject(i);
            String contentType = param.getString("contentType");
            rule.put("field" + SIDES[i], param.get("content"));
            rule.put("field" + SIDES[i] + "Type", "field".equals(contentType) || "calculate".equals(contentType) ? "column" : "constant");
        }
        if ("PRECISION".equalsIgnoreCase(compute.getString("calFunction")) && params != null && params.size() > 1) {
            rule.put("precision", params.getJSONObject(1).get("content"));
            rule.put("precisionType", params.size() > 2 ? params.getJSONObject(2).getString("content") : null);
        }
        return rule;
    }
}
