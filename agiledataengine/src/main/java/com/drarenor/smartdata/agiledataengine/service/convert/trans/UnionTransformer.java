package com.drarenor.smartdata.agiledataengine.service.convert.trans;

import com.alibaba.fastjson.JSONObject;

import org.springframework.stereotype.Service;

/**
 * The union needs no schema: its step appends every input dataset after the other (DATA1, DATA2).
 */
@Service
public class UnionTransformer implements ICriteriaTransformer {

    @Override
    public JSONObject analysisVariable(JSONObject json) {
        JSONObject step = new JSONObject(true);
        step.put("technique", "union");
        return step;
    }
}
