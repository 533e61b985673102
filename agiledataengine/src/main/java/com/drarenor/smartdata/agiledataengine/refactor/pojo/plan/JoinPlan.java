/*
 * Handles table joins. In query mode, each join key that comes from the current dataset is added
 * as a dimension, so the key column is queried, and a JoinAfterProcessor holding all joins is
 * registered on the step. Trans mode builds nothing itself and only registers a
 * JoinBeforeProcessor.
 */
package com.drarenor.smartdata.agiledataengine.refactor.pojo.plan;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.smartdata.agiledataengine.refactor.pojo.Definition;
import com.drarenor.smartdata.agiledataengine.refactor.service.holder.StepHolder;
import com.drarenor.smartdata.agiledataengine.refactor.service.processor.JoinAfterProcessor;
import com.drarenor.smartdata.agiledataengine.refactor.service.processor.JoinBeforeProcessor;

/**
 * 表结合计划流程的实现
 *
 */
public class JoinPlan extends PlanBase {

    /**
     * Each element may hold an "on" array of conditions, each with left and right sides.
     */
    private JSONArray joins;

    @Override
    protected void init(Definition paramObj) {
        super.createChildPlanList(paramObj);
        this.joins = ((JSONArray) paramObj.getSchema());
    }

    @Override
    public void buildQuerySchema(JSONObject querySchema, JSONObject fieldMapping) {
        String datasetId = StepHolder.getStep().getDataset().getDatasetId();
        joins.forEach(item -> {
            JSONObject joinObject = (JSONObject) item;
            JSONArray on = joinObject.getJSONArray("on");
            // A join without an on array contributes no dimensions.
            if(on == null) return;
            for (Object onItem : on) {
                JSONObject onObject = (JSONObject) onItem;
                // Both sides are checked. Only the side whose source equals the dataset id
                // contributes, and unlike the group and select plans, the alias is not matched.
                processOnCondition(onObject.getJSONObject("left"),datasetId,querySchema,fieldMapping);
                processOnCondition(onObject.getJSONObject("right"),datasetId,querySchema,fieldMapping);
            }
        });
        StepHolder.getStep().getPlanPostProcessors().add(new JoinAfterProcessor(joins));
    }

    @Override
    public void buildTransSchema(JSONObject querySchema) {
        StepHolder.getStep().getPlanPostProcessors().add(new JoinBeforeProcessor(joins));
    }

    private void processOnCondition(JSONObject conditionObject ,String datasetId,JSONObject querySchema,JSONObject fieldMapping){
        if(conditionObject == null) return;
        String source = conditionObject.getString("source");
        String field = conditionObject.getString("content");
        String dataType = conditionObject.getString("dataType");
        if(datasetId != null && datasetId.equals(source)){
            // Dimensions are matched by logical name, so a key used in several conditions is added
            // once.
            if(!dimensionsIsExist(querySchema,field)){
                JSONObject dimensionObject = new JSONObject();
                // If there is no mapping, or the key is not in it, the raw field name is used. The
                // dataType is stored as given, not upper-cased.
                String mapped = fieldMapping!= null && fieldMapping.containsKey(field) ? fieldMapping.getString(field) : field;
                dimensionObject.put("field",mapped);
                dimensionObject.put("name",field);
                dimensionObject.put("dataType",dataType);
                querySchema.getJSONArray("dimensions").add(dimensionObject);
            }
        }
    }
}
