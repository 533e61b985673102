/*
 * Converts the solution-step input into Step objects, one per top-level entry. Each Step carries a
 * dataset descriptor, a map of plain fields keyed by content, a tree of Definition nodes, and any
 * nested subquery steps. parse re-binds the raw input as SolutionStep beans through a JSON round
 * trip, then parseStep builds each Step and recurses through parseSubSteps for subquery datasets.
 * Field collection walks the select, groupby, filter, having, join, sort and compute params,
 * keeping only entries whose contentType is "field". Definition building makes a STEP root with
 * one child per non-empty clause and resolves "calculate" references recursively through the
 * step's computeList. Steps of type "dataset" are then enriched with model data from the
 * ExecuteContext bound to the current thread.
 */
package com.drarenor.smartdata.agiledataengine.refactor.service.parser;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.smartdata.agiledataengine.model.input.SolutionStepInput;
import com.drarenor.smartdata.agiledataengine.pojo.Dataset;
import com.drarenor.smartdata.agiledataengine.pojo.solutionstep.BaseObject;
import com.drarenor.smartdata.agiledataengine.pojo.solutionstep.DataObject;
import com.drarenor.smartdata.agiledataengine.pojo.solutionstep.DatasetObject;
import com.drarenor.smartdata.agiledataengine.pojo.solutionstep.Filter;
import com.drarenor.smartdata.agiledataengine.pojo.solutionstep.FilterHavingChildren;
import com.drarenor.smartdata.agiledataengine.pojo.solutionstep.FilterHavingChildrenRight;
import com.drarenor.smartdata.agiledataengine.pojo.solutionstep.GroupBy;
import com.drarenor.smartdata.agiledataengine.pojo.solutionstep.Having;
import com.drarenor.smartdata.agiledataengine.pojo.solutionstep.Join;
import com.drarenor.smartdata.agiledataengine.pojo.solutionstep.On;
import com.drarenor.smartdata.agiledataengine.pojo.solutionstep.Select;
import com.drarenor.smartdata.agiledataengine.pojo.solutionstep.SolutionStep;
import com.drarenor.smartdata.agiledataengine.pojo.solutionstep.Sort;
import com.drarenor.smartdata.agiledataengine.refactor.enumtype.PlanTypeEnum;
import com.drarenor.smartdata.agiledataengine.refactor.pojo.Definition;
import com.drarenor.smartdata.agiledataengine.refactor.pojo.Field;
import com.drarenor.smartdata.agiledataengine.refactor.pojo.Step;
import com.drarenor.smartdata.agiledataengine.refactor.service.holder.ExecuteContextHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * Has no instance fields: each call builds its own lists and maps, and the only outside state it
 * reads is the thread-bound ExecuteContext.
 */
@Service
public class SolutionStepParser implements ISolutionStepParser {

    /**
     * 解析解决方案步骤
     * @param solutionStepInput 解决方案步骤输入对象
     * @return 步骤列表
     */
    @Override
    public List<Step> parse(SolutionStepInput solutionStepInput) {
        // 解析 solution step
        List<SolutionStep> solutionStepList = JSONArray.parseArray(JSONObject.toJSONString(solutionStepInput.getSolutionStep()), SolutionStep.class);
        // One element is appended per input entry, so output length and order match the input; a
        // null entry yields a null element because parseStep returns null and the else branch
        // still adds it.
        List<Step> steps = new ArrayList<>(solutionStepList.size());
        for (SolutionStep solutionStep : solutionStepList) {
            // 处理当前步骤
            Step step = parseStep(solutionStep);
            // 处理数据集类型设置模型信息
            if (step != null && step.getDataset() != null && "dataset".equals(step.getDataset().getDatasetType())) {
                // For the "dataset" type, parseDataset filled datasetId from the input's metric
                // value, so that value is the key looked up in DATASET_MAPPING.
                String datasetId = step.getDataset().getDatasetId();
                // Only dataset-type steps read the context. An ExecuteContext must already be set
                // on this thread, or getContext() returns null and this line throws.
                Dataset datasetInfo = ExecuteContextHolder.getContext().getDATASET_MAPPING().get(datasetId);
                // An id missing from the mapping leaves cubeId, modelCode, modelId and queryMode
                // unset, but the step is still added below.
                if (datasetInfo != null) {
                    // This is the same Dataset instance already held by the step, so setting
                    // values on it updates the step without calling setDataset again.
                    com.drarenor.smartdata.agiledataengine.refactor.pojo.Dataset dataset = step.getDataset();
                    dataset.setCubeId(datasetInfo.getCubeId());
                    dataset.setModelCode(datasetInfo.getModelCode());
                    dataset.setModelId(datasetInfo.getModelId());
                    dataset.setQueryMode(datasetInfo.getQueryMode());
                }
                steps.add(step);
            } else {
                // 添加当前步骤到步骤列表
                steps.add(step);
            }
        }
        return steps;
    }

    /**
     * 解析单个 SolutionStep 为 Step 对象
     * @param solutionStep SolutionStep 对象
     * @return Step 对象
     */
    private Step parseStep(SolutionStep solutionStep) {
        // Guards the recursive call from parseSubSteps as well as top-level entries.
        if (solutionStep == null) {
            return null;
        }
        Step step = new Step();
        step.setAlias(solutionStep.getAlias());
        // 原始级联式对象
        step.setOriginalSchema(JSONObject.parseObject(JSONObject.toJSONString(solutionStep)));

        // 处理子步骤(如果是子查询)
        List<Step> subSteps = parseSubSteps(solutionStep.getDatasetObject());
        // Never null: parseSubSteps returns an empty list when the dataset is not a subquery.
        step.setSubSteps(subSteps);
        // 数据集信息
        com.drarenor.smartdata.agiledataengine.refactor.pojo.Dataset dataset = parseDataset(solutionStep.getDatasetObject());
        // May be null when the input has no datasetObject; the dataset-type check in parse
        // tolerates that.
        step.setDataset(dataset);
        // 字段信息
        Map<String, Field> fieldMap = parseFields(solutionStep);
        // Built independently of the definition tree, so a calculated column appears here only
        // through the field-type params inside its compute rules.
        step.setFieldMap(fieldMap);
        // 定义解析
        Definition definition = parseDefinition(solutionStep);
        step.setDefinition(definition);
        return step;
    }

    /**
     * 解析子步骤
     *
     * @param datasetObject 数据集对象
     * @return 子步骤列表
     */
    private List<Step> parseSubSteps(DatasetObject datasetObject) {
        // Only a "subQuery" dataset with a non-null subQuery yields a child. The list holds at
        // most one Step, and deeper nesting is handled because parseStep calls back into this
        // method. Every other case returns a fresh empty list rather than null.
        if (datasetObject != null
                && "subQuery".equals(datasetObject.getDatasetType())
                && datasetObject.getSubQuery() != null) {
            List<Step> subSteps = new ArrayList<>();
            Step subStep = parseStep(datasetObject.getSubQuery());
            if (subStep != null) {
                subSteps.add(subStep);
            }
            return subSteps;
        }
        return new ArrayList<>();
    }

    /**
     * 解析数据集信息
     * @param datasetObject 数据集对象
     * @return 数据集对象,包含数据集 ID 和类型
     */
    private com.drarenor.smartdata.agiledataengine.refactor.pojo.Dataset parseDataset(DatasetObject datasetObject) {
        // A step without a datasetObject gets a null Dataset rather than an empty one.
        if (datasetObject == null) {
            return null;
        }
        com.drarenor.smartdata.agiledataengine.refactor.pojo.Dataset dataset = new com.drarenor.smartdata.agiledataengine.refactor.pojo.Dataset();
        dataset.setAlias(datasetObject.getAlias());
        dataset.setStep(datasetObject.getStep());
        dataset.setDatasetType(datasetObject.getDatasetType());
        // 根据类型设置对应的数据集 ID
        if ("metric".equals(datasetObject.getDatasetType()) || "dataset".equals(datasetObject.getDatasetType())
            || "metricDataset".equals(datasetObject.getDatasetType())) {
            // The types "metric", "dataset" and "metricDataset" all take their id from the metric
            // attribute, and "step" takes it from the step attribute. Any other type, such as
            // "subQuery", leaves datasetId null.
            dataset.setDatasetId(datasetObject.getMetric());
        } else if ("step".equals(datasetObject.getDatasetType())) {
            dataset.setDatasetId(datasetObject.getStep());
        }
        return dataset;
    }

    /**
     * 解析字段列表 (只解析type为field类型的 and 不包括计算类型),但包括普通字段和计算类的字段对象
     *
     * @param solutionStep SolutionStep 对象
     * @return 字段列表
     */
    private Map<String, Field> parseFields(SolutionStep solutionStep) {
        // Stages are visited in a fixed order (select, groupby, filter, having, join, sort,
        // compute), and later visits overwrite earlier entries with the same content. For example,
        // a column listed in select with an alias and also used as a compute param ends up as the
        // param-built Field, which has no alias or title.
        Map<String, Field> fieldMap = new HashMap<>();
        // 遍历各个阶段，提取字段信息

        if (solutionStep.getSelect() != null) {
            parseSelectFields(solutionStep.getSelect(), fieldMap);
        }
        if (solutionStep.getGroupby() != null) {
            parseGroupByFields(solutionStep.getGroupby(), fieldMap);
        }
        if (solutionStep.getFilter() != null) {
            parseFilterOrHavingFieldsForFieldType(solutionStep.getFilter(), fieldMap);
        }
        if (solutionStep.getHaving() != null) {
            parseFilterOrHavingFieldsForFieldType(solutionStep.getHaving(), fieldMap);
        }
        if (solutionStep.getJoin() != null) {
            parseJoinFields(solutionStep.getJoin(), fieldMap);
        }
        if (solutionStep.getSort() != null) {
            parseSortFields(solutionStep.getSort(), fieldMap);
        }
        if (solutionStep.getComputeList() != null && !solutionStep.getComputeList().isEmpty()) {
            parseComputeFieldsForFieldType(solutionStep.getComputeList(), fieldMap);
        }

        return fieldMap;
    }

    /**
     * 添加字段到字段列表(去重)
     *
     * @param fieldMap 字段Map
     * @param field    待添加的字段
     */
    private void addFieldToMap(Map<String, Field> fieldMap, Field field) {
        // Fields that are null or lack content are dropped. A repeated content key replaces the
        // earlier Field, so the last stage that mentions a column decides which Field object is
        // kept.
        if (field != null && field.getContent() != null) {
            fieldMap.put(field.getContent(), field);
        }
    }

    /**
     * 解析数据对象为字段对象
     *
     * @param baseObject BaseObject 对象
     * @return 字段对象
     */
    private Field parseDataObjectToField(BaseObject baseObject) {
        // Any contentType other than "field", such as "calculate", yields null. addFieldToMap
        // ignores null, so computed expressions never enter the field map directly.
        if (baseObject == null || !"field".equals(baseObject.getContentType())) {
            return null;
        }
        Field field = new Field();
        field.setDataType(baseObject.getDataType());
        field.setSource(baseObject.getSource());
        field.setContentType(baseObject.getContentType());
        field.setContent(baseObject.getContent());
        // Every Field built here starts with measure false; nothing in this class sets it to true.
        field.setMeasure(false); // 默认不是度量

        // 根据具体对象类型设置额外字段
        if (baseObject instanceof DataObject) {
            DataObject dataObject = (DataObject) baseObject;
            field.setAlias(dataObject.getAlias());
            field.setTitle(dataObject.getTitle());
        }

        return field;
    }

    /**
     * 解析 select 阶段字段
     *
     * @param select 字段列表
     * @param fieldMap 字段Map
     */
    private void parseSelectFields(List<Select> select, Map<String, Field> fieldMap) {
        // List elements are dereferenced directly, so each select item must be non-null; only its
        // data object may be null.
        for (Select selectItem : select) {
            Field field = parseDataObjectToField(selectItem.getDataObject());
            addFieldToMap(fieldMap, field);
        }
    }

    /**
     * 解析 groupby 阶段字段
     *
     * @param group 字段列表
     * @param fieldMap 字段Map
     */
    private void parseGroupByFields(List<GroupBy> group, Map<String, Field> fieldMap) {
        for (GroupBy groupByItem : group) {
            // GroupBy items are themselves BaseObjects, so they are converted directly rather than
            // through a nested data object.
            Field field = parseDataObjectToField(groupByItem);
            addFieldToMap(fieldMap, field);
        }
    }

    /**
     * 解析 filter 或 having 阶段字段 (只解析type为field类型的)
     *
     * @param filterOrHaving filter 或 having 对象
     * @param fieldMap 字段Map
     */
    private void parseFilterOrHavingFieldsForFieldType(Object filterOrHaving, Map<String, Field> fieldMap) {
        // Accepts Object so one routine serves both Filter and Having; any other type leaves
        // children null and adds nothing.
        List<FilterHavingChildren> children = null;

        // 获取 children 列表
        if (filterOrHaving instanceof Filter) {
            children = ((Filter) filterOrHaving).getChildren();
        } else if (filterOrHaving instanceof Having) {
            children = ((Having) filterOrHaving).getChildren();
        }

        if (children != null) {
            for (FilterHavingChildren child : children) {
                parseFilterHavingChildrenFieldsForFieldType(child, fieldMap);
            }
        }
    }

    /**
     * 递归解析 FilterHavingChildren 中的字段 (只解析type为field类型的)
     *
     * @param children FilterHavingChildren 对象
     * @param fieldMap 字段Map
     */
    private void parseFilterHavingChildrenFieldsForFieldType(FilterHavingChildren children, Map<String, Field> fieldMap) {
        // Null nodes end this branch of the recursion quietly, which also covers null entries
        // inside nested children lists.
        if (children == null) {
            return;
        }

        // 解析 left 字段
        Field leftField = parseDataObjectToField(children.getLeft());
        addFieldToMap(fieldMap, leftField);

        // 解析 right 字段列表
        if (children.getRight() != null) {
            // Each right-hand operand is checked on its own; operands whose contentType is not
            // "field" produce null and are skipped.
            for (FilterHavingChildrenRight right : children.getRight()) {
                Field rightField = parseDataObjectToField(right.getDataObject());
                addFieldToMap(fieldMap, rightField);
            }
        }

        // 递归解析子条件
        if (children.getChildren() != null) {
            // Recurses into nested condition groups to any depth the input has, feeding every
            // level into the same map.
            for (FilterHavingChildren subChild : children.getChildren()) {
                parseFilterHavingChildrenFieldsForFieldType(subChild, fieldMap);
            }
        }
    }

    /**
     * 解析 join 阶段字段
     *
     * @param join 字段列表
     * @param fieldMap 字段Map
     */
    private void parseJoinFields(List<Join> join, Map<String, Field> fieldMap) {
        // Unlike the other stage parsers, this one also tolerates a null list and null join
        // entries.
        if (join == null) {
            return;
        }

        for (Join joinItem : join) {
            if (joinItem != null && joinItem.getOn() != null) {
                // Each on condition contributes both its left and right sides, so both columns of
                // a join key are recorded.
                for (On on : joinItem.getOn()) {
                    // 解析 left 字段
                    Field leftField = parseDataObjectToField(on.getLeft());
                    addFieldToMap(fieldMap, leftField);

                    // 解析 right 字段
                    Field rightField = parseDataObjectToField(on.getRight());
                    addFieldToMap(fieldMap, rightField);
                }
            }
        }
    }

    /**
     * 解析 sort 阶段字段
     *
     * @param sort 字段列表
     * @param fieldMap 字段Map
     */
    private void parseSortFields(List<Sort> sort, Map<String, Field> fieldMap) {
        // Each sort item must be non-null; a null data object is turned into a null Field and
        // skipped.
        for (Sort sortItem : sort) {
            Field field = parseDataObjectToField(sortItem.getDataObject());
            addFieldToMap(fieldMap, field);
        }
    }

    /**
     * 解析 compute 阶段字段 (只解析type为field类型的)
     *
     * @param computeList 字段列表
     * @param fieldMap 字段Map
     */
    private void parseComputeFieldsForFieldType(JSONObject computeList, Map<String, Field> fieldMap) {
        // 遍历 computeList 中的所有计算规则
        for (String computeFieldName : computeList.keySet()) {
            // computeList maps a calculated field's name to its rule list; values that are not a
            // List are ignored.
            Object computeRules = computeList.get(computeFieldName);

            // 处理 List<Map<String, Object>> 类型
            if (computeRules instanceof List) {
                // fastjson parses a JSON array as a JSONArray (a List) and a JSON object as a
                // JSONObject (a Map), which is what makes this unchecked cast hold for input bound
                // from JSON.
                List<Map<String, Object>> rules = (List<Map<String, Object>>) computeRules;
                // Every rule of every compute entry is scanned, whether or not any clause
                // references it, so fields used only inside compute params still reach the map.
                rules.forEach(rule -> parseComputeRuleParamsForFieldType(rule, fieldMap));
            }
        }
    }

    /**
     * 解析计算规则中的参数
     *
     * @param rule 计算规则
     * @param fieldMap 字段Map
     */
    private void parseComputeRuleParamsForFieldType(Map<String, Object> rule, Map<String, Field> fieldMap) {
        // 检查规则中是否有 params 字段
        Object params = rule.get("params");
        // A rule without params, or with a non-list params value, contributes nothing.
        if (params instanceof List) {
            List<Map<String, Object>> paramList = (List<Map<String, Object>>) params;

            paramList.forEach(param -> {
                Field paramField = createFieldFromParamForFieldType(param);
                if (paramField != null) {
                    addFieldToMap(fieldMap, paramField);
                }
            });
        }
    }

    /**
     * 从参数中创建 Field 对象 (只处理type为field类型的)
     *
     * @param param 参数
     * @return Field 对象
     */
    private Field createFieldFromParamForFieldType(Map<String, Object> param) {
        // 检查参数类型是否为 field 类型
        if (param != null && "field".equals(param.get("contentType"))) {
            // Values are cast to String, so a non-string dataType, source, contentType or content
            // throws ClassCastException. Unlike DataObject-based fields, no alias or title is set.
            Field field = new Field();
            field.setDataType((String) param.get("dataType"));
            field.setSource((String) param.get("source"));
            field.setContentType((String) param.get("contentType"));
            field.setContent((String) param.get("content"));
            field.setMeasure(false); // 默认不是度量
            return field;
        }
        return null;
    }

    /**
     * Select 阶段定义解析
     *
     * @param selectList Select 阶段初始数据
     * @param computeList Select 阶段计算行字段初始数据
     * @return Definition 列表
     */
    private List<Definition> parseSelectDefinition(List<Select> selectList, JSONObject computeList) {
        // Returns an empty list rather than null, so createDefinition always receives a list.
        List<Definition> childDefinitions = new ArrayList<>();
        if (selectList == null) {
            return childDefinitions;
        }
        for (Select select : selectList) {
            // No contentType check is made here: recursiveParseCalculate returns null for
            // non-"calculate" objects, so only computed select items produce Definitions.
            if (select.getDataObject() != null) {
                // 递归解析结构
                Definition calculateDef = recursiveParseCalculate(select.getDataObject(), computeList);
                if (calculateDef != null) {
                    childDefinitions.add(calculateDef);
                }
            }
        }
        return childDefinitions;
    }

    /**
     * Filter 阶段定义解析
     *
     * @param filter Filter 阶段初始数据
     * @param computeList Filter阶段计算行字段初始数据
     * @return Definition 列表
     */
    private List<Definition> parseFilterDefinition(Filter filter, JSONObject computeList) {
        List<Definition> childDefinitions = new ArrayList<>();
        if (filter == null || filter.getChildren() == null) {
            return childDefinitions;
        }
        // Definitions from every nesting level are flattened into one list under the FILTER node,
        // in depth-first order.
        for (FilterHavingChildren child : filter.getChildren()) {
            // 递归解析 FilterHavingChildren 中的字段
            List<Definition> childDefs = parseCalculateFieldsInFilterChildren(child, computeList);
            childDefinitions.addAll(childDefs);
        }

        return childDefinitions;
    }

    /**
     * 递归解析 FilterHavingChildren 中的计算字段
     *
     * @param children FilterHavingChildren 对象
     * @return Definition 列表
     */
    private List<Definition> parseCalculateFieldsInFilterChildren(FilterHavingChildren children, JSONObject computeList) {
        List<Definition> childDefinitions = new ArrayList<>();
        if (children == null) {
            return childDefinitions;
        }

        // The result is ordered as this node's left operand, then its right operands in order,
        // then each sub-condition's results.
        if (children.getLeft() != null && "calculate".equals(children.getLeft().getContentType())) {
            // left 字段是计算字段
            Definition calculateDef = recursiveParseCalculate(children.getLeft(), computeList);
            if (calculateDef != null) {
                childDefinitions.add(calculateDef);
            }
        }

        if (children.getRight() != null) {
            for (FilterHavingChildrenRight right : children.getRight()) {
                if (right.getDataObject() != null && "calculate".equals(right.getDataObject().getContentType())) {
                    Definition calculateDef = recursiveParseCalculate(right.getDataObject(), computeList);
                    if (calculateDef != null) {
                        childDefinitions.add(calculateDef);
                    }
                }
            }
        }

        // Recursing here keeps the calculated fields of nested condition groups in the same flat
        // list as their parent's.
        if (children.getChildren() != null) {
            for (FilterHavingChildren subChild : children.getChildren()) {
                // 递归计算字段
                List<Definition> subChildDefs = parseCalculateFieldsInFilterChildren(subChild, computeList);
                childDefinitions.addAll(subChildDefs);
            }
        }

        return childDefinitions;
    }

    /**
     * 解析 CGroup By 定义
     * @param groupByList GroupBy 定义列表
     * @param computeList Compute 定义对象
     * @return 定义列表
     */
    private List<Definition> parseCGroupByDefinition(List<GroupBy> groupByList, JSONObject computeList) {
        List<Definition> childDefinitions = new ArrayList<>();
        if (groupByList == null) {
            return childDefinitions;
        }
        for (GroupBy groupBy : groupByList) {
            // Group-by items are BaseObjects themselves, so their contentType is checked directly
            // before resolving.
            if ("calculate".equals(groupBy.getContentType())) {
                // 递归解析结构
                Definition calculateDef = recursiveParseCalculate(groupBy, computeList);
                if (calculateDef != null) {
                    childDefinitions.add(calculateDef);
                }
            }
        }
        return childDefinitions;
    }

    /**
     * 解析 Having 定义
     * @param having Having 定义对象
     * @param computeList Compute 定义对象
     * @return 定义列表
     */
    private List<Definition> parseHavingDefinition(Having having, JSONObject computeList) {
        List<Definition> childDefinitions = new ArrayList<>();
        if (having == null || having.getChildren() == null) {
            return childDefinitions;
        }
        // Having conditions share the filter-tree walker, so the same left/right/children
        // traversal and ordering apply.
        for (FilterHavingChildren child : having.getChildren()) {
            // 递归解析 FilterHavingChildren 中的字段
            List<Definition> childDefs = parseCalculateFieldsInFilterChildren(child, computeList);
            childDefinitions.addAll(childDefs);
        }
        return childDefinitions;
    }

    /**
     * Sort 阶段定义解析
     *
     * @param sortList Sort 阶段初始数据
     * @param computeList Sort阶段计算行字段初始数据
     * @return Definition 列表
     */
    private List<Definition> parseSortDefinition(List<Sort> sortList, JSONObject computeList) {
        List<Definition> childDefinitions = new ArrayList<>();
        if (sortList == null) {
            return childDefinitions;
        }
        for (Sort sort : sortList) {
            // Sort entries with a null data object or a non-"calculate" contentType are skipped.
            if (sort.getDataObject() != null && "calculate".equals(sort.getDataObject().getContentType())) {
                // 递归解析结构
                Definition calculateDef = recursiveParseCalculate(sort.getDataObject(), computeList);
                if (calculateDef != null) {
                    childDefinitions.add(calculateDef);
                }
            }
        }
        return childDefinitions;
    }

    /**
     * 递归解析计算字段定义
     *
     * @param dataObject 当前数据对象
     * @param computeList 计算行字段模板数据
     * @return Definition 对象
     */
    private Definition recursiveParseCalculate(BaseObject dataObject, JSONObject computeList) {
        // 判断是否可以继续递归
        if (!"calculate".equals(dataObject.getContentType())) {
            // dataObject must be non-null; a non-"calculate" object ends the recursion.
            return null;
        }
        // 获取计算字段名称
        String calculateFieldName = dataObject.getContent();
        // The content string is the lookup key; a name that is not a key of computeList yields no
        // Definition.
        if (calculateFieldName == null || computeList == null || !computeList.containsKey(calculateFieldName)) {
            return null;
        }
        Object computeRules = computeList.get(calculateFieldName);
        if (computeRules instanceof List) {
            List<Map<String, Object>> rules = (List<Map<String, Object>>) computeRules;
            if (rules.isEmpty()) {
                return null;
            } else if (rules.size() == 1) {
                return parseRuleToDefinition(rules.get(0), computeList, rules);
            } else {
                // 优先查找newField属性等于calculateFieldName的那条数据
                Map<String, Object> targetRule = null;
                // For example, with rules whose newField values are a, t and b, name "t" selects
                // the second rule, while name "x" matches none and falls back to the third rule,
                // b.
                for (Map<String, Object> rule : rules) {
                    String newField = (String) rule.get("newField");
                    if (calculateFieldName.equals(newField)) {
                        targetRule = rule;
                        break;
                    }
                }
                
                if (targetRule == null) {
                    // 如果没有找到newField等于calculateFieldName的规则,使用最后一条规则
                    targetRule = rules.get(rules.size() - 1);
                }
                
                // The whole rule list is passed as the local context, so params can resolve to
                // sibling rules before consulting computeList.
                return parseRuleToDefinition(targetRule, computeList, rules);
            }
        }

        // A computeList value that is not a List cannot be resolved and produces no Definition.
        return null;
    }

    /**
     * 将单个规则解析为Definition对象
     * @param rule 规则对象
     * @param computeList compute模板数据
     * @param localRules 当前查询的规则列表（用于在本地规则中查找子计算）
     * @return Definition对象
     */
    private Definition parseRuleToDefinition(Map<String, Object> rule, JSONObject computeList, List<Map<String, Object>> localRules) {
        Definition calculateDef = new Definition();
        calculateDef.setDefinitionType(PlanTypeEnum.CALCULATE.getType());
        // The raw rule map becomes this node's schema, including its params and newField.
        calculateDef.setSchema(new JSONObject(rule));

        List<Definition> childDefs = new ArrayList<>();
        Object params = rule.get("params");
        if (params instanceof List) {
            List<Map<String, Object>> paramList = (List<Map<String, Object>>) params;
            for (Map<String, Object> param : paramList) {
                // Only params whose contentType is "calculate" become child definitions;
                // field-type params were already collected by parseFields.
                String contentType = (String) param.get("contentType");
                if ("calculate".equals(contentType)) {
                    // 递归处理子计算字段
                    String paramContent = (String) param.get("content");
                    
                    // 首先在本地规则中查找
                    Definition localDef = findInLocalRules(paramContent, localRules, computeList);
                    if (localDef != null) {
                        childDefs.add(localDef);
                        continue;
                    }
                    
                    // 如果本地没找到，再使用原来的递归方法
                    if (paramContent != null && computeList.containsKey(paramContent)) {
                        // Wrapping the param as a BaseObject lets recursiveParseCalculate apply
                        // the same contentType and lookup checks it uses for clause objects.
                        BaseObject tempDataObject = createBaseObjectFromParam(param);
                        Definition calculateParamDef = recursiveParseCalculate(tempDataObject, computeList);
                        if (calculateParamDef != null) {
                            childDefs.add(calculateParamDef);
                        }
                    }
                }
            }
        }
        // Set even when empty, so a rule with no calculated params still has a non-null child
        // list.
        calculateDef.setChildDefinition(childDefs);
        return calculateDef;
    }
    
    /**
     * 在本地规则列表中查找指定的计算字段
     * @param fieldName 字段名
     * @param localRules 本地规则列表
     * @param computeList 完整的compute数据
     * @return 如果找到则返回Definition对象，否则返回null
     */
    private Definition findInLocalRules(String fieldName, List<Map<String, Object>> localRules, JSONObject computeList) {
        // A null name (param without content) cannot match any newField, so the caller falls back
        // to the computeList path, where the same null then yields nothing.
        if (localRules == null || fieldName == null) {
            return null;
        }
        
        // 在本地规则中查找newField属性等于fieldName的规则
        for (Map<String, Object> rule : localRules) {
            String newField = (String) rule.get("newField");
            // The first rule with a matching newField wins; later duplicates are never reached.
            if (fieldName.equals(newField)) {
                // 找到了，递归解析这个规则
                return parseRuleToDefinition(rule, computeList, localRules);
            }
        }
        
        return null;
    }
    
    /**
     * 从参数Map创建BaseObject对象
     */
    private BaseObject createBaseObjectFromParam(Map<String, Object> param) {
        // Anonymous adapter whose getters and setters read and write the param map directly, so
        // any setter call changes the underlying rule params.
        return new BaseObject() {
            @Override
            public String getDataType() {
                return (String) param.get("dataType");
            }

            @Override
            public void setDataType(String dataType) {
                param.put("dataType", dataType);
            }

            @Override
            public String getSource() {
                return (String) param.get("source");
            }

            @Override
            public void setSource(String source) {
                param.put("source", source);
            }

            @Override
            public String getContentType() {
                return (String) param.get("contentType");
            }

            @Override
            public void setContentType(String contentType) {
                param.put("contentType", contentType);
            }

            @Override
            public String getContent() {
                return (String) param.get("content");
            }

            @Override
            public void setContent(String content) {
                param.put("content", content);
            }
        };
    }

    /**
     * 解析定义
     * @param solutionStep 步骤数据
     * @return 定义
     */
    private Definition parseDefinition(SolutionStep solutionStep) {
        // 创建根节点(STEP类型)
        Definition stepDefinition = createDefinition(PlanTypeEnum.STEP, solutionStep.getDatasetObject(), null);
        // The children follow the fixed order SELECT, FILTER, JOIN, GROUP, HAVING, SORT, LIMIT,
        // UNION, then DISTINCT. Absent clauses are simply omitted, so a child's position does not
        // identify its type.
        List<Definition> childDefinitions = new ArrayList<>();
        // One computeList is shared by every clause, so the same calculated name resolves to the
        // same rule wherever it appears.
        JSONObject computeList = solutionStep.getComputeList();

        // 按顺序添加子节点,只有存在数据时才创建定义
        addDefinitionIfPresent(childDefinitions, solutionStep.getSelect(), PlanTypeEnum.SELECT,
                            () -> parseSelectDefinition(solutionStep.getSelect(), computeList));

        addDefinitionIfPresent(childDefinitions, solutionStep.getFilter(), PlanTypeEnum.FILTER,
                            () -> parseFilterDefinition(solutionStep.getFilter(), computeList));

        // JOIN is passed no supplier, so its node carries only its schema and an empty child list.
        addDefinitionIfPresent(childDefinitions, solutionStep.getJoin(), PlanTypeEnum.JOIN, null);

        // 解析分组信息
        addDefinitionIfPresent(childDefinitions, solutionStep.getGroupby(), PlanTypeEnum.GROUP,
                () -> parseCGroupByDefinition(solutionStep.getGroupby(), computeList));
        // 解析分组后过滤条件
        addDefinitionIfPresent(childDefinitions, solutionStep.getHaving(), PlanTypeEnum.HAVING,
                () -> parseHavingDefinition(solutionStep.getHaving(), computeList));

        // Only sort items with calculated data objects contribute children; plain sort fields
        // leave the SORT node with an empty child list.
        addDefinitionIfPresent(childDefinitions, solutionStep.getSort(), PlanTypeEnum.SORT,
                            () -> parseSortDefinition(solutionStep.getSort(), computeList));

        // LIMIT and UNION are likewise recorded as schema-only nodes with empty children.
        addDefinitionIfPresent(childDefinitions, solutionStep.getLimit(), PlanTypeEnum.LIMIT, null);
        addDefinitionIfPresent(childDefinitions, solutionStep.getUnion(), PlanTypeEnum.UNION, null);

        // 如果distinct为true,添加DISTINCT节点
        if (solutionStep.isDistinct()) {
            // Distinct is a boolean, which isDataPresent would count as present even when false,
            // so it is checked explicitly and given a small synthetic schema.
            JSONObject distinctObj = new JSONObject();
            distinctObj.put("distinct", true);
            childDefinitions.add(createDefinition(PlanTypeEnum.DISTINCT, distinctObj, null));
        }

        // The STEP root's own schema is the datasetObject serialized as JSON; it is null when the
        // step has no datasetObject.
        stepDefinition.setChildDefinition(childDefinitions);
        return stepDefinition;
    }

    /**
     * 添加非空的定义节点到子节点列表
     */
    private void addDefinitionIfPresent(List<Definition> childDefinitions, Object data,
                                     PlanTypeEnum type, ChildDefinitionSupplier childSupplier) {
        // The supplier runs only after the data check passes, so child parsing never happens for
        // an absent clause.
        if (isDataPresent(data)) {
            List<Definition> childDefs = childSupplier != null ? childSupplier.get() : null;
            childDefinitions.add(createDefinition(type, data, childDefs));
        }
    }

    /**
     * 检查数据是否存在
     */
    private boolean isDataPresent(Object data) {
        if (data == null) {
            return false;
        }
        // Empty lists count as absent. Any other non-null object, such as a Filter or Having with
        // no children, counts as present and still gets a node.
        if (data instanceof List) {
            return !((List<?>) data).isEmpty();
        }
        return true;
    }

    /**
     * 创建定义节点
     */
    private Definition createDefinition(PlanTypeEnum type, Object schema, List<Definition> childDefs) {
        Definition definition = new Definition();
        definition.setDefinitionType(type.getType());
        // The schema is a fresh JSON tree produced by toJsonSchema, not the bean object itself.
        definition.setSchema(toJsonSchema(schema));
        // Children are never null, so code walking the definition tree can iterate them without
        // checks.
        definition.setChildDefinition(childDefs != null ? childDefs : new ArrayList<>());
        return definition;
    }

    /**
     * 将对象转换为JSON schema
     */
    private Object toJsonSchema(Object obj) {
        if (obj == null) {
            return null;
        }
        // The JSON string round trip turns bean objects into plain fastjson trees: a List becomes
        // a JSONArray, and anything else is parsed as a JSONObject.
        String jsonString = JSONObject.toJSONString(obj);
        if (obj instanceof List) {
            return JSONArray.parseArray(jsonString);
        }
        return JSONObject.parseObject(jsonString);
    }

    /**
     * 定义子节点提供者接口
     */
    @FunctionalInterface
    private interface ChildDefinitionSupplier {
        /**
         * Lets parseDefinition defer each clause's child parsing until addDefinitionIfPresent
         * confirms the clause has data; passing null means the clause gets no child definitions.
         */
        List<Definition> get();
    }

}
