/*
 * Turns sort entries into ordering for one of two modes. In query mode, order_columns is built
 * from the entries whose source is the current dataset. Plain fields are mapped to physical names,
 * and calculated ones keep their logical name. A SortAfterProcessor is registered only when some
 * calculated sort column uses DateFormat. Trans mode appends a group step with no group fields and
 * one sort statistic per entry.
 */
package com.drarenor.smartdata.agiledataengine.refactor.pojo.plan;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.smartdata.agiledataengine.refactor.pojo.Definition;
import com.drarenor.smartdata.agiledataengine.refactor.pojo.Step;
import com.drarenor.smartdata.agiledataengine.refactor.service.holder.StepHolder;
import com.drarenor.smartdata.agiledataengine.refactor.service.processor.SortAfterProcessor;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * 实现Order执行流程的类
 */
public class SortPlan extends PlanBase {

    /**
     * Each element has a dataObject describing the column and an "order" direction.
     */
    private JSONArray sorts;

    @Override
    protected void init(Definition paramObj) {
        super.createChildPlanList(paramObj);
        this.sorts = ((JSONArray) paramObj.getSchema());
    }

    @Override
    public void buildQuerySchema(JSONObject querySchema, JSONObject fieldMapping) {
        String datasetId = StepHolder.getStep().getDataset().getDatasetId();
        String alias = StepHolder.getStep().getDataset().getAlias();
        JSONArray newSort = new JSONArray();
        Optional<Step> step = Optional.ofNullable(StepHolder.getStep());
        // computeList is an empty object when the step or its computeList is absent, which makes
        // isDateFormatField return false.
        JSONObject computeList = step.map(Step::getOriginalSchema).map(schema -> schema.getJSONObject("computeList")).orElse(new JSONObject());

        // 标记是否需要后处理日期格式化
        boolean needDateFormatPostProcess = false;

        // 1. 组装排序的信息
        for (int i = 0; i < sorts.size(); i++) {
            // Input order is kept, so sort priority follows the definition. Entries from other
            // sources are dropped.
            JSONObject jsonObject = sorts.getJSONObject(i);
            JSONObject dataObject = jsonObject.getJSONObject("dataObject");
            String source = dataObject.getString("source");
            if (source.equals(datasetId) || source.equals(alias)) {
                String field = dataObject.getString("content"); // 排序栏位的名称
                String contentType = dataObject.getString("contentType"); // 排序栏位的类型，calculate表示预定义函数，field表示字段

                // Plain fields are replaced by their mapped name, or null if they are unmapped.
                // Calculated fields keep their content name and are checked for DateFormat.
                if(!"calculate".equals(contentType)) {
                    field = fieldMapping.getString(field);
                } else {
                    // 检查是否为DateFormat函数，如果是则标记需要后处理
                    if (isDateFormatField(dataObject, computeList)) {
                        needDateFormatPostProcess = true;
                    }
                }

                String order = jsonObject.getString("order");
                JSONObject sortSchemaObj = new JSONObject();
                sortSchemaObj.put("field",field);
                sortSchemaObj.put("type",order);
                newSort.add(sortSchemaObj);
            }
        }
        // order_columns is always set, and replaces any earlier value, even when no entry matched
        // and the array is empty.
        querySchema.put("order_columns",newSort);

        // 只有当sort中包含需要后处理的DateFormat字段时，才添加后处理器
        if (needDateFormatPostProcess) {
            // The processor receives the full sorts array, not only the matched entries.
            StepHolder.getStep().getPlanPostProcessors().add(new SortAfterProcessor(sorts));
        }
    }

    @Override
    public void buildTransSchema(JSONObject querySchema) {
        // Every sort entry is included regardless of source, by its raw content name.
        JSONArray finalStatistics = new JSONArray();
        sorts.forEach(item -> {
            JSONObject jsonObject = (JSONObject) item;
            JSONObject dataObject = jsonObject.getJSONObject("dataObject");
            String field = dataObject.getString("content");
            String order = jsonObject.getString("order");

            JSONObject sortSchemaObj = new JSONObject();
            List<String> statisticalFields = new ArrayList<>();
            statisticalFields.add(field);
            sortSchemaObj.put("statisticalFields",statisticalFields);
            sortSchemaObj.put("mode","normal");
            sortSchemaObj.put("type",order);
            sortSchemaObj.put("statisticalMethod","sort");
            finalStatistics.add(sortSchemaObj);
        });

        // An empty fields list with sort statistics makes this group step order rows without
        // grouping them.
        JSONObject group = new JSONObject();
        group.put("name",getName());
        group.put("technique","group");
        JSONObject condition = new JSONObject();
        condition.put("fields",new JSONArray());
        condition.put("statistics",finalStatistics);
        group.put("condition",condition);
        querySchema.getJSONArray("step").add(group);
    }

    public JSONArray getSorts() {
        return sorts;
    }

    /**
     * 判断排序字段是否为需要后处理的DateFormat函数
     * @param dataObject 数据对象
     * @param computeList 计算列表
     * @return 如果是需要后处理的DateFormat字段返回true，否则返回false
     */
    private boolean isDateFormatField(JSONObject dataObject, JSONObject computeList) {
        // True when any compute rule for this calculated field has a calFunction equal to
        // "DateFormat", ignoring case. Example: computeList {"c1":[{"calFunction":"dateformat"}]}
        // with content "c1" gives true.
        String contentType = dataObject.getString("contentType");

        // 只处理calculate类型的字段
        if (!"calculate".equals(contentType)) {
            return false;
        }

        String content = dataObject.getString("content");

        // 从computeList中获取calFunction
        JSONArray computeRules = computeList.getJSONArray(content);
        // A field with no compute rules cannot need date post-processing.
        if (computeRules == null || computeRules.isEmpty()) {
            return false;
        }

        // 遍历所有计算规则，检查是否包含需要后处理的DateFormat函数
        for (int i = 0; i < computeRules.size(); i++) {
            JSONObject rule = computeRules.getJSONObject(i);
            if (rule != null) {
                String calFunction = rule.getString("calFunction");
                if ("DateFormat".equalsIgnoreCase(calFunction)) {
                    return true;
                }
            }
        }

        return false;
    }

}
