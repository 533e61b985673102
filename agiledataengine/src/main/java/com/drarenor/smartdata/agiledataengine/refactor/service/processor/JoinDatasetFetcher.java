/*
 * Fetches the rows for one dataset in a join by running a separate query built from the current
 * step's plan. Both public methods follow the same path: collect this dataset's own fields from
 * the join's "on" conditions, deep-clone the step plan, prune the clone down to nodes and items
 * whose source is this dataset's alias, and append the join fields to its first select. They then
 * build a temporary Step, install it in StepHolder while the scraper runs, restore the previous
 * step in a finally block, and read the result from the context under the alias. The metric
 * variant also derives an originalSchema map from the pruned plan.
 */
package com.drarenor.smartdata.agiledataengine.refactor.service.processor;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.smartdata.agiledataengine.refactor.context.ExecuteContext;
import com.drarenor.smartdata.agiledataengine.refactor.pojo.Dataset;
import com.drarenor.smartdata.agiledataengine.refactor.pojo.Step;
import com.drarenor.smartdata.agiledataengine.refactor.pojo.plan.ComputePlan;
import com.drarenor.smartdata.agiledataengine.refactor.pojo.plan.DistinctPlan;
import com.drarenor.smartdata.agiledataengine.refactor.pojo.plan.FilterPlan;
import com.drarenor.smartdata.agiledataengine.refactor.pojo.plan.GroupPlan;
import com.drarenor.smartdata.agiledataengine.refactor.pojo.plan.HavingPlan;
import com.drarenor.smartdata.agiledataengine.refactor.pojo.plan.JoinPlan;
import com.drarenor.smartdata.agiledataengine.refactor.pojo.plan.LimitPlan;
import com.drarenor.smartdata.agiledataengine.refactor.pojo.plan.PlanBase;
import com.drarenor.smartdata.agiledataengine.refactor.pojo.plan.SelectPlan;
import com.drarenor.smartdata.agiledataengine.refactor.pojo.plan.SortPlan;
import com.drarenor.smartdata.agiledataengine.refactor.pojo.plan.StepPlan;
import com.drarenor.smartdata.agiledataengine.refactor.pojo.plan.UnionPlan;
import com.drarenor.smartdata.agiledataengine.refactor.service.data.DataCenterScraper;
import com.drarenor.smartdata.agiledataengine.refactor.service.data.MetricDatasetScraper;
import com.drarenor.smartdata.agiledataengine.refactor.service.holder.StepHolder;
import com.drarenor.smartdata.agiledataengine.util.ContextUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * 关联数据集抓取器
 * 职责：提取 joinConfig 字段、过滤 stepPlan、子查询抓数据
 */
@Component
public class JoinDatasetFetcher {

    /**
     * 抓取关联数据集的数据
     * @param context 执行上下文
     * @param step 当前步骤（包含 stepPlan）
     * @param joinConfig 关联配置
     * @param datasetObject 数据集对象
     * @return 数据集数据
     */
    public Object fetchDatasetData(ExecuteContext context, Step step, JSONObject joinConfig, JSONObject datasetObject) {
        // The alias is the key for every filtering decision below, and it is also the key under
        // which the result is read back from the context.
        String datasetAlias = datasetObject.getString("alias");

        // 1. 从 joinConfig 提取关联字段（仅 contentType=field）
        Set<JSONObject> joinFields = extractJoinFields(joinConfig, datasetAlias);

        // 2. 深度克隆整段 stepPlan（避免污染原始数据）
        PlanBase originalStepPlan = step.getStepPlan();
        // The pruning steps below edit plan nodes and their JSON arrays in place, so they work on
        // this copy and leave the caller's step plan untouched.
        PlanBase clonedStepPlan = deepCloneStepPlan(originalStepPlan);

        // 3. 根据 datasetObject 的 alias 过滤 stepPlan
        filterStepPlanByAlias(clonedStepPlan, datasetAlias);

        // 4. 将关联字段加入 select
        addJoinFieldsToSelect(clonedStepPlan, joinFields, datasetAlias);

        // 5. 保存上一次 step
        Step lastStep = StepHolder.getStep();

        // 6. 构建临时 step 进行查询
        Step tempStep = createTempStepForQuery(context, datasetObject, clonedStepPlan);

        // 7. 执行 DataCenterScraper 抓数据
        StepHolder.setStep(tempStep);
        // The temporary step stays installed in StepHolder only while the scraper runs. The
        // finally block puts the previous step back even if the fetch throws.
        try {
            // The scraper bean is looked up from the application context on each call rather than
            // injected.
            ContextUtils.getBean(DataCenterScraper.class).fetchData(context, tempStep);
        } finally {
            // 8. 恢复上一次 step
            StepHolder.setStep(lastStep);
        }

        // 9. 从 context 获取抓取的数据
        return context.getData(tempStep.getAlias());
    }

    /**
     * 从 joinConfig 提取需要加入 select 的字段
     * 仅提取 left 或 right 为本数据集、且 contentType=field 的字段
     */
    private Set<JSONObject> extractJoinFields(JSONObject joinConfig, String datasetAlias) {
        // The set is a HashSet of JSON maps, so two condition sides with equal content collapse
        // into one entry. A key used in several conditions is therefore added to the select only
        // once.
        Set<JSONObject> fields = new HashSet<>();
        // Each element of "on" holds a left and a right operand. Only operands that are plain
        // fields of this dataset are needed to make the join key available in the sub-query.
        JSONArray onArray = joinConfig.getJSONArray("on");
        
        // Without join conditions no extra fields are added, and the caller's select is left as
        // pruning leaves it.
        if (onArray == null || onArray.isEmpty()) {
            return fields;
        }

        for (int i = 0; i < onArray.size(); i++) {
            JSONObject onCondition = onArray.getJSONObject(i);
            if (onCondition == null) {
                continue;
            }

            // 检查 left 端
            JSONObject left = onCondition.getJSONObject("left");
            // Example: the condition {left:{source:"a",contentType:"field",content:"id"},
            // right:{source:"b",contentType:"field",content:"aid"}} with alias "a" adds only the
            // left operand. The same condition with alias "b" adds only the right operand.
            if (left != null && datasetAlias.equals(left.getString("source"))
                    && "field".equals(left.getString("contentType"))) {
                fields.add(left);
            }

            // 检查 right 端
            JSONObject right = onCondition.getJSONObject("right");
            if (right != null && datasetAlias.equals(right.getString("source"))
                    && "field".equals(right.getString("contentType"))) {
                fields.add(right);
            }
        }

        return fields;
    }

    /**
     * 根据 datasetAlias 过滤整段 stepPlan
     * 只保留与本 alias 相关的 plan 节点
     */
    private void filterStepPlanByAlias(PlanBase plan, String datasetAlias) {
        // Children are pruned before the current node is handled. This order matters: when a
        // select or group later checks its calculate items, it only finds ComputePlan children
        // that survived pruning.
        if (plan == null) {
            return;
        }

        // 递归处理子节点
        if (plan.getPlanList() != null && !plan.getPlanList().isEmpty()) {
            // Removals are gathered and applied after the loop, because removing from the list
            // during the for-each would throw ConcurrentModificationException.
            List<PlanBase> childrenToRemove = new ArrayList<>();
            for (PlanBase childPlan : plan.getPlanList()) {
                // 如果子节点是 JoinPlan，直接移除（不需要递归处理）
                if ("JOIN".equals(childPlan.getType())) {
                    childrenToRemove.add(childPlan);
                    continue;
                }
                
                // 递归过滤子节点
                filterStepPlanByAlias(childPlan, datasetAlias);
                // 如果子节点为空，标记移除；计算节点仅保留本数据集的计算字段
                if (childPlan instanceof ComputePlan
                        ? ((ComputePlan) childPlan).getComputes() == null || !shouldKeepCalculateField(plan, ((JSONObject) ((ComputePlan) childPlan).getComputes()).getString("newField"), datasetAlias)
                        : shouldRemoveEmptyPlan(childPlan)) {
                    // A ComputePlan child is kept only if its parent lists a compute with the same
                    // newField whose params or window parameters reference this alias. Because the
                    // child itself is in that list, this is in effect a check of the child's own
                    // parameters. Any other child is kept unless shouldRemoveEmptyPlan finds it
                    // emptied by pruning.
                    childrenToRemove.add(childPlan);
                }
            }
            plan.getPlanList().removeAll(childrenToRemove);
        }

        // 处理当前节点
        String type = plan.getType();
        if (type == null) {
            return;
        }

        // Type matching here is case-insensitive. Each cast assumes a node's class matches its
        // declared type string.
        switch (type.toUpperCase()) {
            case "SELECT":
                filterSelectPlan((SelectPlan) plan, datasetAlias);
                break;
            case "GROUP":
                filterGroupPlan((GroupPlan) plan, datasetAlias);
                break;
            case "FILTER":
                filterFilterPlan((FilterPlan) plan, datasetAlias);
                break;
            case "HAVING":
                filterHavingPlan((HavingPlan) plan, datasetAlias);
                break;
            case "SORT":
                filterSortPlan((SortPlan) plan, datasetAlias);
                break;
            case "CALCULATE":
                // 计算节点本身不做过滤
                break;
            // STEP, JOIN, LIMIT, DISTINCT, UNION 暂不处理
        }
    }

    /**
     * 判断是否应该移除空的 plan
     */
    private boolean shouldRemoveEmptyPlan(PlanBase plan) {
        // The method is called after a child's own items have been pruned. It reports whether that
        // pruning left the node with nothing to contribute.
        if (plan == null) {
            return true;
        }

        String type = plan.getType();
        if (type == null) {
            return false;
        }

        switch (type.toUpperCase()) {
            case "SELECT":
                SelectPlan selectPlan = (SelectPlan) plan;
                return selectPlan.getSelects() == null || selectPlan.getSelects().isEmpty();
            case "GROUP":
                GroupPlan groupPlan = (GroupPlan) plan;
                return groupPlan.getGroups() == null || groupPlan.getGroups().isEmpty();
            case "FILTER":
                FilterPlan filterPlan = (FilterPlan) plan;
                // A filter whose root still exists but has no children left after pruning counts
                // as empty, so the whole filter node is removed.
                return filterPlan.getFilter() == null || !hasValidChildren(filterPlan.getFilter());
            case "HAVING":
                HavingPlan havingPlan = (HavingPlan) plan;
                return havingPlan.getHaving() == null || !hasValidChildren(havingPlan.getHaving());
            case "SORT":
                SortPlan sortPlan = (SortPlan) plan;
                return sortPlan.getSorts() == null || sortPlan.getSorts().isEmpty();
            case "CALCULATE":
                // ComputePlan 类型的计算节点一律移除
                return plan instanceof ComputePlan;
            default:
                return false;
        }
    }

    /**
     * 过滤 SelectPlan
     */
    private void filterSelectPlan(SelectPlan selectPlan, String datasetAlias) {
        JSONArray selects = selectPlan.getSelects();
        if (selects == null || selects.isEmpty()) {
            return;
        }

        // Only items whose dataObject is a field of this alias, or a calculate item backed by a
        // matching compute, are kept. Items with any other contentType, or with no dataObject, are
        // dropped.
        JSONArray filteredArray = new JSONArray();
        for (int i = 0; i < selects.size(); i++) {
            JSONObject selectItem = selects.getJSONObject(i);
            if (selectItem == null) {
                continue;
            }
            JSONObject dataObject = selectItem.getJSONObject("dataObject");
            if (dataObject == null) {
                continue;
            }

            String source = dataObject.getString("source");
            String contentType = dataObject.getString("contentType");

            if ("field".equals(contentType)) {
                // contentType=field，保留 source == datasetAlias 的
                if (datasetAlias.equals(source)) {
                    filteredArray.add(selectItem);
                }
            } else if ("calculate".equals(contentType)) {
                // contentType=calculate，检查当前节点 planList 中对应的 ComputePlan 是否有属于本数据集的字段
                if (shouldKeepCalculateField(selectPlan, dataObject.getString("content"), datasetAlias)) {
                    filteredArray.add(selectItem);
                }
            }
        }

        // The existing array is cleared and refilled rather than replaced, so the SelectPlan and
        // every other holder of this array see the pruned contents.
        selects.clear();
        selects.addAll(filteredArray);
    }

    /**
     * 过滤 GroupPlan
     */
    private void filterGroupPlan(GroupPlan groupPlan, String datasetAlias) {
        JSONArray groups = groupPlan.getGroups();
        if (groups == null || groups.isEmpty()) {
            return;
        }

        JSONArray filteredArray = new JSONArray();
        for (int i = 0; i < groups.size(); i++) {
            JSONObject groupItem = groups.getJSONObject(i);
            if (groupItem == null) {
                continue;
            }

            // Group items carry source and contentType directly on the item, whereas select and
            // sort items nest them under dataObject.
            String source = groupItem.getString("source");
            String contentType = groupItem.getString("contentType");

            if ("field".equals(contentType)) {
                // contentType=field，保留 source == datasetAlias 的
                if (datasetAlias.equals(source)) {
                    filteredArray.add(groupItem);
                }
            } else if ("calculate".equals(contentType)) {
                // contentType=calculate，检查当前节点 planList 中对应的 ComputePlan 是否有属于本数据集的字段
                if (shouldKeepCalculateField(groupPlan, groupItem.getString("content"), datasetAlias)) {
                    filteredArray.add(groupItem);
                }
            }
        }

        // Unlike selects and sorts, the groups array is replaced with a new one rather than
        // refilled in place.
        groupPlan.setGroups(filteredArray);
    }

    /**
     * 过滤 FilterPlan（包括整棵 filter 树）
     */
    private void filterFilterPlan(FilterPlan filterPlan, String datasetAlias) {
        JSONObject filter = filterPlan.getFilter();
        if (filter == null) {
            return;
        }

        // The tree is pruned in place. The parent's removal check then drops the node if the root
        // has no children left.
        filterConditionTree(filter, datasetAlias);
    }

    /**
     * 过滤 HavingPlan（包括整棵 having 树）
     */
    private void filterHavingPlan(HavingPlan havingPlan, String datasetAlias) {
        JSONObject having = havingPlan.getHaving();
        if (having == null) {
            return;
        }

        // The same pruning as for filters is applied, because having conditions share the
        // children/left tree shape.
        filterConditionTree(having, datasetAlias);
    }

    /**
     * 递归过滤条件树
     */
    private void filterConditionTree(JSONObject conditionNode, String datasetAlias) {
        // Groups are recognised by the presence of a "children" key and leaves by its absence. A
        // leaf is kept only when its left operand's source is this alias; the right side is never
        // examined.
        if (conditionNode == null) {
            return;
        }

        JSONArray children = conditionNode.getJSONArray("children");
        if (children == null || children.isEmpty()) {
            return;
        }

        JSONArray filteredChildren = new JSONArray();
        for (int i = 0; i < children.size(); i++) {
            JSONObject child = children.getJSONObject(i);
            if (child == null) {
                continue;
            }

            // 检查是否为条件组（有 children 字段）
            if (child.containsKey("children")) {
                // 如果有 children，则是子条件组，递归处理
                filterConditionTree(child, datasetAlias);
                // Example for alias "a": the group [a.x>1, b.y<2, OR[b.z=3]] becomes [a.x>1]. The
                // OR group is emptied by the recursive call and is then left out.
                if (hasValidChildren(child)) {
                    filteredChildren.add(child);
                }
            } else {
                // 如果无 children，则是实际条件，检查 left.source
                JSONObject left = child.getJSONObject("left");
                if (left != null && datasetAlias.equals(left.getString("source"))) {
                    filteredChildren.add(child);
                }
            }
        }

        // Writing the filtered array back under "children" keeps the same node object, so the
        // FilterPlan or HavingPlan holding it sees the change without being reassigned.
        conditionNode.put("children", filteredChildren);
    }

    /**
     * 过滤 SortPlan
     */
    private void filterSortPlan(SortPlan sortPlan, String datasetAlias) {
        JSONArray sorts = sortPlan.getSorts();
        if (sorts == null || sorts.isEmpty()) {
            return;
        }

        JSONArray filteredArray = new JSONArray();
        for (int i = 0; i < sorts.size(); i++) {
            JSONObject sortItem = sorts.getJSONObject(i);
            if (sortItem == null) {
                continue;
            }

            JSONObject dataObject = sortItem.getJSONObject("dataObject");
            if (dataObject == null) {
                continue;
            }

            String source = dataObject.getString("source");
            // Sort items are kept only by source. A sort on a calculate result is kept only if its
            // dataObject also carries this alias as its source.
            if (datasetAlias.equals(source)) {
                filteredArray.add(sortItem);
            }
        }

        sorts.clear();
        sorts.addAll(filteredArray);
    }

    /**
     * 检查 CALCULATE 类型的字段是否应该保留
     * 仅在当前 Select 或 GroupBy 的 planList 中找 calculate 类型的 ComputePlan
     *
     * @param parentPlan 父节点（SelectPlan 或 GroupPlan）
     * @param fieldName 计算字段的名称（数据对象的 content）
     * @param datasetAlias 目标数据集别名
     * @return 是否应该保留该字段
     */
    private boolean shouldKeepCalculateField(PlanBase parentPlan, String fieldName, String datasetAlias) {
        // Only the direct children of parentPlan are searched, so a compute nested deeper, or one
        // defined under a different node, does not count.
        if (fieldName == null || parentPlan.getPlanList() == null) {
            return false;
        }

        // 仅获取当前一层的 planList，不递归向上
        for (PlanBase childPlan : parentPlan.getPlanList()) {
            // Both the type string and the class must match before getComputes is cast to a
            // JSONObject.
            if ("CALCULATE".equals(childPlan.getType())
                    && childPlan instanceof ComputePlan) {
                ComputePlan computePlan = (ComputePlan) childPlan;
                JSONObject computeObj = (JSONObject) computePlan.getComputes();
                if (computeObj == null) {
                    continue;
                }

                // 检查是否是同一个计算字段
                String newField = computeObj.getString("newField");
                // Several computes may sit under one parent. Only the one whose newField equals
                // the requested name is inspected.
                if (!fieldName.equals(newField)) {
                    continue;
                }

                // 检查 params 中是否有本数据集的字段
                JSONArray params = computeObj.getJSONArray("params");
                // A compute is kept as soon as any one of its inputs belongs to this dataset.
                // Example: params [{source:"b"},{source:"a"}] with alias "a" returns true at the
                // second element.
                if (params != null) {
                    for (int i = 0; i < params.size(); i++) {
                        JSONObject param = params.getJSONObject(i);
                        if (param != null) {
                            String source = param.getString("source");
                            if (datasetAlias.equals(source)) {
                                return true;
                            }
                        }
                    }
                }

                // 检查 overParams 中是否有本数据集的字段
                JSONObject overParams = computeObj.getJSONObject("overParams");
                // For window-style computes, partition entries carry source directly, while
                // orderBy entries nest it under dataObject. The two are therefore checked in
                // different ways.
                if (overParams != null) {
                    // 检查 partition
                    if (arrayContainsTargetSource(overParams.getJSONArray("partition"), datasetAlias)) {
                        return true;
                    }

                    // 检查 orderBy
                    JSONArray orderByArray = overParams.getJSONArray("orderBy");
                    if (orderByArray != null) {
                        for (int i = 0; i < orderByArray.size(); i++) {
                            JSONObject orderByItem = orderByArray.getJSONObject(i);
                            if (orderByItem != null &&
                                    datasetAlias.equals(orderByItem.getJSONObject("dataObject").getString("source"))) {
                                return true;
                            }
                        }
                    }
                }
            }
        }

        // Reaching here means either no compute with this name exists among the direct children,
        // or none of its params, partition or orderBy entries reference this alias.
        return false;
    }

    /**
     * 添加关联字段到 select
     */
    private void addJoinFieldsToSelect(PlanBase stepPlan, Set<JSONObject> joinFields, String datasetAlias) {
        if (joinFields == null || joinFields.isEmpty()) {
            return;
        }

        // 查找 SelectPlan
        SelectPlan selectPlan = findSelectPlan(stepPlan);
        if (selectPlan == null) {
            return;
        }

        JSONArray selects = selectPlan.getSelects();
        if (selects == null) {
            selects = new JSONArray();
        }

        // 向 select 列表追加关联字段
        for (JSONObject joinField : joinFields) {
            String content = joinField.getString("content");

            // 检查是否已存在（排除完全相同的）
            boolean exists = false;
            for (int i = 0; i < selects.size(); i++) {
                JSONObject selectItem = selects.getJSONObject(i);
                JSONObject dataObject = selectItem.getJSONObject("dataObject");
                // A join field counts as already present when the select has an item with the same
                // content and this alias as its source. contentType and dataType are not compared.
                if (dataObject != null && content.equals(dataObject.getString("content"))
                        && datasetAlias.equals(dataObject.getString("source"))) {
                    exists = true;
                    break;
                }
            }

            if (!exists) {
                JSONObject newSelectItem = new JSONObject();
                JSONObject newDataObject = new JSONObject();
                // The new select item is always written as a plain field of this alias. Only
                // dataType is copied from the join operand.
                newDataObject.put("dataType", joinField.getString("dataType"));
                newDataObject.put("source", datasetAlias);
                newDataObject.put("contentType", "field");
                newDataObject.put("content", content);
                newSelectItem.put("dataObject", newDataObject);
                selects.add(newSelectItem);
            }
        }
    }

    /**
     * 查找 SelectPlan
     */
    private SelectPlan findSelectPlan(PlanBase plan) {
        if (plan == null) {
            return null;
        }

        // The match requires both the exact uppercase type string and the SelectPlan class.
        if ("SELECT".equals(plan.getType()) && plan instanceof SelectPlan) {
            return (SelectPlan) plan;
        }

        if (plan.getPlanList() != null) {
            for (PlanBase childPlan : plan.getPlanList()) {
                // The search is depth-first in list order, and the first match wins.
                SelectPlan found = findSelectPlan(childPlan);
                if (found != null) {
                    return found;
                }
            }
        }

        return null;
    }

    /**
     * 判断条件节点是否有有效的子节点
     */
    private boolean hasValidChildren(JSONObject conditionNode) {
        if (conditionNode == null) {
            return false;
        }

        JSONArray children = conditionNode.getJSONArray("children");
        // A missing key and an empty array are both treated as having no valid children.
        return children != null && !children.isEmpty();
    }

    /**
     * 检查 JSONArray 是否包含属于目标数据集的对象
     *
     * @param array JSONArray
     * @param datasetAlias 目标数据集别名
     * @return 是否包含属于目标数据集的对象
     */
    private boolean arrayContainsTargetSource(JSONArray array, String datasetAlias) {
        if (array == null || array.isEmpty()) {
            return false;
        }

        for (int i = 0; i < array.size(); i++) {
            JSONObject item = array.getJSONObject(i);
            // Entries that are null or whose source differs are skipped. One matching entry is
            // enough.
            if (item != null && datasetAlias.equals(item.getString("source"))) {
                return true;
            }
        }

        return false;
    }

    /**
     * 为抓取构建临时 Step
     */
    private Step createTempStepForQuery(ExecuteContext context, JSONObject datasetObject, PlanBase filteredStepPlan) {
        // The temporary step carries only an alias, a dataset and the pruned plan. Nothing else
        // from the original step is copied.
        Step tempStep = new Step();
        
        String alias = datasetObject.getString("alias");
        tempStep.setAlias(alias);
        
        // 构建 Dataset
        Dataset dataset = new Dataset();
        // The "metric" value of the dataset object is used as the dataset id, both for the new
        // Dataset and as the key into the context's dataset mapping.
        String dataSetId = datasetObject.getString("metric");
        dataset.setDatasetId(dataSetId);
        com.drarenor.smartdata.agiledataengine.pojo.Dataset dataset1 =
                context.getDATASET_MAPPING().get(dataSetId);
        // Model id, model code and query mode come from the context mapping. An id missing from
        // that mapping yields null here, and this line then throws a NullPointerException.
        dataset.setModelId(dataset1.getModelId());
        dataset.setModelCode(dataset1.getModelCode());
        dataset.setQueryMode(dataset1.getQueryMode());
        dataset.setAlias(alias);
        tempStep.setDataset(dataset);

        tempStep.setStepPlan(filteredStepPlan);
        
        return tempStep;
    }
    /**
     * 深度克隆 stepPlan（避免污染原始数据）
     */
    private PlanBase deepCloneStepPlan(PlanBase original) {
        // Cloning a null plan returns null, and the later pruning steps accept null and do
        // nothing.
        if (original == null) {
            return null;
        }

        // 序列化并反序列化以实现深度克隆
        String jsonStr = JSONObject.toJSONString(original);
        String type = original.getType();
        if (type == null) {
            // Without a type, or with an unlisted type, the concrete class is unknown, so the node
            // is returned as is rather than copied.
            return original;
        }

        PlanBase cloned;
        switch (type.toUpperCase()) {
            case "STEP":
                cloned = JSONObject.parseObject(jsonStr, StepPlan.class);
                break;
            case "SELECT":
                cloned = JSONObject.parseObject(jsonStr, SelectPlan.class);
                break;
            case "GROUP":
                cloned = JSONObject.parseObject(jsonStr, GroupPlan.class);
                break;
            case "FILTER":
                cloned = JSONObject.parseObject(jsonStr, FilterPlan.class);
                break;
            case "HAVING":
                cloned = JSONObject.parseObject(jsonStr, HavingPlan.class);
                break;
            case "SORT":
                cloned = JSONObject.parseObject(jsonStr, SortPlan.class);
                break;
            case "JOIN":
                cloned = JSONObject.parseObject(jsonStr, JoinPlan.class);
                break;
            case "LIMIT":
                cloned = JSONObject.parseObject(jsonStr, LimitPlan.class);
                break;
            case "DISTINCT":
                cloned = JSONObject.parseObject(jsonStr, DistinctPlan.class);
                break;
            case "UNION":
                cloned = JSONObject.parseObject(jsonStr, UnionPlan.class);
                break;
            case "CALCULATE":
                cloned = JSONObject.parseObject(jsonStr, ComputePlan.class);
                break;
            default:
                return original;
        }

        // 递归克隆子节点
        if (original.getPlanList() != null && !original.getPlanList().isEmpty()) {
            List<PlanBase> clonedChildren = new ArrayList<>();
            for (PlanBase childPlan : original.getPlanList()) {
                PlanBase clonedChild = deepCloneStepPlan(childPlan);
                // A null child is left out of the cloned list rather than copied as null.
                if (clonedChild != null) {
                    clonedChildren.add(clonedChild);
                }
            }
            cloned.setPlanList(clonedChildren);
        }

        return cloned;
    }

    /**
     * 抓取指标数据集的数据（与 fetchDatasetData 不同）
     * 不从 context 中取 dataset 信息，通过 MetricDatasetScraper 获取数据，
     * 同时为临时 Step 构建 originalSchema
     *
     * @param context 执行上下文
     * @param step 当前步骤（包含 stepPlan）
     * @param joinConfig 关联配置
     * @param datasetObject 数据集对象
     * @return 数据集数据
     */
    public Object fetchMetricDatasetData(ExecuteContext context, Step step, JSONObject joinConfig, JSONObject datasetObject) {
        // This repeats fetchDatasetData up to the pruned plan. It differs in how the temporary
        // step is built and in which scraper runs.
        String datasetAlias = datasetObject.getString("alias");

        // 1. 从 joinConfig 提取关联字段（仅 contentType=field）
        Set<JSONObject> joinFields = extractJoinFields(joinConfig, datasetAlias);

        // 2. 深度克隆整段 stepPlan（避免污染原始数据）
        PlanBase originalStepPlan = step.getStepPlan();
        PlanBase clonedStepPlan = deepCloneStepPlan(originalStepPlan);

        // 3. 根据 datasetObject 的 alias 过滤 stepPlan
        filterStepPlanByAlias(clonedStepPlan, datasetAlias);

        // 4. 将关联字段加入 select
        addJoinFieldsToSelect(clonedStepPlan, joinFields, datasetAlias);

        // 5. 保存上一次 step
        Step lastStep = StepHolder.getStep();

        // 6. 构建临时 step 进行查询（需要创建 originalSchema）
        Step tempStep = createTempStepForMetricDataset(context, datasetObject, clonedStepPlan);

        // 7. 执行 MetricDatasetScraper 抓数据
        StepHolder.setStep(tempStep);
        try {
            ContextUtils.getBean(MetricDatasetScraper.class).fetchData(context, tempStep);
        } finally {
            // 8. 恢复上一次 step
            StepHolder.setStep(lastStep);
        }

        // 9. 从 context 获取抓取的数据
        return context.getData(tempStep.getAlias());
    }

    /**
     * 为指标数据集查询构建临时 Step（需要根据 stepPlan 创建 originalSchema）
     *
     * @param context 执行上下文
     * @param datasetObject 数据集对象
     * @param filteredStepPlan 过滤后的 stepPlan（已包含关联字段）
     * @return 临时 Step
     */
    private Step createTempStepForMetricDataset(ExecuteContext context, JSONObject datasetObject, PlanBase filteredStepPlan) {
        // Unlike createTempStepForQuery, this does not read the context's dataset mapping, so the
        // Dataset carries only the id and the alias.
        Step tempStep = new Step();

        String alias = datasetObject.getString("alias");
        tempStep.setAlias(alias);

        // 构建 Dataset
        Dataset dataset = new Dataset();
        String dataSetId = datasetObject.getString("metric");
        dataset.setDatasetId(dataSetId);
        dataset.setAlias(alias);
        tempStep.setDataset(dataset);

        // 设置 stepPlan
        tempStep.setStepPlan(filteredStepPlan);

        // 根据 filteredStepPlan 创建 originalSchema
        JSONObject originalSchema = buildOriginalSchemaFromPlan(filteredStepPlan, datasetObject);
        tempStep.setOriginalSchema(originalSchema);

        return tempStep;
    }

    /**
     * 从 stepPlan 构建 originalSchema 对象
     * originalSchema 包含以下字段：
     * - select: 需要查询的字段
     * - groupBy: 分组字段
     * - filter: 过滤条件
     * - having: 分组过滤条件
     * - computeList: 提取的计算字段列表
     * - sort: 排序字段
     * - datasetObject: 数据集信息
     *
     * @param plan stepPlan
     * @param datasetObject 数据集对象
     * @return originalSchema JSONObject
     */
    private JSONObject buildOriginalSchemaFromPlan(PlanBase plan, JSONObject datasetObject) {
        // Select and computeList accumulate across the whole tree. Group, filter, having and sort
        // each come from a single node found by depth-first search, so the initial values of those
        // four are overwritten.
        JSONObject originalSchema = new JSONObject();
        JSONArray selectList = new JSONArray();
        JSONArray groupBy = new JSONArray();
        JSONObject filter = null;
        JSONObject having = null;
        JSONObject computeList = new JSONObject();
        JSONArray sort = new JSONArray();

        // 遍历 stepPlan，提取各种信息
        collectSchemaFromPlan(plan, selectList, computeList);
        groupBy = extractGroupByFromPlan(plan);
        filter = extractFilterFromPlan(plan);
        having = extractHavingFromPlan(plan);
        sort = extractSortFromPlan(plan);

        // 构建 originalSchema
        originalSchema.put("select", selectList);
        originalSchema.put("groupBy", groupBy);
        originalSchema.put("filter", filter);
        originalSchema.put("having", having);
        originalSchema.put("computeList", computeList);
        originalSchema.put("sort", sort);
        // The raw dataset object is embedded unchanged so consumers of the schema can read its
        // alias and metric id.
        originalSchema.put("datasetObject", datasetObject);

        return originalSchema;
    }

    /**
     * 递归收集 select 和 computeList
     */
    private void collectSchemaFromPlan(PlanBase plan, JSONArray selectList, JSONObject computeList) {
        if (plan == null) {
            return;
        }

        String type = plan.getType();
        if (type != null) {
            // Type comparison here ignores case, unlike the extract methods below, which compare
            // with exact uppercase strings.
            if ("SELECT".equalsIgnoreCase(type)) {
                SelectPlan selectPlan = (SelectPlan) plan;
                JSONArray selects = selectPlan.getSelects();
                if (selects != null && !selects.isEmpty()) {
                    // Items are appended from every SelectPlan in the tree, in depth-first order.
                    // Duplicates across several selects are kept.
                    selectList.addAll(selects);
                }
            } else if ("CALCULATE".equalsIgnoreCase(type)) {
                ComputePlan computePlan = (ComputePlan) plan;
                JSONObject computeObj = (JSONObject) computePlan.getComputes();
                if (computeObj != null) {
                    String newField = computeObj.getString("newField");
                    if (newField != null) {
                        // Computes are keyed by newField. If two computes share a name, the one
                        // visited later replaces the earlier one.
                        computeList.put(newField, computeObj);
                    }
                }
            }
        }

        // 递归处理子节点
        if (plan.getPlanList() != null && !plan.getPlanList().isEmpty()) {
            for (PlanBase childPlan : plan.getPlanList()) {
                collectSchemaFromPlan(childPlan, selectList, computeList);
            }
        }
    }

    /**
     * 从 stepPlan 提取 groupBy
     */
    private JSONArray extractGroupByFromPlan(PlanBase plan) {
        if (plan == null) {
            return new JSONArray();
        }

        // When the node itself is a group, its groups array is returned as is, even if it is null
        // or empty. Only results from child nodes are checked for emptiness.
        if ("GROUP".equals(plan.getType())) {
            GroupPlan groupPlan = (GroupPlan) plan;
            return groupPlan.getGroups();
        }

        if (plan.getPlanList() != null) {
            for (PlanBase childPlan : plan.getPlanList()) {
                JSONArray result = extractGroupByFromPlan(childPlan);
                // An empty or null result from one child does not stop the search; the next child
                // is tried. An empty array is returned if nothing is found.
                if (result != null && !result.isEmpty()) {
                    return result;
                }
            }
        }

        return new JSONArray();
    }

    /**
     * 从 stepPlan 提取 filter
     */
    private JSONObject extractFilterFromPlan(PlanBase plan) {
        if (plan == null) {
            return null;
        }

        if ("FILTER".equals(plan.getType())) {
            FilterPlan filterPlan = (FilterPlan) plan;
            // The first filter node in depth-first order supplies the whole filter tree. The same
            // JSONObject is shared with the plan, not copied.
            return filterPlan.getFilter();
        }

        if (plan.getPlanList() != null) {
            for (PlanBase childPlan : plan.getPlanList()) {
                JSONObject result = extractFilterFromPlan(childPlan);
                // Any non-null filter from a child ends the search, even one whose children list
                // was emptied by pruning.
                if (result != null) {
                    return result;
                }
            }
        }

        return null;
    }

    /**
     * 从 stepPlan 提取 having
     */
    private JSONObject extractHavingFromPlan(PlanBase plan) {
        if (plan == null) {
            return null;
        }

        if ("HAVING".equals(plan.getType())) {
            HavingPlan havingPlan = (HavingPlan) plan;
            // The having tree is taken from the first HAVING node found. Null means no having node
            // exists, or the first one found has no having tree.
            return havingPlan.getHaving();
        }

        if (plan.getPlanList() != null) {
            for (PlanBase childPlan : plan.getPlanList()) {
                JSONObject result = extractHavingFromPlan(childPlan);
                if (result != null) {
                    return result;
                }
            }
        }

        return null;
    }

    /**
     * 从 stepPlan 提取 sort
     */
    private JSONArray extractSortFromPlan(PlanBase plan) {
        if (plan == null) {
            return new JSONArray();
        }

        if ("SORT".equals(plan.getType())) {
            SortPlan sortPlan = (SortPlan) plan;
            // As with groups, a matching node's sorts array is returned directly, while results
            // from children are kept only if non-empty.
            return sortPlan.getSorts();
        }

        if (plan.getPlanList() != null) {
            for (PlanBase childPlan : plan.getPlanList()) {
                JSONArray result = extractSortFromPlan(childPlan);
                if (result != null && !result.isEmpty()) {
                    return result;
                }
            }
        }

        // An empty array rather than null is stored under "sort" when no sort node with items
        // exists.
        return new JSONArray();
    }
}
