/*
 * Turns the group entries of a plan definition into output for one of two modes. In query mode,
 * each group field that is not calculated and belongs to the current step's dataset becomes a
 * dimension. In trans mode, a single "group" step lists every group field name and has an empty
 * statistics list. Both build methods read the groups array that init stores, so init must run
 * first.
 */
package com.drarenor.smartdata.agiledataengine.refactor.pojo.plan;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.smartdata.agiledataengine.refactor.pojo.Definition;
import com.drarenor.smartdata.agiledataengine.refactor.service.holder.ExecuteContextHolder;
import com.drarenor.smartdata.agiledataengine.refactor.service.holder.StepHolder;

import java.util.List;
import java.util.stream.Collectors;

/**
 * @description: group方案类
 * 构建查询语句或者trans语句
 */
public class GroupPlan extends PlanBase {

    /**
     * Each element is read as a JSONObject with contentType, dataType, content and source keys.
     */
    private JSONArray groups;

    @Override
    protected void init(Definition paramObj) {
        super.createChildPlanList(paramObj);
        // The definition schema must be a JSONArray here, or the cast throws ClassCastException.
        this.groups = ((JSONArray) paramObj.getSchema());
    }

    @Override
    public void buildQuerySchema(JSONObject querySchema, JSONObject fieldMapping) {
        String datasetId = StepHolder.getStep().getDataset().getDatasetId();
        String alias = StepHolder.getStep().getDataset().getAlias();
        ExecuteContextHolder.getContext();
        groups.forEach(item -> {
            JSONObject group = (JSONObject) item;
            String contentType = group.getString("contentType");
            // Calculated group entries add no dimension in query mode.
            if(!"calculate".equals(contentType)) {
                String dataType = group.getString("dataType");
                String content = group.getString("content");
                String source = group.getString("source");
                // A group counts only when its source equals the dataset id or its alias; the
                // return inside the lambda skips just this element.
                if (!source.equals(datasetId) && !source.equals(alias)) {
                    return;
                }
                JSONObject groupObject = new JSONObject();
                // fieldMapping turns the logical content name into the physical field; a name
                // missing from the mapping yields a null field.
                groupObject.put("field", fieldMapping.getString(content));
                groupObject.put("name", content);
                groupObject.put("dataType", dataType.toUpperCase());
                // Dimensions are matched by logical name, so a field that another plan already
                // added is not added twice.
                if(!dimensionsIsExist(querySchema,content)){
                    querySchema.getJSONArray("dimensions").add(groupObject);
                }
            }
        });
    }

    @Override
    public void buildTransSchema(JSONObject querySchema) {
        JSONObject variable = new JSONObject();
        variable.put("technique","group");
        variable.put("name",getName());
        JSONObject condition = new JSONObject();
        variable.put("condition",condition);
        condition.put("statistics",new JSONArray());
        // Unlike the query path, every group entry is listed here, including calculated ones and
        // those from other sources, by its raw content name.
        List<String> groupFields = groups.stream().map(item -> (JSONObject) item)
                .map(item -> item.getString("content"))
                .collect(Collectors.toList());
        condition.put("fields",groupFields);
        querySchema.getJSONArray("step").add(variable);
    }

    public JSONArray getGroups() {
        return groups;
    }

    public void setGroups(JSONArray groups) {
        this.groups = groups;
    }
}
