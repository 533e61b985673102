package com.drarenor.smartdata.agiledataengine.service.convert.trans;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.springframework.stereotype.Service;

/**
 * A solution-step join {joinType: "LEFT JOIN"|"RIGHT JOIN"|"FULL JOIN"|"INNER JOIN", datasetObject,
 * on:[{left, right}]} becomes a join step of dataset DATA1 (the step's own data) with DATA2 (the
 * joined dataset) on equal contents. An on side whose source is the joined dataset is read from
 * DATA2.
 */
@Service
public class JoinTransformer implements ICriteriaTransformer {

    @Override
    public JSONObject analysisVariable(JSONObject json) {
        JSONObject joined = json.getJSONObject("datasetObject");
        JSONArray on = new JSONArray();
        JSONArray conditions = json.getJSONArray("on");
        if (conditions != null) {
            for (int i = 0; i < conditions.size(); i++) {
                JSONObject left = conditions.getJSONObject(i).getJSONObject("left");
                JSONObject right = conditions.getJSONObject(i).getJSONObject("right");
                boolean swapped = joined != null && left.getString("source") != null
                        && (left.getString("source").equals(joined.getString("alias")) || left.getString("source").equals(joined.getString("step")));
                JSONObject pair = new JSONObject(true);
                pair.put("left", (swapped ? right : left).getString("content"));
                pair.put("right", (swapped ? left : right).getString("content"));
                on.add(pair);
            }
        }
        String joinType = json.getString("joinType");
        JSONObject condition = new JSONObject(true);
        condition.put("left", "DATA1");
        condition.put("right", "DATA2");
        condition.put("joinType", joinType == null ? "inner" : joinType.trim().toLowerCase().replace(" join", ""));
        condition.put("on", on);
        JSONObject step = new JSONObject(true);
        step.put("technique", "join");
        step.put("condition", condition);
        return step;
    }
}
