/*
 * Builds a version-2 transformation schema for one step. Each plan in the tree gets
 * buildTransSchema in post-order. The step array's entries are then chained into an order list by
 * their numeric names, and that list replaces any order left by the plans.
 */
package com.drarenor.smartdata.agiledataengine.refactor.service.schema;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.smartdata.agiledataengine.refactor.context.ExecuteContext;
import com.drarenor.smartdata.agiledataengine.refactor.pojo.Step;
import com.drarenor.smartdata.agiledataengine.refactor.pojo.plan.PlanBase;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service("transSchemaV2Creator")
public class TransSchemaV2Creator implements ISchemaCreator {
    @Override
    public JSONObject createSchema(ExecuteContext executeContext, Step step) {
        JSONObject baseSchema = createBaseTransSchema();
        genTransSchema(baseSchema, step.getStepPlan());
        genOrders(baseSchema);
        return baseSchema;
    }

    private void genOrders(JSONObject baseSchema) {
        // With no steps, the base schema's empty order array stays.
        JSONArray steps = baseSchema.getJSONArray("step");
        if (CollectionUtils.isEmpty(steps)) {
            return;
        }
        // 按步骤名(数字)排序后,依次连接相邻步骤
        List<JSONObject> sorted = steps.stream().map(o -> (JSONObject) o)
                .sorted(Comparator.comparingInt(o2 -> Integer.parseInt(o2.getString("name"))))
                .collect(Collectors.toList());
        JSONArray orders = new JSONArray();
        // Each step name must parse as an int, or sorting throws NumberFormatException. Names "3",
        // "1", "2" give 1->2 and 2->3, and a single step gives an empty list.
        for (int i = 0; i < sorted.size() - 1; i++) {
            JSONObject fromTo = new JSONObject();
            fromTo.put("from", sorted.get(i).getString("name"));
            fromTo.put("to", sorted.get(i + 1).getString("name"));
            orders.add(fromTo);
        }
        baseSchema.put("order", orders);
    }

    /**
     * 创建base trans schema
     */
    private JSONObject createBaseTransSchema() {
        JSONObject baseSchema = new JSONObject();

        // version is stored as the string "2", not a number.
        baseSchema.put("version", "2");
        baseSchema.put("order", new JSONArray());
        baseSchema.put("step", new JSONArray());

        return baseSchema;
    }

    /**
     * 生成transSchema
     *
     * @param baseSchema 底座schema
     * @param plan       plan作用域内的schema
     */
    private void genTransSchema(JSONObject baseSchema, PlanBase plan) {
        // Children write before their parent; a leaf only builds itself.
        if (CollectionUtils.isEmpty(plan.getPlanList())) {
            plan.buildTransSchema(baseSchema);
        } else {
            plan.getPlanList().forEach(child -> genTransSchema(baseSchema, child));
            plan.buildTransSchema(baseSchema);
        }
    }
}
