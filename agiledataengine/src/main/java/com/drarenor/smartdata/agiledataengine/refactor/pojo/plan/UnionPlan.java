/*
 * Holds union definitions and builds no schema itself. Query mode registers a UnionAfterProcessor
 * and trans mode a UnionBeforeProcessor on the current step, and each processor holds the stored
 * unions array.
 */
package com.drarenor.smartdata.agiledataengine.refactor.pojo.plan;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.smartdata.agiledataengine.refactor.pojo.Definition;
import com.drarenor.smartdata.agiledataengine.refactor.service.holder.StepHolder;
import com.drarenor.smartdata.agiledataengine.refactor.service.processor.UnionAfterProcessor;
import com.drarenor.smartdata.agiledataengine.refactor.service.processor.UnionBeforeProcessor;

/**
 * union计划流程类
 *
 */
public class UnionPlan extends PlanBase{

    /**
     * The definition schema cast to a JSONArray and passed unchanged to the processors.
     */
    private JSONArray unions;

    @Override
    protected void init(Definition paramObj) {
        super.createChildPlanList(paramObj);
        this.unions = (JSONArray) paramObj.getSchema();
    }

    @Override
    public void buildQuerySchema(JSONObject querySchema, JSONObject fieldMapping) {
        StepHolder.getStep().getPlanPostProcessors().add(new UnionAfterProcessor(unions));
    }

    @Override
    public void buildTransSchema(JSONObject querySchema) {
        StepHolder.getStep().getPlanPostProcessors().add(new UnionBeforeProcessor(unions));
    }
}
