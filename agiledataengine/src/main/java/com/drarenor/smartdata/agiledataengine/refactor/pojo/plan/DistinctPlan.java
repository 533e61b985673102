/*
 * Applies a distinct flag taken from a {distinct: boolean} schema. buildQuerySchema copies the
 * flag into the query schema, while buildTransSchema gathers the selected fields of the current
 * Step's select plans and appends a step built by DistinctTransformer, named after this plan.
 */
package com.drarenor.smartdata.agiledataengine.refactor.pojo.plan;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.smartdata.agiledataengine.refactor.pojo.Definition;
import com.drarenor.smartdata.agiledataengine.refactor.service.holder.StepHolder;
import com.drarenor.smartdata.agiledataengine.service.convert.trans.DistinctTransformer;
import com.drarenor.smartdata.agiledataengine.util.ContextUtils;

import java.util.List;
import java.util.stream.Collectors;

public class DistinctPlan extends PlanBase {

    private JSONObject distinct;

    @Override
    protected void init(Definition paramObj) {
        super.createChildPlanList(paramObj);
        this.distinct = (JSONObject) paramObj.getSchema();
    }

    @Override
    public void buildQuerySchema(JSONObject querySchema, JSONObject fieldMapping) {
        // A missing distinct key stores null rather than false.
        querySchema.put("distinct", this.distinct.getBoolean("distinct"));
    }

    @Override
    public void buildTransSchema(JSONObject querySchema) {
        // querySchema must already hold a step array.
        JSONArray steps = querySchema.getJSONArray("step");

        // distinct fields are the contents of the step's selected fields
        List<String> distinctFields = StepHolder.getStep()
                .getStepPlan()
                .getPlanList().stream()
                .filter(plan -> plan instanceof SelectPlan)
                .flatMap(plan -> ((SelectPlan)plan).getSelects().stream()
                        .map(select -> (JSONObject)select))
                .map(selectField -> {
                    // Selects without a dataObject or content are dropped, so selects
                    // [{dataObject:{content:a}}, {}] give [a]; names stay unmapped and every
                    // SelectPlan in the root plan list contributes.
                    JSONObject dataObject = selectField.getJSONObject("dataObject");
                    return dataObject != null ? dataObject.getString("content") : null;
                })
                .filter(content -> content != null)
                .collect(Collectors.toList());
        JSONObject distinctSchema = new JSONObject();
        distinctSchema.put("distinctFields", distinctFields);
        JSONObject distinctStep = ContextUtils.getBean(DistinctTransformer.class).analysisVariable(distinctSchema);
        distinctStep.put("name", this.getName());
        steps.add(distinctStep);
    }
}
