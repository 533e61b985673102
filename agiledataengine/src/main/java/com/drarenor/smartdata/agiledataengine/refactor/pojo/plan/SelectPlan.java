/*
 * Handles the selected output columns. In query mode, each selected field that is not calculated
 * and comes from the current dataset (by id or alias) is added as a dimension, and then a
 * SelectProcessor holding all selects is registered. Trans mode only registers the
 * SelectProcessor.
 */
package com.drarenor.smartdata.agiledataengine.refactor.pojo.plan;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.smartdata.agiledataengine.refactor.pojo.Definition;
import com.drarenor.smartdata.agiledataengine.refactor.service.holder.StepHolder;
import com.drarenor.smartdata.agiledataengine.refactor.service.processor.SelectProcessor;

/**
 * 实现Select执行流程的类
 *
 */
public class SelectPlan extends PlanBase {
    /**
     * Each element wraps its column description in a "dataObject".
     */
    private JSONArray selects;

    public JSONArray getSelects() {
        return selects;
    }

    @Override
    protected void init(Definition paramObj) {
        super.createChildPlanList(paramObj);
        this.selects = (JSONArray) paramObj.getSchema();
    }

    @Override
    public void buildQuerySchema(JSONObject querySchema, JSONObject fieldMapping) {
        String datasetId = StepHolder.getStep().getDataset().getDatasetId();
        String alias = StepHolder.getStep().getDataset().getAlias();
        selects.forEach(item -> {
            JSONObject select = (JSONObject) item;
            JSONObject dataObj = select.getJSONObject("dataObject");
            String contentType = dataObj.getString("contentType");
            // Calculated selects add no dimension; the return below skips only the current
            // element.
            if(!"calculate".equals(contentType)) {
                String dataType = dataObj.getString("dataType");
                String content = dataObj.getString("content");
                String source = dataObj.getString("source");
                if (!source.equals(datasetId) && !source.equals(alias)) {
                    return;
                }
                JSONObject dimensionObject = new JSONObject();
                // field holds the mapped physical name, which is null if unmapped, and name keeps
                // the logical content.
                dimensionObject.put("field", fieldMapping.getString(content));
                dimensionObject.put("name", content);
                dimensionObject.put("dataType", dataType.toUpperCase());
                // A column already present as a dimension, for example a group key, is not added
                // again.
                if(!dimensionsIsExist(querySchema,content)){
                    querySchema.getJSONArray("dimensions").add(dimensionObject);
                }
            }
        });
        // The processor is registered even when no dimension was added.
        StepHolder.getStep().getPlanPostProcessors().add(new SelectProcessor(selects));
    }

    @Override
    public void buildTransSchema(JSONObject querySchema) {
        StepHolder.getStep().getPlanPostProcessors().add(new SelectProcessor(selects));
    }
}
