/*
 * Builds the group step by renaming each function entry key by key. method becomes
 * statisticalMethod, fields becomes statisticalFields and newFields becomes newField, while
 * valueType is turned into type through getTransValueType. The groupFields list is passed through
 * unchanged.
 */
package com.drarenor.smartdata.agiledataengine.service.convert.trans;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.springframework.stereotype.Service;

/**
 * {groupFields, functionFields:[{method, fields, valueType, newFields}]} becomes a group step: one
 * row per combination of the group fields, each function a statistic written to its newFields.
 */
@Service
public class GroupTransformer implements ICriteriaTransformer {

    @Override
    public JSONObject analysisVariable(JSONObject json) {
        JSONArray statistics = new JSONArray();
        // json must not be null here, while a missing functionFields array just gives an empty
        // statistics list.
        JSONArray functions = json.getJSONArray("functionFields");
        if (functions != null) {
            for (int i = 0; i < functions.size(); i++) {
                JSONObject function = functions.getJSONObject(i);
                JSONObject statistic = new JSONObject(true);
                statistic.put("statisticalMethod", function.getString("method"));
                statistic.put("statisticalFields", function.getJSONArray("fields"));
                // newFields is read as a single string, so each statistic writes exactly one
                // output field.
                statistic.put("newField", function.getString("newFields"));
                statistic.put("type", getTransValueType(function.getString("valueType")));
                statistics.add(statistic);
            }
        }
        JSONObject condition = new JSONObject(true);
        JSONArray fields = json.getJSONArray("groupFields");
        // A missing groupFields array becomes an empty field list.
        condition.put("fields", fields == null ? new JSONArray() : fields);
        condition.put("statistics", statistics);
        JSONObject step = new JSONObject(true);
        step.put("technique", "group");
        step.put("condition", condition);
        return step;
    }
}
