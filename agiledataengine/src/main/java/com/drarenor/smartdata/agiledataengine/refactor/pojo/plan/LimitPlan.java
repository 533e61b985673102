/*
 * Holds a row-limit definition. Query mode defers the whole limit to a LimitAfterProcessor
 * registered on the current step. Trans mode converts the limit into a step through the
 * LimitTransformer bean, names it and appends it to the step array.
 */
package com.drarenor.smartdata.agiledataengine.refactor.pojo.plan;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.smartdata.agiledataengine.refactor.pojo.Definition;
import com.drarenor.smartdata.agiledataengine.refactor.service.holder.StepHolder;
import com.drarenor.smartdata.agiledataengine.refactor.service.processor.LimitAfterProcessor;
import com.drarenor.smartdata.agiledataengine.service.convert.trans.LimitTransformer;
import com.drarenor.smartdata.agiledataengine.util.ContextUtils;

/**
 * 限制取回资料笔数数量计划流程类
 *
 */
public class LimitPlan extends PlanBase {
    private JSONObject limit;

    @Override
    protected void init(Definition paramObj) {
        super.createChildPlanList(paramObj);
        this.limit = (JSONObject) paramObj.getSchema();
    }

    @Override
    public void buildQuerySchema(JSONObject querySchema, JSONObject fieldMapping) {
        StepHolder.getStep().getPlanPostProcessors().add(new LimitAfterProcessor(limit));
    }

    @Override
    public void buildTransSchema(JSONObject querySchema) {
        JSONArray steps = querySchema.getJSONArray("step");
        // The transformer is fetched from the application context, so this path needs that context
        // to be available.
        LimitTransformer limitTransformer = ContextUtils.getBean(LimitTransformer.class);
        JSONObject limitStep = limitTransformer.analysisVariable(limit);
        // The fresh name overwrites any name the transformer set.
        limitStep.put("name",getName());
        steps.add(limitStep);
    }
}
