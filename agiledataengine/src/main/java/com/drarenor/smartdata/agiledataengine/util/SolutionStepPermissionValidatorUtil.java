/*
 * Works out which column references in a list of solution steps fall outside a user's column
 * permissions, which are given as table to allowed-field lists. preprocess tags each step and
 * decides whether the query is a detail query. It also walks the join, filter, groupby, having,
 * sort and select parts of every step to collect (datasetId, field) references, resolving aliases
 * through a per-step alias map and, for join conditions, tracing through upstream step selects.
 * prepareForColumnPermissionValidation runs preprocess on the caller's steps, which writes stepTag
 * into them, then deep copies the steps through JSON. For a detail query it drops disallowed
 * select items from the copy and stores the removed fields and the filtered copy on BizParams.
 * Finally it compares the collected join, filter, groupby, having and sort references with the
 * merged allowed map to build per-dataset unauthorized sets; select references are collected but
 * never compared.
 */
package com.drarenor.smartdata.agiledataengine.util;

import com.alibaba.fastjson.JSON;
import com.drarenor.smartdata.agiledataengine.metric.model.ColDataPermissionField;
import com.drarenor.smartdata.agiledataengine.metric.model.ConditionItem;
import com.drarenor.smartdata.agiledataengine.metric.model.DataObject;
import com.drarenor.smartdata.agiledataengine.metric.model.DatasetObject;
import com.drarenor.smartdata.agiledataengine.metric.model.FilterItem;
import com.drarenor.smartdata.agiledataengine.metric.model.GroupbyItem;
import com.drarenor.smartdata.agiledataengine.metric.model.HavingItem;
import com.drarenor.smartdata.agiledataengine.metric.model.JoinItem;
import com.drarenor.smartdata.agiledataengine.metric.model.OnConditionItem;
import com.drarenor.smartdata.agiledataengine.metric.model.SelectItem;
import com.drarenor.smartdata.agiledataengine.metric.model.SolutionStepItem;
import com.drarenor.smartdata.agiledataengine.metric.model.SortItem;
import com.drarenor.smartdata.agiledataengine.model.IAMColPermission;
import com.drarenor.smartdata.agiledataengine.model.StructureModel;
import com.drarenor.smartdata.agiledataengine.pojo.BizParams;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public final class SolutionStepPermissionValidatorUtil {
    /**
     * Only static members are used; the private constructor keeps the class from being
     * instantiated.
     */
    private SolutionStepPermissionValidatorUtil() {
    }
    
    /**
     * 验证阶段：匹配用户请求字段与权限字段，输出未授权字段映射
     * 同时装载detail查询所需的实际明细步骤。
     */
    public static PreparedForValidation prepareForColumnPermissionValidation(
            BizParams bizParams,
            List<SolutionStepItem> steps,
            List<IAMColPermission> allowedFields) {
        // 统一预处理（引用抽取、detail判定等）
        ValidationResult vr = preprocess(steps);

        // The detail flag and step tags are copied from the preprocess result, so they describe
        // the caller's steps as they were passed in, before any select removal.
        PreparedForValidation out = new PreparedForValidation();
        out.detailQuery = vr.detailQuery;
        out.stepTags.putAll(vr.stepTags);

        // detail时：深拷贝所有步骤，先根据权限自动剔除“未授权的select字段”并记录被剔除的字段到bizParams
        List<SolutionStepItem> stepsForExecution = deepCopySteps(steps);
        // The deep copy is made in every case, but only a detail query filters it, so
        // stepsForValidation is a plain copy of the input for aggregate queries.
        if (vr.detailQuery) {
            // Keyed by dataset id; the LinkedHashMap keeps datasets in the order the steps were
            // visited, and flattenRemoved relies on that order.
            Map<String, Set<String>> removed = new LinkedHashMap<>();
            Map<String, Set<String>> allowedMap = buildAllowedMap(allowedFields);
            // Mutates stepsForExecution in place; the caller's list is never touched by the
            // removal because it works on the JSON copy.
            removeUnauthorizedSelectsForDetailUsingAllowed(stepsForExecution, allowedMap, removed);
            // Each (dataset, field) pair that was removed becomes one ColDataPermissionField, so
            // two datasets sharing a field name give two entries.
            bizParams.setMaskedSelectFields(flattenRemoved(removed));
            // 存储经过过滤后的deep copy步骤
            bizParams.setDetailSolutionStepItems(stepsForExecution);
        }

        // 为校验阶段准备一份用于引用抽取的副本（基于过滤后的steps，避免detail验证误报select未授权字段）
        out.stepsForValidation = deepCopySteps(stepsForExecution);

        // 未授权映射：合并allowedFields，逐类字段过滤以生成未授权集合
        Map<String, Set<String>> allowedMap = buildAllowedMap(allowedFields);
        // The references in vr were extracted from the unfiltered input steps, not from
        // stepsForValidation. For example, with allowed {orders: [id, amount]} and a filter on
        // orders.status, unauthorizedFilterFields becomes {orders: [status]}.
        populateUnauthorizedMaps(out, vr, allowedMap);
        return out;
    }
    
    // 聚合前的引用抽取与detail判定结果
    public static class ValidationResult {
        /**
         * Set by buildStepTags from the last step whose dataset object is not of type step; it
         * stays false when there is no such step.
         */
        public boolean detailQuery; // 最后一个数据集step的groupby为空
        /**
         * Keyed by step alias, or by the step's list index as a string when the alias is null; the
         * values are aggregate, operation or detail.
         */
        public Map<String, String> stepTags = new LinkedHashMap<>();
        /**
         * Each list holds entries with only datasetId and field set; preprocess dedups every list
         * on that pair before returning.
         */
        public List<ColDataPermissionField> joinFields = new ArrayList<>(4);
        public List<ColDataPermissionField> filterFields = new ArrayList<>(8);
        public List<ColDataPermissionField> groupByFields = new ArrayList<>(4);
        public List<ColDataPermissionField> havingFields = new ArrayList<>(4);
        public List<ColDataPermissionField> sortFields = new ArrayList<>(4);
        public List<ColDataPermissionField> selectFields = new ArrayList<>(8);
    }
    
    // 校验流程准备好的对象
    public static class PreparedForValidation {
        /**
         * Copied from ValidationResult.detailQuery; true means the removal pass has already run on
         * the steps stored in BizParams.
         */
        public boolean detailQuery;
        public Map<String, String> stepTags = new LinkedHashMap<>();
        // 用于校验阶段的步骤（已按detail规则删除未授权的select字段）
        public List<SolutionStepItem> stepsForValidation = new ArrayList<>();
        /**
         * Keys are the dataset ids resolved from metrics or sources, and values are the referenced
         * fields missing from that dataset's allowed set; a dataset appears only if at least one
         * of its fields is unauthorized.
         */
        public Map<String, Set<String>> unauthorizedJoinFields = new LinkedHashMap<>(); // table -> fields
        public Map<String, Set<String>> unauthorizedFilterFields = new LinkedHashMap<>();
        public Map<String, Set<String>> unauthorizedGroupByFields = new LinkedHashMap<>();
        public Map<String, Set<String>> unauthorizedHavingFields = new LinkedHashMap<>();
        public Map<String, Set<String>> unauthorizedSortFields = new LinkedHashMap<>();
        // select 暂不进行校验
        public Map<String, Set<String>> unauthorizedSelectFields = new LinkedHashMap<>();
    }
    
    /**
     * 预处理：构建别名到数据集的映射、判定detail标记、抽取join/filter/groupby/having/sort/select字段。
     */
    public static ValidationResult preprocess(List<SolutionStepItem> steps) {
        // Null or empty input returns a result with detailQuery false, no tags and empty lists, so
        // callers need no null checks on the lists.
        ValidationResult result = new ValidationResult();
        if (CollectionUtils.isEmpty(steps)) {
            return result;
        }

        // 构建每个步骤的标记 和 detail标记（根据最后一个数据集步骤groupby是否为空）
        result.detailQuery = buildStepTags(steps, result.stepTags);

        // Each step gets its own alias map, so an alias defined in one step never resolves a
        // reference in another; only join conditions reach other steps, through allSteps.
        for (SolutionStepItem step : steps) {
            Map<String, String> alias2DatasetId = buildAlias2DatasetId(step);

            // 1) join 字段
            if (CollectionUtils.isNotEmpty(step.getJoin())) {
                // Join items without on conditions are skipped; both sides of every on condition
                // go through the full three-tier resolution in addJoinConditionRef.
                for (JoinItem join : step.getJoin()) {
                    if (CollectionUtils.isEmpty(join.getOn())) {
                        continue;
                    }
                    for (OnConditionItem on : join.getOn()) {
                        addJoinConditionRef(result.joinFields, on.getLeft(), step, steps, alias2DatasetId);
                        addJoinConditionRef(result.joinFields, on.getRight(), step, steps, alias2DatasetId);
                    }
                }
            }

            // 2) filter 字段
            result.filterFields.addAll(collectFilter(step.getFilter(), alias2DatasetId));

            // 3) groupby 字段
            result.groupByFields.addAll(collectGroupBy(step, alias2DatasetId));

            // 4) having 字段
            result.havingFields.addAll(collectHaving(step, alias2DatasetId));

            // 5) sort 字段
            result.sortFields.addAll(collectSort(step, alias2DatasetId));

            // 6)  select 字段
            if (CollectionUtils.isNotEmpty(step.getSelect())) {
                for (SelectItem sel : step.getSelect()) {
                    String datasetId = null;
                    // A select bound to a real dataset takes that dataset's metric; a step-bound
                    // select falls through to the source mapping below.
                    if (sel.getDatasetObject() != null && !"step".equalsIgnoreCase(sel.getDatasetObject().getDatasetType())) {
                        datasetId = getDatasetIdFromDatasetObject(sel.getDatasetObject());
                    }
                    // 若未取到数据集，尝试通过 source 映射
                    if (StringUtils.isBlank(datasetId) && sel.getDataObject() != null && StringUtils.isNotBlank(sel.getDataObject().getSource())) {
                        // An unmapped source is used as the dataset id itself; for example, source
                        // "t1" with no alias entry gives datasetId "t1".
                        datasetId = alias2DatasetId.getOrDefault(sel.getDataObject().getSource(), sel.getDataObject().getSource());
                    }
                    String field = resolveFieldFromDataObject(step, sel.getDataObject());
                    if (StringUtils.isNotBlank(datasetId) && StringUtils.isNotBlank(field)) {
                        // Select references are collected here, but populateUnauthorizedMaps never
                        // checks them.
                        result.selectFields.add(new ColDataPermissionField(datasetId, null, field, null));
                    }
                }
            }
        }

        // 去重、保持稳定顺序
        result.joinFields = dedupFields(result.joinFields);
        // Duplicates can arise across steps or from both sides of a join; dedup keeps the first
        // occurrence of each dataset and field pair.
        result.filterFields = dedupFields(result.filterFields);
        result.groupByFields = dedupFields(result.groupByFields);
        result.havingFields = dedupFields(result.havingFields);
        result.sortFields = dedupFields(result.sortFields);
        result.selectFields = dedupFields(result.selectFields);
        return result;
    }
    

    /**
     * 构建 alias 与数据集（metric/datasetId）映射，包含主数据集与join中的数据集。
    * 仅在存在 alias 时建立 alias->datasetId 映射，避免将无别名的名称误纳入别名表。
     */
    private static Map<String, String> buildAlias2DatasetId(SolutionStepItem step) {
        // For example, a main dataset with alias "a", metric "m1" and type dataset gives {a: m1,
        // m1: m1}, while a step-type join with alias "s" and metric "x" adds only {s: x}.
        // HashMap.put lets later join entries overwrite earlier ones on a key clash.
        Map<String, String> map = new HashMap<>(8);
        if (step.getDatasetObject() != null) {
            DatasetObject d = step.getDatasetObject();
            String alias = d.getAlias();
            String metric = d.getMetric();
            String dtype = d.getDatasetType();
            if (StringUtils.isNotBlank(alias) && StringUtils.isNotBlank(metric)) {
                map.put(alias, metric);
            }
            // 兼容：除 step 外，若 metric 存在，则允许 metric 自映射（用于 select/source 等不带 alias 的引用）
            if (!"step".equalsIgnoreCase(dtype) && StringUtils.isNotBlank(metric)) {
                map.put(metric, metric);
            }
        }
        if (CollectionUtils.isNotEmpty(step.getJoin())) {
            for (JoinItem j : step.getJoin()) {
                DatasetObject d = j.getDatasetObject();
                if (d == null) continue;
                String alias = d.getAlias();
                String metric = d.getMetric();
                String dtype = d.getDatasetType();
                if (StringUtils.isNotBlank(alias) && StringUtils.isNotBlank(metric)) {
                    map.put(alias, metric);
                }
                // 与主数据集一致，允许 metric 自映射（排除 step）
                if (!"step".equalsIgnoreCase(dtype) && StringUtils.isNotBlank(metric)) {
                    map.put(metric, metric);
                }
            }
        }
        return map;
    }

    /**
     * Returns the metric string, or null for a null object; the dataset type is not checked here.
     */
    private static String getDatasetIdFromDatasetObject(DatasetObject datasetObject) {
        if (datasetObject == null) {
            return null;
        }
        return datasetObject.getMetric();
    }

    /**
     * 抽取join引用，优先通过join.on中的source(表别名)找到对应数据集步骤；
     * 若该别名属于上游步骤输出的字段，则向上追踪到最终的数据集字段；
     * 无法追踪或命中datasetType=step时，退回到source-alias映射；
     * 实在无法解析则跳过，避免权限误报。
     */
    private static void addJoinConditionRef(List<ColDataPermissionField> out,
                                            ConditionItem item,
                                            SolutionStepItem currentStep,
                                            List<SolutionStepItem> allSteps,
                                            Map<String, String> alias2DatasetId) {
        // A side needs at least a content or an alias to name a field; otherwise it contributes
        // nothing.
        if (item == null || (StringUtils.isBlank(item.getContent()) && StringUtils.isBlank(item.getAlias()))) {
            return;
        }
        // The table alias comes from source and falls back to the item's alias, so an item with
        // only an alias uses the same string as both table alias and field name.
        String srcAlias = StringUtils.isNotBlank(item.getSource()) ? item.getSource() : item.getAlias();
        if (StringUtils.isBlank(srcAlias)) {
            return;
        }
        // 优先用 alias 作为字段名，缺失时再用 content
        String referredName = StringUtils.isNotBlank(item.getAlias()) ? item.getAlias() : item.getContent();
        // 先在当前步骤的数据集/join数据集中找到对应 alias
        DatasetObject dsObj = findDatasetObjectByAliasInStep(currentStep, srcAlias);
        // 三层回退：
        // 1) 找到真实数据集对象 -> 直接字段（上球）
        // 2) 命中 step 数据集对象 -> 到该 step 的 select 里匹配字段并追踪到最终数据集（中球）
        // 3) 仍无法定位 -> 尝试 alias->datasetId 映射；否则跳过（下球）
        FieldOrigin origin = null;
        // 上球
        if (dsObj != null && !"step".equalsIgnoreCase(dsObj.getDatasetType())) {
            // Tier one: the alias names a real dataset in this step, so the requested name is
            // taken as that dataset's field without looking at any select.
            String datasetId = getDatasetIdFromDatasetObject(dsObj);
            // 数据集步骤：请求字段一定是数据集的，以请求字段为准
            origin = new FieldOrigin(datasetId, referredName);
        }
        // 中球
        if (origin == null && dsObj != null && "step".equalsIgnoreCase(dsObj.getDatasetType())) {
            // Tier two: the alias names a step, so the field is looked up among that step's select
            // outputs and followed upstream, starting at depth 0.
            origin = resolveFieldOriginFromStepOutputField(referredName, dsObj.getStep(), allSteps, 0);
        }
        // 下球：alias->datasetId 映射，datasetId 本身则直接采用
        if (origin == null) {
            // Tier three: because of the metric self-mapping in buildAlias2DatasetId, a source
            // equal to a non-step metric resolves to itself here.
            String datasetId = alias2DatasetId.get(srcAlias);
            if (StringUtils.isNotBlank(datasetId)) {
                origin = new FieldOrigin(datasetId, referredName);
            }
        }
        // Anything still unresolved is dropped, so it never reaches the unauthorized maps.
        if (origin == null || StringUtils.isBlank(origin.datasetId) || StringUtils.isBlank(origin.field)) {
            return;
        }
        out.add(new ColDataPermissionField(origin.datasetId, null, origin.field, null));
    }

    /**
     * The main dataset alias is checked before the join aliases, and the first exact,
     * case-sensitive match wins; the caller has already made sure alias is not blank.
     */
    private static DatasetObject findDatasetObjectByAliasInStep(SolutionStepItem step, String alias) {
        if (step == null || step.getDatasetObject() == null) {
            return null;
        }
        if (StringUtils.isNotBlank(step.getDatasetObject().getAlias()) && alias.equals(step.getDatasetObject().getAlias())) {
            return step.getDatasetObject();
        }
        if (CollectionUtils.isNotEmpty(step.getJoin())) {
            for (JoinItem j : step.getJoin()) {
                if (j.getDatasetObject() != null && StringUtils.isNotBlank(j.getDatasetObject().getAlias())
                        && alias.equals(j.getDatasetObject().getAlias())) {
                    return j.getDatasetObject();
                }
            }
        }
        return null;
    }

    /**
     * Returns the first step whose alias equals stepAlias exactly; null when there is none or the
     * input is empty.
     */
    private static SolutionStepItem findStepByAlias(List<SolutionStepItem> steps, String stepAlias) {
        if (CollectionUtils.isEmpty(steps) || StringUtils.isBlank(stepAlias)) {
            return null;
        }
        for (SolutionStepItem s : steps) {
            if (s != null && stepAlias.equals(s.getAlias())) {
                return s;
            }
        }
        return null;
    }

    /**
     * 若某个别名是上游步骤的输出字段，则解析到最终数据集上的字段。
     * - 在目标步骤的 select 中寻找匹配：defaultString(alias) 或 defaultString(content)
     * - 从匹配的 DataObject.content 作为输出字段名（过滤 dobj.alias 也作为名称进行匹配）
     * - 若 select.datasetObject 是 step，则递归向上游追溯；否则在目标步骤选择 DatasetId（优先 source 映射）
     */
    private static FieldOrigin resolveFieldOriginFromStepOutputField(String fieldName,
                                                                    String stepAlias,
                                                                    List<SolutionStepItem> allSteps,
                                                                    int depth) {
        // Returns the dataset id and base field behind an output column of the step named
        // stepAlias, or null when the chain cannot be followed.
        if (StringUtils.isBlank(fieldName) || StringUtils.isBlank(stepAlias)) {
            return null;
        }
        // Depths 0 through 10 are allowed, so a cycle such as StepA selecting from StepB selecting
        // from StepA stops after eleven calls and returns null.
        if (depth > 10) { // 避免自环导致的深递归
            return null;
        }
        SolutionStepItem step = findStepByAlias(allSteps, stepAlias);
        if (step == null || CollectionUtils.isEmpty(step.getSelect())) {
            return null;
        }
        // This is the alias map of the target step, not of the step holding the join, so sources
        // in its selects resolve in their own scope.
        Map<String, String> stepAlias2Dataset = buildAlias2DatasetId(step);
        for (SelectItem sel : step.getSelect()) {
            if (sel == null || sel.getDataObject() == null) continue;
            DataObject dobj = sel.getDataObject();
            String alias = StringUtils.defaultString(dobj.getAlias());
            String content = StringUtils.defaultString(dobj.getContent());
            // fieldName is already known to be non-blank, so the empty strings produced by
            // defaultString for a null alias or content can never match.
            if (!fieldName.equals(alias) && !fieldName.equals(content)) continue;
            // 确定输出字段名（常以 dobj.content 为准）
            String baseField = resolveFieldFromDataObject(step, dobj);
            // 进一步判断这个 select 的 DatasetObject 是数据集还是 step
            DatasetObject src = sel.getDatasetObject();
            if (src != null) {
                // String.valueOf turns a null dataset type into the text null, which does not
                // equal step, so that select is treated as a real dataset.
                if ("step".equalsIgnoreCase(String.valueOf(src.getDatasetType()))) {
                    String nextStepAlias = src.getStep();
                    // The recursion asks for baseField rather than the alias. For example, if
                    // Step2 selects content amt with alias total from Step1, asking Step2 for
                    // total asks Step1 for amt.
                    FieldOrigin found = resolveFieldOriginFromStepOutputField(baseField, nextStepAlias, allSteps, depth + 1);
                    // A failed upstream trace does not end the search; it falls through to this
                    // step's own source mapping below.
                    if (found != null) return found;
                } else {
                    // 真实数据集
                    String datasetId = getDatasetIdFromDatasetObject(src);
                    if (StringUtils.isNotBlank(datasetId) && StringUtils.isNotBlank(baseField)) {
                        return new FieldOrigin(datasetId, baseField);
                    }
                }
            }
            // 若 select.datasetObject 缺失或无法追踪，则使用步骤中的映射
            String datasetId = null;
            // Unlike the other collectors, an unmapped source is not used as a raw id here; it
            // leaves datasetId null.
            if (StringUtils.isNotBlank(dobj.getSource())) {
                datasetId = stepAlias2Dataset.get(dobj.getSource());
            }
            // As a last resort, the target step's main dataset is used, but only when that dataset
            // is not itself a step.
            if (StringUtils.isBlank(datasetId) && step.getDatasetObject() != null) {
                if (!"step".equalsIgnoreCase(step.getDatasetObject().getDatasetType())) {
                    datasetId = getDatasetIdFromDatasetObject(step.getDatasetObject());
                }
            }
            // If this match still cannot be resolved, the loop goes on to later selects that share
            // the name.
            if (StringUtils.isNotBlank(datasetId) && StringUtils.isNotBlank(baseField)) {
                return new FieldOrigin(datasetId, baseField);
            }
            // 找到匹配的 select 但仍无法追踪最终数据集，继续循环（可能有多重选择），最后返回 null
        }
        return null;
    }

    /**
     * Pairs a resolved dataset id with the field name on it; used only by the join resolution
     * path.
     */
    private static class FieldOrigin {
        String datasetId;
        String field;
        FieldOrigin(String datasetId, String field) {
            this.datasetId = datasetId;
            this.field = field;
        }
    }

    private static void addConditionRef(List<ColDataPermissionField> out,
                                        ConditionItem item,
                                        Map<String, String> alias2DatasetId) {
        // Conditions without content name no field and are skipped.
        if (item == null || StringUtils.isBlank(item.getContent())) {
            return;
        }
        String datasetId = null;
        if (StringUtils.isNotBlank(item.getSource())) {
            // As with selects, an unmapped source is used as the dataset id directly.
            datasetId = alias2DatasetId.getOrDefault(item.getSource(), item.getSource());
        }
        if (StringUtils.isBlank(datasetId)) {
            // condition 没有 table/source 时，无法安全定位权限校验数据集，按约束忽略校验
            return;
        }
        out.add(new ColDataPermissionField(datasetId, null, item.getContent(), null));
    }

    // 顶层/分组遍历filter结构，收集每个原子条件的字段引用
    private static List<ColDataPermissionField> collectFilter(FilterItem filter, Map<String, String> alias2DatasetId) {
        // Returns an empty, mutable list when there is no filter or it has no children.
        List<ColDataPermissionField> res = new ArrayList<>(4);
        if (filter == null || CollectionUtils.isEmpty(filter.getChildren())) {
            return res;
        }
        // pop takes from the head while addAll appends at the tail, so parts are visited level by
        // level. The order does not matter because dedup later keeps the first occurrence of each
        // pair.
        Deque<FilterItem.FilterPart> stack = new ArrayDeque<>(filter.getChildren());
        while (!stack.isEmpty()) {
            FilterItem.FilterPart part = stack.pop();
            if (CollectionUtils.isNotEmpty(part.getChildren())) {
                // A group part's children are queued, and the group's own left side is still
                // checked below.
                stack.addAll(part.getChildren());
            }
            // 叶子：使用 left 作为字段候选
            if (part.getLeft() != null) {
                // Only the left side is treated as a field reference; right-hand sides are not
                // collected.
                addConditionRef(res, part.getLeft(), alias2DatasetId);
            }
        }
        return res;
    }

    private static List<ColDataPermissionField> collectGroupBy(SolutionStepItem step, Map<String, String> alias2DatasetId) {
        List<ColDataPermissionField> res = new ArrayList<>(4);
        // A null or empty groupby list gives no references.
        if (CollectionUtils.isEmpty(step.getGroupby())) return res;
        for (GroupbyItem g : step.getGroupby()) {
            if (StringUtils.isBlank(g.getContent())) continue;
            String datasetId = null;
            if (StringUtils.isNotBlank(g.getSource())) {
                datasetId = alias2DatasetId.getOrDefault(g.getSource(), g.getSource());
            }
            // Without a source, the step's main dataset metric is used, whatever that dataset's
            // type is.
            if (StringUtils.isBlank(datasetId)) {
                // 没有明确来源时使用步骤主数据集
                datasetId = getDatasetIdFromDatasetObject(step.getDatasetObject());
            }
            if (StringUtils.isNotBlank(datasetId)) {
                res.add(new ColDataPermissionField(datasetId, null, g.getContent(), null));
            }
        }
        return res;
    }

    private static List<ColDataPermissionField> collectHaving(SolutionStepItem step, Map<String, String> alias2DatasetId) {
        // 处理 Having 结构化字段，按 source 决定数据集，缺失时使用步骤主数据集
        List<ColDataPermissionField> res = new ArrayList<>(2);
        // Only top-level having parts are read; unlike collectFilter, nested children are not
        // walked.
        if (step.getHaving() == null || CollectionUtils.isEmpty(step.getHaving().getChildren())) {
            return res;
        }
        for (HavingItem.HavingPart p : step.getHaving().getChildren()) {
            if (p.getLeft() == null) continue;
            // For a calculated item this returns the first compute parameter's content rather than
            // the compute key.
            String field = resolveFieldFromDataObject(step, p.getLeft());
            String src = p.getLeft().getSource();
            String datasetId = StringUtils.isNotBlank(src) ? alias2DatasetId.getOrDefault(src, src) : getDatasetIdFromDatasetObject(step.getDatasetObject());
            if (StringUtils.isNotBlank(datasetId) && StringUtils.isNotBlank(field)) {
                res.add(new ColDataPermissionField(datasetId, null, field, null));
            }
        }
        return res;
    }

    private static List<ColDataPermissionField> collectSort(SolutionStepItem step, Map<String, String> alias2DatasetId) {
        // 处理 Sort 结构化字段，按 source 决定数据集，缺失时使用步骤主数据集
        List<ColDataPermissionField> res = new ArrayList<>(2);
        // Sort items follow the same source-or-main-dataset rule as having items.
        if (CollectionUtils.isEmpty(step.getSort())) {
            return res;
        }
        for (SortItem s : step.getSort()) {
            if (s.getDataObject() == null) continue;
            String field = resolveFieldFromDataObject(step, s.getDataObject());
            String src = s.getDataObject().getSource();
            String datasetId = StringUtils.isNotBlank(src) ? alias2DatasetId.getOrDefault(src, src) : getDatasetIdFromDatasetObject(step.getDatasetObject());
            if (StringUtils.isNotBlank(datasetId) && StringUtils.isNotBlank(field)) {
                res.add(new ColDataPermissionField(datasetId, null, field, null));
            }
        }
        return res;
    }

    private static List<ColDataPermissionField> dedupFields(List<ColDataPermissionField> list) {
        // An empty list is returned unchanged, which may be the same null reference that was
        // passed in.
        if (CollectionUtils.isEmpty(list)) {
            return list;
        }
        Map<String, ColDataPermissionField> map = new LinkedHashMap<>();
        for (ColDataPermissionField f : list) {
            if (f == null || StringUtils.isBlank(f.getDatasetId()) || StringUtils.isBlank(f.getField())) {
                continue;
            }
            // For example, orders|id appearing twice keeps only the first entry; entries with a
            // blank dataset or field are dropped, not kept.
            String key = f.getDatasetId() + '|' + f.getField();
            map.putIfAbsent(key, f);
        }
        return new ArrayList<>(map.values());
    }

    private static String resolveFieldFromDataObject(SolutionStepItem step, DataObject dataObject) {
        // Non-calculated objects return their content as the field name.
        if (dataObject == null) {
            return null;
        }
        // For a calculated object, content is a key into computeList. For example, {"c1":
        // [{"params": [{"content": "price"}]}]} with content c1 gives price. The first compute
        // part whose first parameter has non-null content wins, and any later parameters are
        // ignored.
        if ("calculate".equals(dataObject.getContentType())) {
            Map<String, Object> computeList = step.getComputeList();
            if (computeList == null) {
                return null;
            }
            // The casts assume computeList values are lists of maps holding a params list of maps;
            // another shape fails with a ClassCastException when elements are read.
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> computeParts =
                    (List<Map<String, Object>>) computeList.get(dataObject.getContent());
            if (CollectionUtils.isEmpty(computeParts)) {
                return null;
            }
            for (Map<String, Object> cp : computeParts) {
                @SuppressWarnings("unchecked")
                List<Map<String, Object>> params = (List<Map<String, Object>>) cp.get("params");
                if (CollectionUtils.isEmpty(params)) {
                    continue;
                }
                Map<String, Object> first = params.get(0);
                if (first != null && first.get("content") != null) {
                    return String.valueOf(first.get("content"));
                }
            }
            return null;
        }
        return dataObject.getContent();
    }


    /**
     * Step-type datasets with a groupby are tagged aggregate and without one operation; any other
     * step, including one with a null dataset object, is tagged aggregate or detail the same way.
     */
    private static boolean buildStepTags(List<SolutionStepItem> steps, Map<String, String> out) {
        boolean isDetailQuery = false;
        for (int i = 0; i < steps.size(); i++) {
            SolutionStepItem step = steps.get(i);
            boolean isStep = step.getDatasetObject() != null && "step".equalsIgnoreCase(step.getDatasetObject().getDatasetType());
            boolean hasGroupBy = CollectionUtils.isNotEmpty(step.getGroupby());
            String tag = isStep
                    ? (hasGroupBy ? "aggregate" : "operation")
                    : (hasGroupBy ? "aggregate" : "detail");
            // Two steps with the same alias share one key, so the later tag replaces the earlier
            // one in the map.
            out.put(StringUtils.defaultString(step.getAlias(), String.valueOf(i)), tag);
            // This writes the tag into the caller's step objects, which is how the JSON copies
            // made afterwards carry the tag.
            step.setStepTag(tag);
        }

        // Scans from the end for the last step with a non-step dataset. For example, [dataset
        // without groupby, step with groupby] settles on index 0 and returns true; if no such step
        // exists, the result stays false.
        for (int i = steps.size() - 1; i >= 0; i--) {
            SolutionStepItem step = steps.get(i);
            if (step == null || step.getDatasetObject() == null) {
                continue;
            }
            String dtype = step.getDatasetObject().getDatasetType();
            if ("step".equalsIgnoreCase(dtype)) {
                continue;
            }
            boolean hasGroupBy = CollectionUtils.isNotEmpty(step.getGroupby());
            isDetailQuery = !hasGroupBy;
            break;
        }
        return isDetailQuery;
    }

    /**
     * A fastjson round trip copies only what serializes and deserializes; null or empty input
     * gives a new empty list.
     */
    private static List<SolutionStepItem> deepCopySteps(List<SolutionStepItem> steps) {
        if (CollectionUtils.isEmpty(steps)) {
            return new ArrayList<>(0);
        }
        return JSON.parseArray(JSON.toJSONString(steps), SolutionStepItem.class);
    }

    /**
     * Several entries for one table are merged; for example, [{t1: [a]}, {t1: [b]}] gives {t1: [a,
     * b]}. Null entries, blank tables and empty field lists are skipped.
     */
    private static Map<String, Set<String>> buildAllowedMap(List<IAMColPermission> allowedFields) {
        Map<String, Set<String>> map = new HashMap<>(8);
        if (CollectionUtils.isEmpty(allowedFields)) {
            return map;
        }
        for (IAMColPermission p : allowedFields) {
            if (p == null || StringUtils.isBlank(p.getTable()) || CollectionUtils.isEmpty(p.getFields())) {
                continue;
            }
            map.computeIfAbsent(p.getTable(), k -> new LinkedHashSet<>()).addAll(p.getFields());
        }
        return map;
    }

    private static void removeUnauthorizedSelectsForDetailUsingAllowed(List<SolutionStepItem> steps,
                                                                       Map<String, Set<String>> allowedMap,
                                                                       Map<String, Set<String>> removedOut) {
        if (CollectionUtils.isEmpty(steps)) {
            return;
        }
        for (SolutionStepItem step : steps) {
            if (step == null || step.getDatasetObject() == null) {
                continue;
            }
            String datasetType = step.getDatasetObject().getDatasetType();
            // Only steps whose main dataset type matches the DATASET or METRIC_DATASET model are
            // filtered; step-based and other steps keep all their selects.
            if (!StructureModel.DATASET.getModel().equalsIgnoreCase(datasetType)
                    && !StructureModel.METRIC_DATASET.getModel().equalsIgnoreCase(datasetType)) {
                continue;
            }
            // Every select item in the step is checked against the main dataset's allowed set,
            // whatever its own source is.
            String datasetId = step.getDatasetObject().getMetric();
            if (StringUtils.isBlank(datasetId) || CollectionUtils.isEmpty(step.getSelect())) {
                continue;
            }
            Set<String> allowed = allowedMap.getOrDefault(datasetId, Collections.emptySet());
            // With nothing allowed for this dataset, all selects are cleared and every resolvable
            // field name is recorded as removed.
            if (CollectionUtils.isEmpty(allowed)) {
                Set<String> removed = step.getSelect().stream()
                        .map(si -> resolveFieldFromDataObject(step, si.getDataObject()))
                        .filter(StringUtils::isNotBlank)
                        .collect(Collectors.toCollection(LinkedHashSet::new));
                step.getSelect().clear();
                if (!removed.isEmpty()) {
                    removedOut.computeIfAbsent(datasetId, k -> new LinkedHashSet<>()).addAll(removed);
                }
                continue;
            }
            List<SelectItem> kept = new ArrayList<>(step.getSelect().size());
            // Created eagerly so removals accumulate under this dataset id; it is removed again
            // below if it ends up empty.
            Set<String> removed = removedOut.computeIfAbsent(datasetId, k -> new LinkedHashSet<>());
            for (SelectItem si : step.getSelect()) {
                String field = resolveFieldFromDataObject(step, si.getDataObject());
                // Items whose field cannot be resolved, such as a calculation without params, are
                // kept, not removed.
                if (StringUtils.isBlank(field)) {
                    kept.add(si);
                    continue;
                }
                // For example, allowed {a, b} with selects a, c and an unresolvable calculation
                // keeps a and the calculation and records c.
                if (allowed.contains(field)) {
                    kept.add(si);
                } else {
                    removed.add(field);
                }
            }
            step.setSelect(kept);
            if (removed.isEmpty()) {
                // The entry is removed only when its set is empty, so removals recorded under the
                // same dataset by an earlier step are kept.
                removedOut.remove(datasetId);
            }
        }
    }

    private static void populateUnauthorizedMaps(PreparedForValidation out,
                                                 ValidationResult vr,
                                                 Map<String, Set<String>> allowedMap) {
        // Each category fills its own bucket from the same allowed map, so one field can appear in
        // several buckets.
        markUnauthorized(out.unauthorizedJoinFields, vr.joinFields, allowedMap);
        markUnauthorized(out.unauthorizedFilterFields, vr.filterFields, allowedMap);
        markUnauthorized(out.unauthorizedGroupByFields, vr.groupByFields, allowedMap);
        markUnauthorized(out.unauthorizedHavingFields, vr.havingFields, allowedMap);
        markUnauthorized(out.unauthorizedSortFields, vr.sortFields, allowedMap);
        // select 字段暂不处理
    }

    private static void markUnauthorized(Map<String, Set<String>> bucket,
                                         List<ColDataPermissionField> items,
                                         Map<String, Set<String>> allowedMap) {
        if (CollectionUtils.isEmpty(items)) {
            return;
        }
        for (ColDataPermissionField f : items) {
            if (f == null || StringUtils.isBlank(f.getDatasetId()) || StringUtils.isBlank(f.getField())) {
                continue;
            }
            // The prefix check is case-sensitive, so only ids beginning with exactly Step are
            // skipped.
            if (f.getDatasetId().startsWith("Step")) {
                continue; // step 引用不在权限校验范围
            }
            // A dataset missing from the allowed map counts as allowing nothing; for example, {t2:
            // [x]} is reported for any reference to t2.x when t2 has no permission entry.
            Set<String> allowed = allowedMap.getOrDefault(f.getDatasetId(), Collections.emptySet());
            if (!allowed.contains(f.getField())) {
                bucket.computeIfAbsent(f.getDatasetId(), k -> new LinkedHashSet<>()).add(f.getField());
            }
        }
    }

    /**
     * Returns an immutable empty list when nothing was removed; otherwise the entries follow the
     * insertion order of the map and its sets, with only datasetId and field set.
     */
    private static List<ColDataPermissionField> flattenRemoved(Map<String, Set<String>> removed) {
        if (removed == null || removed.isEmpty()) {
            return Collections.emptyList();
        }
        List<ColDataPermissionField> list = new ArrayList<>();
        for (Map.Entry<String, Set<String>> e : removed.entrySet()) {
            String datasetId = e.getKey();
            for (String field : e.getValue()) {
                ColDataPermissionField f = new ColDataPermissionField();
                f.setDatasetId(datasetId);
                f.setField(field);
                list.add(f);
            }
        }
        return list;
    }

}
