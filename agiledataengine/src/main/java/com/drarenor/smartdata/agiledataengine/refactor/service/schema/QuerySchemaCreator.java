/*
 * Builds the query schema for one step. It starts from a default schema and looks up the step's
 * dataset field mapping in the context. It then writes the context's row-level permission rules as
 * the filter and walks the step's plan tree, passing each plan the same schema object and mapping.
 */
package com.drarenor.smartdata.agiledataengine.refactor.service.schema;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.smartdata.agiledataengine.constant.TransConstant;
import com.drarenor.smartdata.agiledataengine.pojo.node.DataCenterFilterNode;
import com.drarenor.smartdata.agiledataengine.refactor.context.ExecuteContext;
import com.drarenor.smartdata.agiledataengine.refactor.pojo.Step;
import com.drarenor.smartdata.agiledataengine.refactor.pojo.plan.PlanBase;

import org.apache.commons.collections.MapUtils;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class QuerySchemaCreator implements ISchemaCreator {

    @Override
    public JSONObject createSchema(ExecuteContext executeContext, Step step) {
        JSONObject querySchema = createBaseQuerySchema();
        // The context must hold a mapping for this dataset id; otherwise get returns null and this
        // chain throws.
        JSONObject fieldMapping =
                executeContext.getDATASET_MAPPING().get(step.getDataset().getDatasetId()).getMappingFields();
        // 构建数据集行级权限
        buildDatasetPermission(querySchema, executeContext.getPermissions(), fieldMapping);
        // 遍历planList 生成querySchema
        genQuerySchema(querySchema, step.getStepPlan(), fieldMapping);
        return querySchema;
    }

    /**
     * Post-order walk: children build first and then the parent, so a parent sees what its
     * children wrote. A leaf only builds itself.
     */
    private void genQuerySchema(JSONObject querySchema, PlanBase plan, JSONObject fieldMapping) {
        if (CollectionUtils.isEmpty(plan.getPlanList())) {
            plan.buildQuerySchema(querySchema, fieldMapping);
        } else {
            plan.getPlanList().forEach(planBase -> genQuerySchema(querySchema, planBase, fieldMapping));
            plan.buildQuerySchema(querySchema, fieldMapping);
        }
    }

    /**
     * 构建行级权限语句
     */
    private void buildDatasetPermission(JSONObject querySchema, JSONArray rows, JSONObject mappingFields) {
        // With no permission rows, the base schema's empty filter object stays in place.
        if (CollectionUtils.isEmpty(rows)) {
            return;
        }
        JSONArray children = new JSONArray();
        rows.forEach(row -> {
            // 处理filter
            DataCenterFilterNode filterNode = processDatasetFilter((JSONObject) row, mappingFields);
            if (filterNode != null) {
                children.add(JSONObject.toJSON(filterNode));
            }
        });
        // All row filters are joined by a top-level "and", e.g. two rows give {logical: and,
        // children: [row1, row2]}. Rows that convert to null are left out.
        JSONObject filter = new JSONObject();
        filter.put("logical", "and");
        filter.put("children", children);
        querySchema.put("filter", filter);
    }

    /**
     * 转换行级权限
     */
    private DataCenterFilterNode processDatasetFilter(JSONObject filter, JSONObject mappingFields) {
        // Empty or null maps yield null, which callers drop.
        if (MapUtils.isEmpty(filter)) {
            return null;
        }
        DataCenterFilterNode filterNode = new DataCenterFilterNode();
        String logic = filter.getString("filterType");
        // "and" and "or" match case-insensitively, and the given case is kept. Their filterValue
        // must be an array of nested filters, each converted recursively.
        if ("and".equalsIgnoreCase(logic) || "or".equalsIgnoreCase(logic)) {
            filterNode.setLogical(logic);
            JSONArray children = filter.getJSONArray("filterValue");
            for (int i = 0; i < children.size(); ++i) {
                JSONObject child = children.getJSONObject(i);
                DataCenterFilterNode childNode = processDatasetFilter(child, mappingFields);
                if (childNode != null) {
                    filterNode.getChildren().add(childNode);
                }
            }
        } else {
            // Leaf: {filterField: f, filterType: t, filterValue: "1"} gives leftValue =
            // mappingFields[f], operator = comparison map[t], rightValue "1" with rightType const.
            filterNode.setLeftValue(mappingFields.getString(filter.getString("filterField")));
            filterNode.setOperator(TransConstant.DATASET_PERMISSION_FILTER_TYPE_COMPARISON_MAP
                    .get(filter.getString("filterType")));
            filterNode.setRightValue(filter.getString("filterValue"));
            filterNode.setRightType("const");
        }
        return filterNode;
    }

    /**
     * 创建基础的querySchema
     */
    private JSONObject createBaseQuerySchema() {
        JSONObject querySchema = new JSONObject();
        // Defaults are strings or empty containers that later steps fill in.
        querySchema.put("dataType", "2");
        querySchema.put("distinct", "false");
        querySchema.put("dimensions", new JSONArray());
        querySchema.put("measures", new JSONArray());
        querySchema.put("filter", new JSONObject());
        querySchema.put("havingFilters", new JSONArray());
        querySchema.put("computedFields", new JSONArray());

        return querySchema;
    }

}
