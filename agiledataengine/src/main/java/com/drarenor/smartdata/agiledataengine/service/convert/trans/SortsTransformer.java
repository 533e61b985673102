package com.drarenor.smartdata.agiledataengine.service.convert.trans;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;

import org.springframework.stereotype.Service;

/**
 * {sort:[{dataObject:{content}, order}], fields, mode, sortName} becomes a group step sorting by
 * each content in turn (asc/desc) inside each combination of the fields. Mode "custom" also numbers
 * the sorted rows of each combination from 1 into sortName (row number).
 */
@Service
public class SortsTransformer implements ICriteriaTransformer {

    @Override
    public JSONObject analysisVariable(JSONObject json) {
        JSONArray statistics = new JSONArray();
        JSONArray sorts = json.getJSONArray("sort");
        if (sorts != null) {
            for (int i = 0; i < sorts.size(); i++) {
                JSONObject sort = sorts.getJSONObject(i);
                JSONObject statistic = new JSONObject(true);
                statistic.put("statisticalMethod", "sort");
                statistic.put("statisticalFields", Collections.singletonList(sort.getJSONObject("dataObject").getString("content")));
                statistic.put("mode", "normal");
                statistic.put("type", sort.getString("order"));
                statistics.add(statistic);
            }
        }
        if ("custom".equals(json.getString("mode"))) {
            JSONObject seqNo = new JSONObject(true);
            seqNo.put("statisticalMethod", "seqNo");
            seqNo.put("newField", json.getString("sortName"));
            statistics.add(seqNo);
        }
        JSONObject condition = new JSONObject(true);
        JSONArray fields = json.getJSONArray("fields");
        condition.put("fields", fields == null ? new JSONArray() : fields);
        condition.put("statistics", statistics);
        JSONObject step = new JSONObject(true);
        step.put("technique", "group");
        step.put("condition", condition);
        return step;
    }
}
