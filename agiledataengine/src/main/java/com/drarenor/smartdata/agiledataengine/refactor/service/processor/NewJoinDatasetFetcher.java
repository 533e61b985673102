/*
 * Fetches the rows of one side of a join by turning the join step's plan into a single-dataset
 * query. The step plan is deep-cloned, then pruned in place so that only fields, calculations,
 * conditions and sorts whose source matches the dataset alias survive, and JOIN children are
 * dropped. Any join-key fields of that alias named in the join's "on" conditions are then appended
 * to the first SELECT plan. A temporary step carrying the pruned plan is run through the scraper
 * chosen by dataset type while StepHolder points at it, and the data is read back from the context
 * under the alias.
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
import com.drarenor.smartdata.agiledataengine.refactor.service.data.IDataScraper;
import com.drarenor.smartdata.agiledataengine.refactor.service.data.MetricDatasetScraper;
import com.drarenor.smartdata.agiledataengine.refactor.service.holder.StepHolder;
import com.drarenor.smartdata.agiledataengine.util.ContextUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.springframework.stereotype.Component;

@Component
public class NewJoinDatasetFetcher {

    /**
     * Picks the scraper used for a dataset kind; the scraper is looked up as a Spring bean on each
     * call, not cached in the enum.
     */
    private enum DatasetType {
        DATASET(DataCenterScraper.class),
        METRIC_DATASET(MetricDatasetScraper.class);

        private final Class<? extends IDataScraper> scraperClass;

        DatasetType(Class<? extends IDataScraper> scraperClass) {
            this.scraperClass = scraperClass;
        }

        public IDataScraper getScraper() {
            return ContextUtils.getBean(scraperClass);
        }
    }

    /**
     * Per-type pruning routines, keyed by the plan type exactly as returned by getType(), so the
     * lookup is case-sensitive; types without an entry are not pruned themselves, only their
     * children.
     */
    private static final Map<String, PlanFilterStrategy> FILTER_STRATEGIES = new HashMap<>();
    /**
     * Maps an upper-cased plan type to a parser that rebuilds the concrete plan class from JSON;
     * deepCloneStepPlan drops any plan whose type has no entry here.
     */
    private static final Map<String, Function<String, PlanBase>> PLAN_DESERIALIZERS;

    static {
        // The strategies are method references bound to a plain instance made here rather than the
        // Spring bean; the bound methods read no instance fields, so any instance behaves the
        // same.
        NewJoinDatasetFetcher instance = new NewJoinDatasetFetcher();
        FILTER_STRATEGIES.put("SELECT", instance::filterSelectPlan);
        FILTER_STRATEGIES.put("GROUP", instance::filterGroupPlan);
        FILTER_STRATEGIES.put("FILTER", instance::filterFilterPlan);
        FILTER_STRATEGIES.put("HAVING", instance::filterHavingPlan);
        FILTER_STRATEGIES.put("SORT", instance::filterSortPlan);

        PLAN_DESERIALIZERS = new HashMap<>();
        PLAN_DESERIALIZERS.put("STEP", json -> JSONObject.parseObject(json, StepPlan.class));
        PLAN_DESERIALIZERS.put("SELECT", json -> JSONObject.parseObject(json, SelectPlan.class));
        PLAN_DESERIALIZERS.put("GROUP", json -> JSONObject.parseObject(json, GroupPlan.class));
        PLAN_DESERIALIZERS.put("FILTER", json -> JSONObject.parseObject(json, FilterPlan.class));
        PLAN_DESERIALIZERS.put("HAVING", json -> JSONObject.parseObject(json, HavingPlan.class));
        PLAN_DESERIALIZERS.put("SORT", json -> JSONObject.parseObject(json, SortPlan.class));
        PLAN_DESERIALIZERS.put("JOIN", json -> JSONObject.parseObject(json, JoinPlan.class));
        PLAN_DESERIALIZERS.put("LIMIT", json -> JSONObject.parseObject(json, LimitPlan.class));
        PLAN_DESERIALIZERS.put("DISTINCT", json -> JSONObject.parseObject(json, DistinctPlan.class));
        PLAN_DESERIALIZERS.put("UNION", json -> JSONObject.parseObject(json, UnionPlan.class));
        PLAN_DESERIALIZERS.put("CALCULATE", json -> JSONObject.parseObject(json, ComputePlan.class));
    }

    /**
     * Entry point for a regular dataset on one side of a join; joinConfig supplies the "on"
     * conditions and datasetObject supplies "alias" and "metric".
     */
    public Object fetchDatasetData(ExecuteContext context, Step step, JSONObject joinConfig, JSONObject datasetObject) {
        return fetchData(context, step, joinConfig, datasetObject, DatasetType.DATASET);
    }

    /**
     * Same flow as fetchDatasetData, but the temporary step also receives an original schema
     * rebuilt from the pruned plan.
     */
    public Object fetchMetricDatasetData(ExecuteContext context, Step step, JSONObject joinConfig, JSONObject datasetObject) {
        return fetchData(context, step, joinConfig, datasetObject, DatasetType.METRIC_DATASET);
    }

    /**
     * Order matters: join fields are collected before the plan is pruned, because pruning keeps
     * only selects whose source is this alias and the join keys must be re-added afterwards even
     * if the query did not select them.
     */
    private Object fetchData(ExecuteContext context, Step step, JSONObject joinConfig, JSONObject datasetObject, DatasetType datasetType) {
        String datasetAlias = datasetObject.getString("alias");
        Set<JSONObject> joinFields = extractJoinFields(joinConfig, datasetAlias);
        PlanBase clonedStepPlan = prepareStepPlan(step.getStepPlan(), datasetAlias, joinFields);
        Step tempStep = createTempStep(context, datasetObject, clonedStepPlan, datasetType);
        return executeQuery(context, tempStep, datasetType);
    }

    /**
     * Works on a clone so the shared step plan stays intact for the other join side, which is
     * pruned for a different alias. Example: join of "a" and "b" on a.id = b.aid with selects
     * a.name and b.total; for alias "a" the clone keeps a.name and gains a.id.
     */
    private PlanBase prepareStepPlan(PlanBase originalPlan, String alias, Set<JSONObject> joinFields) {
        PlanBase clonedPlan = deepCloneStepPlan(originalPlan);
        filterStepPlanByAlias(clonedPlan, alias);
        addJoinFieldsToSelect(clonedPlan, joinFields, alias);
        return clonedPlan;
    }

    /**
     * Swaps the temporary step into StepHolder for the duration of the scrape and restores the
     * previous step in finally, even when the scraper throws. The result is read from the context
     * by the temporary step's alias rather than taken from a return value.
     */
    private Object executeQuery(ExecuteContext context, Step tempStep, DatasetType datasetType) {
        Step lastStep = StepHolder.getStep();
        try {
            StepHolder.setStep(tempStep);
            datasetType.getScraper().fetchData(context, tempStep);
            return context.getData(tempStep.getAlias());
        } finally {
            StepHolder.setStep(lastStep);
        }
    }

    /**
     * Collects every side of every "on" condition that is a plain field of this alias; returns an
     * empty set when "on" is missing or empty. Being a set, equal field objects from repeated
     * conditions collapse into one.
     */
    private Set<JSONObject> extractJoinFields(JSONObject joinConfig, String datasetAlias) {
        JSONArray onArray = joinConfig.getJSONArray("on");
        if (isEmpty(onArray)) return Collections.emptySet();

        return IntStream.range(0, onArray.size())
                .mapToObj(onArray::getJSONObject)
                .filter(Objects::nonNull)
                .flatMap(condition -> extractFieldsFromCondition(condition, datasetAlias).stream())
                .collect(Collectors.toSet());
    }

    private Set<JSONObject> extractFieldsFromCondition(JSONObject condition, String alias) {
        Set<JSONObject> fields = new HashSet<>();
        checkAndAddField(condition.getJSONObject("left"), alias, fields);
        checkAndAddField(condition.getJSONObject("right"), alias, fields);
        return fields;
    }

    /**
     * A side qualifies only when its source equals the alias and its contentType is exactly
     * "field"; calculated or constant sides are ignored.
     */
    private void checkAndAddField(JSONObject field, String alias, Set<JSONObject> fields) {
        if (field != null &&
                alias.equals(field.getString("source")) &&
                "field".equals(field.getString("contentType"))) {
            fields.add(field);
        }
    }

    /**
     * Prunes the tree for one alias. Children are handled first, so SELECT and GROUP pruning of
     * "calculate" items inspects the already-pruned list of CALCULATE children.
     */
    private void filterStepPlanByAlias(PlanBase plan, String datasetAlias) {
        if (plan == null) return;

        filterChildPlans(plan, datasetAlias);

        PlanFilterStrategy strategy = FILTER_STRATEGIES.get(plan.getType());
        if (strategy != null) {
            strategy.filter(plan, datasetAlias);
        }
    }

    /**
     * Removes child plans in place. JOIN children are removed outright without recursing into
     * them; every other child is recursively pruned and then kept or removed by processChildPlan.
     */
    private void filterChildPlans(PlanBase plan, String alias) {
        if (plan.getPlanList() == null || plan.getPlanList().isEmpty()) return;

        plan.getPlanList().removeIf(child ->
                "JOIN".equals(child.getType()) || !processChildPlan(child, alias)
        );
    }

    /**
     * Keep rule for a child after its own pruning: a ComputePlan stays only when its params, or
     * the partition or orderBy of its overParams, reference the alias; any other plan stays unless
     * shouldRemoveEmptyPlan says it has become empty.
     */
    private boolean processChildPlan(PlanBase child, String alias) {
        filterStepPlanByAlias(child, alias);
        if (child instanceof ComputePlan) {
            JSONObject computeObj = (JSONObject) ((ComputePlan) child).getComputes();
            return computeObj != null && (hasMatchingSource(computeObj.getJSONArray("params"), alias)
                    || hasMatchingOverParams(computeObj.getJSONObject("overParams"), alias));
        }
        return !shouldRemoveEmptyPlan(child);
    }

    /**
     * A null plan counts as removable; a plan with a null type does not. Otherwise a plan is empty
     * when its item list is null or empty, or for FILTER and HAVING when the root condition node
     * has no children left.
     */
    private boolean shouldRemoveEmptyPlan(PlanBase plan) {
        if (plan == null || plan.getType() == null) return plan == null;

        switch (plan.getType().toUpperCase()) {
            case "SELECT": return isEmpty(((SelectPlan) plan).getSelects());
            case "GROUP": return isEmpty(((GroupPlan) plan).getGroups());
            case "FILTER": return !hasValidChildren(((FilterPlan) plan).getFilter());
            case "HAVING": return !hasValidChildren(((HavingPlan) plan).getHaving());
            case "SORT": return isEmpty(((SortPlan) plan).getSorts());
            case "CALCULATE": return plan instanceof ComputePlan;
            default: return false;
        }
    }

    /**
     * Keeps "field" items whose source is the alias and "calculate" items backed by a surviving
     * compute; the selects array is rewritten in place so the SelectPlan keeps the same array
     * object.
     */
    private void filterSelectPlan(PlanBase plan, String alias) {
        SelectPlan selectPlan = (SelectPlan) plan;
        JSONArray selects = selectPlan.getSelects();
        if (isEmpty(selects)) return;

        JSONArray filtered = filterArrayByCondition(selects, item -> 
            shouldKeepSelectItem(item, alias, selectPlan)
        );
        selects.clear();
        selects.addAll(filtered);
    }

    /**
     * Items without a dataObject, or with any contentType other than "field" or "calculate", are
     * dropped.
     */
    private boolean shouldKeepSelectItem(JSONObject item, String alias, SelectPlan plan) {
        JSONObject dataObject = item.getJSONObject("dataObject");
        if (dataObject == null) return false;

        String contentType = dataObject.getString("contentType");
        if ("field".equals(contentType)) {
            return alias.equals(dataObject.getString("source"));
        } else if ("calculate".equals(contentType)) {
            return shouldKeepCalculateField(plan, dataObject.getString("content"), alias);
        }
        return false;
    }

    /**
     * Unlike select and sort pruning, the groups array is replaced with the filtered copy rather
     * than rewritten in place.
     */
    private void filterGroupPlan(PlanBase plan, String alias) {
        GroupPlan groupPlan = (GroupPlan) plan;
        JSONArray groups = groupPlan.getGroups();
        if (isEmpty(groups)) return;

        JSONArray filtered = filterArrayByCondition(groups, item -> 
            shouldKeepGroupItem(item, alias, groupPlan)
        );
        groupPlan.setGroups(filtered);
    }

    /**
     * GROUP items carry contentType, source and content directly on the item, with no dataObject
     * wrapper as SELECT items have.
     */
    private boolean shouldKeepGroupItem(JSONObject item, String alias, GroupPlan plan) {
        String contentType = item.getString("contentType");
        if ("field".equals(contentType)) {
            return alias.equals(item.getString("source"));
        } else if ("calculate".equals(contentType)) {
            return shouldKeepCalculateField(plan, item.getString("content"), alias);
        }
        return false;
    }

    private void filterFilterPlan(PlanBase plan, String alias) {
        FilterPlan filterPlan = (FilterPlan) plan;
        if (filterPlan.getFilter() != null) {
            filterConditionTree(filterPlan.getFilter(), alias);
        }
    }

    private void filterHavingPlan(PlanBase plan, String alias) {
        HavingPlan havingPlan = (HavingPlan) plan;
        if (havingPlan.getHaving() != null) {
            filterConditionTree(havingPlan.getHaving(), alias);
        }
    }

    /**
     * Rewrites a condition node's "children" with only the branches that mention the alias.
     * Example for alias "a": children [leaf a.x, leaf b.y, group[leaf b.z]] become [leaf a.x],
     * because the nested group is emptied and then dropped.
     */
    private void filterConditionTree(JSONObject conditionNode, String alias) {
        JSONArray children = conditionNode.getJSONArray("children");
        if (isEmpty(children)) return;

        JSONArray filtered = filterArrayByCondition(children, child -> 
            shouldKeepConditionChild(child, alias)
        );
        conditionNode.put("children", filtered);
    }

    /**
     * A child with a "children" key is a group: it is pruned recursively and kept only if
     * something remains. Otherwise it is a leaf, judged solely by the source of its "left"
     * operand; the right side is not inspected.
     */
    private boolean shouldKeepConditionChild(JSONObject child, String alias) {
        if (child.containsKey("children")) {
            filterConditionTree(child, alias);
            return hasValidChildren(child);
        } else {
            JSONObject left = child.getJSONObject("left");
            return left != null && alias.equals(left.getString("source"));
        }
    }

    /**
     * Sort items are kept only when their dataObject source is the alias; sorts on calculated
     * fields are not matched and are dropped.
     */
    private void filterSortPlan(PlanBase plan, String alias) {
        SortPlan sortPlan = (SortPlan) plan;
        JSONArray sorts = sortPlan.getSorts();
        if (isEmpty(sorts)) return;

        JSONArray filtered = filterArrayByCondition(sorts, item -> 
            shouldKeepSortItem(item, alias)
        );
        sorts.clear();
        sorts.addAll(filtered);
    }

    private boolean shouldKeepSortItem(JSONObject item, String alias) {
        JSONObject dataObject = item.getJSONObject("dataObject");
        return dataObject != null && alias.equals(dataObject.getString("source"));
    }

    /**
     * A calculated column is kept when a CALCULATE child of the same parent defines it as newField
     * and that compute references the alias. Example: select item content "ratio" survives for
     * alias "a" if a child compute has newField "ratio" and a param with source "a".
     */
    private boolean shouldKeepCalculateField(PlanBase parentPlan, String fieldName, String alias) {
        if (fieldName == null || parentPlan.getPlanList() == null) return false;

        return parentPlan.getPlanList().stream()
                .filter(child -> "CALCULATE".equals(child.getType()) && child instanceof ComputePlan)
                .map(child -> (ComputePlan) child)
                .anyMatch(compute -> isComputeFieldMatch(compute, fieldName, alias));
    }

    private boolean isComputeFieldMatch(ComputePlan compute, String fieldName, String alias) {
        JSONObject computeObj = (JSONObject) compute.getComputes();
        if (computeObj == null || !fieldName.equals(computeObj.getString("newField"))) return false;

        return hasMatchingSource(computeObj.getJSONArray("params"), alias) ||
               hasMatchingOverParams(computeObj.getJSONObject("overParams"), alias);
    }

    /**
     * True when any non-null element of the array has a "source" equal to the alias; null or empty
     * arrays give false.
     */
    private boolean hasMatchingSource(JSONArray params, String alias) {
        if (isEmpty(params)) return false;
        return IntStream.range(0, params.size())
                .mapToObj(params::getJSONObject)
                .filter(Objects::nonNull)
                .anyMatch(param -> alias.equals(param.getString("source")));
    }

    /**
     * Window settings count as a reference when either a partition entry names the alias directly
     * or an orderBy entry names it through its dataObject.
     */
    private boolean hasMatchingOverParams(JSONObject overParams, String alias) {
        if (overParams == null) return false;
        return hasMatchingSource(overParams.getJSONArray("partition"), alias) ||
               hasMatchingOrderBy(overParams.getJSONArray("orderBy"), alias);
    }

    private boolean hasMatchingOrderBy(JSONArray orderBy, String alias) {
        if (isEmpty(orderBy)) return false;
        return IntStream.range(0, orderBy.size())
                .mapToObj(orderBy::getJSONObject)
                .filter(Objects::nonNull)
                .anyMatch(item -> {
                    JSONObject dataObject = item.getJSONObject("dataObject");
                    return dataObject != null && alias.equals(dataObject.getString("source"));
                });
    }

    /**
     * Appends each join key of the alias to the first SELECT plan found depth-first, skipping keys
     * already selected with the same content and source. Nothing is added when the plan has no
     * SELECT node or its selects array is null; an empty array still receives the keys.
     */
    private void addJoinFieldsToSelect(PlanBase stepPlan, Set<JSONObject> joinFields, String alias) {
        if (isEmpty(joinFields)) return;
        
        SelectPlan selectPlan = findSelectPlan(stepPlan);
        if (selectPlan == null || selectPlan.getSelects() == null) return;

        JSONArray selects = selectPlan.getSelects();
        joinFields.stream()
                .filter(field -> !isFieldExistInSelects(field, selects, alias))
                .forEach(field -> selects.add(createSelectItem(field, alias)));
    }

    /**
     * A join field counts as present only when a select item has the same content and the same
     * source alias; dataType is not compared.
     */
    private boolean isFieldExistInSelects(JSONObject field, JSONArray selects, String alias) {
        String content = field.getString("content");
        return IntStream.range(0, selects.size())
                .mapToObj(selects::getJSONObject)
                .filter(Objects::nonNull)
                .anyMatch(item -> isMatchingSelectItem(item, content, alias));
    }

    private boolean isMatchingSelectItem(JSONObject item, String content, String alias) {
        JSONObject dataObject = item.getJSONObject("dataObject");
        return dataObject != null && content.equals(dataObject.getString("content")) &&
               alias.equals(dataObject.getString("source"));
    }

    /**
     * Builds a select item in the same shape that shouldKeepSelectItem reads, with dataType and
     * content copied from the join field and the source forced to the alias.
     */
    private JSONObject createSelectItem(JSONObject field, String alias) {
        JSONObject newDataObject = new JSONObject();
        newDataObject.put("dataType", field.getString("dataType"));
        newDataObject.put("source", alias);
        newDataObject.put("contentType", "field");
        newDataObject.put("content", field.getString("content"));

        JSONObject newSelectItem = new JSONObject();
        newSelectItem.put("dataObject", newDataObject);
        return newSelectItem;
    }

    /**
     * Pre-order search: the node itself first, then its children in list order, returning the
     * first SELECT found; the type must be exactly "SELECT" and the object a SelectPlan.
     */
    private SelectPlan findSelectPlan(PlanBase plan) {
        if (plan == null) return null;
        if ("SELECT".equals(plan.getType()) && plan instanceof SelectPlan) {
            return (SelectPlan) plan;
        }
        if (plan.getPlanList() != null) {
            return plan.getPlanList().stream()
                    .map(this::findSelectPlan)
                    .filter(Objects::nonNull)
                    .findFirst()
                    .orElse(null);
        }
        return null;
    }

    /**
     * True only when the node exists and its "children" array is non-empty.
     */
    private boolean hasValidChildren(JSONObject conditionNode) {
        return conditionNode != null && !isEmpty(conditionNode.getJSONArray("children"));
    }

    /**
     * The step alias comes from datasetObject, and executeQuery later reads the data back under
     * that same alias.
     */
    private Step createTempStep(ExecuteContext context, JSONObject datasetObject, PlanBase filteredPlan, DatasetType datasetType) {
        Step tempStep = new Step();
        String alias = datasetObject.getString("alias");
        tempStep.setAlias(alias);
        tempStep.setDataset(createDataset(context, datasetObject, alias));
        tempStep.setStepPlan(filteredPlan);

        if (datasetType == DatasetType.METRIC_DATASET) {
            tempStep.setOriginalSchema(buildOriginalSchemaFromPlan(filteredPlan, datasetObject));
        }
        return tempStep;
    }

    /**
     * The dataset id is taken from the "metric" key. Model id, code, query mode and the alias are
     * copied only when the context's dataset mapping has that id; otherwise only the id is set.
     */
    private Dataset createDataset(ExecuteContext context, JSONObject datasetObject, String alias) {
        Dataset dataset = new Dataset();
        String datasetId = datasetObject.getString("metric");
        dataset.setDatasetId(datasetId);
        com.drarenor.smartdata.agiledataengine.pojo.Dataset contextDataset = context.getDATASET_MAPPING().get(datasetId);
        if (contextDataset != null) {
            dataset.setModelId(contextDataset.getModelId());
            dataset.setModelCode(contextDataset.getModelCode());
            dataset.setQueryMode(contextDataset.getQueryMode());
            dataset.setAlias(alias);
        }
        return dataset;
    }

    /**
     * Flattens the pruned plan tree into a schema object for metric datasets, visiting each node
     * before its children.
     */
    private JSONObject buildOriginalSchemaFromPlan(PlanBase plan, JSONObject datasetObject) {
        SchemaBuilder builder = new SchemaBuilder();
        traversePlanTree(plan, builder);
        return builder.build(datasetObject);
    }

    /**
     * Accumulates schema parts during traversal. Selects from every SELECT node are concatenated
     * and computes are keyed by newField, so a later compute with the same newField replaces an
     * earlier one. For groupBy, filter, having and sort, the first non-empty or non-null value met
     * in pre-order wins.
     */
    private static class SchemaBuilder {
        private final JSONArray selectList = new JSONArray();
        private final JSONObject computeList = new JSONObject();
        private JSONArray groupBy = new JSONArray();
        private JSONObject filter = null;
        private JSONObject having = null;
        private JSONArray sort = new JSONArray();

        void processSelect(SelectPlan plan) {
            if (plan.getSelects() != null) selectList.addAll(plan.getSelects());
        }

        void processCompute(ComputePlan plan) {
            JSONObject computeObj = (JSONObject) plan.getComputes();
            if (computeObj != null) {
                String newField = computeObj.getString("newField");
                if (newField != null) computeList.put(newField, computeObj);
            }
        }

        /**
         * Replacement is allowed only while groupBy is still empty, so a GROUP with an empty array
         * can still be overtaken by a later non-empty one; processSort behaves the same way.
         */
        void processGroup(GroupPlan plan) {
            if (groupBy.isEmpty() && plan.getGroups() != null) {
                groupBy = plan.getGroups();
            }
        }

        void processFilter(FilterPlan plan) {
            if (filter == null) filter = plan.getFilter();
        }

        void processHaving(HavingPlan plan) {
            if (having == null) having = plan.getHaving();
        }

        void processSort(SortPlan plan) {
            if (sort.isEmpty() && plan.getSorts() != null) sort = plan.getSorts();
        }

        /**
         * Filter and having stay null in the schema when no such plan exists, while the
         * list-valued entries default to empty containers.
         */
        JSONObject build(JSONObject datasetObject) {
            JSONObject schema = new JSONObject();
            schema.put("select", selectList);
            schema.put("groupBy", groupBy);
            schema.put("filter", filter);
            schema.put("having", having);
            schema.put("computeList", computeList);
            schema.put("sort", sort);
            schema.put("datasetObject", datasetObject);
            return schema;
        }
    }

    /**
     * Depth-first pre-order walk; the order decides which GROUP, FILTER, HAVING and SORT plan the
     * builder keeps.
     */
    private void traversePlanTree(PlanBase plan, SchemaBuilder builder) {
        if (plan == null) return;
        processPlanNode(plan, builder);
        if (plan.getPlanList() != null) {
            plan.getPlanList().forEach(child -> traversePlanTree(child, builder));
        }
    }

    /**
     * Unlike the filter-strategy lookup, the type is upper-cased here, so a lower-case type is
     * still processed.
     */
    private void processPlanNode(PlanBase plan, SchemaBuilder builder) {
        if (plan.getType() == null) return;
        switch (plan.getType().toUpperCase()) {
            case "SELECT": builder.processSelect((SelectPlan) plan); break;
            case "CALCULATE": builder.processCompute((ComputePlan) plan); break;
            case "GROUP": builder.processGroup((GroupPlan) plan); break;
            case "FILTER": builder.processFilter((FilterPlan) plan); break;
            case "HAVING": builder.processHaving((HavingPlan) plan); break;
            case "SORT": builder.processSort((SortPlan) plan); break;
            default: break;
        }
    }

    /**
     * Clones by JSON round-trip using the deserializer for the node's type, then clones the
     * children the same way and sets them as the new plan list, so each child is rebuilt as its
     * own concrete class. A node with a null or unmapped type yields null: as a child it is
     * dropped from the list, and at the root the whole clone becomes null.
     */
    private PlanBase deepCloneStepPlan(PlanBase original) {
        if (original == null) return null;
        String jsonStr = JSONObject.toJSONString(original);
        PlanBase cloned = deserializePlan(jsonStr, original.getType());
        
        if (cloned != null && original.getPlanList() != null && !original.getPlanList().isEmpty()) {
            List<PlanBase> clonedChildren = original.getPlanList().stream()
                    .map(this::deepCloneStepPlan)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
            cloned.setPlanList(clonedChildren);
        }
        return cloned;
    }

    /**
     * Upper-cases the type before lookup, so "select" and "SELECT" both map to SelectPlan.
     */
    private PlanBase deserializePlan(String json, String type) {
        if (type == null) return null;
        Function<String, PlanBase> deserializer = PLAN_DESERIALIZERS.get(type.toUpperCase());
        return deserializer != null ? deserializer.apply(json) : null;
    }

    /**
     * Returns a new JSONArray holding the non-null elements that pass the test, in their original
     * order; the input array is left unchanged.
     */
    private JSONArray filterArrayByCondition(JSONArray array, Predicate<JSONObject> condition) {
        return IntStream.range(0, array.size())
                .mapToObj(array::getJSONObject)
                .filter(Objects::nonNull)
                .filter(condition)
                .collect(Collectors.toCollection(JSONArray::new));
    }

    private boolean isEmpty(JSONArray array) {
        return array == null || array.isEmpty();
    }

    private boolean isEmpty(Set<?> set) {
        return set == null || set.isEmpty();
    }

    /**
     * Signature shared by the per-type pruning routines, which mutate the plan in place for the
     * given alias.
     */
    @FunctionalInterface
    private interface PlanFilterStrategy {
        void filter(PlanBase plan, String alias);
    }

}
