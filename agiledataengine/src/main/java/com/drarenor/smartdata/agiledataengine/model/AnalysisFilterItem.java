package com.drarenor.smartdata.agiledataengine.model;

import com.alibaba.fastjson.JSON;
import com.drarenor.smartdata.agiledataengine.metric.model.ConditionItem;
import com.drarenor.smartdata.agiledataengine.metric.model.DataObject;
import com.drarenor.smartdata.agiledataengine.metric.model.FilterItem;
import com.drarenor.smartdata.agiledataengine.metric.model.GroupbyItem;
import com.drarenor.smartdata.agiledataengine.metric.model.LimitItem;
import com.drarenor.smartdata.agiledataengine.metric.model.SelectItem;
import com.drarenor.smartdata.agiledataengine.metric.model.SolutionStepItem;
import com.drarenor.smartdata.agiledataengine.metric.model.SortItem;
import com.drarenor.smartdata.agiledataengine.service.AdeService;
import com.drarenor.smartdata.agiledataengine.util.ChartConvertUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * 步骤筛选分析：最后一步的筛选、排序、分页与分组控件。
 * The engine builds it for the answer; the front end sends it back changed, and the step whose
 * alias equals id takes the filter, sort and limit values, while groupBy and cube drive drilling.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AnalysisFilterItem implements Serializable {

    private static final long serialVersionUID = -4217753860516735013L;

    private static final Logger LOGGER = LoggerFactory.getLogger(AnalysisFilterItem.class);

    private static final Set<String> NUMBER_TYPES = new LinkedHashSet<>(Arrays.asList("number", "numeric", "decimal", "integer", "int", "long", "double"));

    private static final Set<String> DATE_TYPES = new LinkedHashSet<>(Arrays.asList("datetime", "date"));

    private static final Set<String> LOWER_BOUND = new LinkedHashSet<>(Arrays.asList("gt", "gte"));

    private static final Set<String> UPPER_BOUND = new LinkedHashSet<>(Arrays.asList("lt", "lte"));

    /**
     * 步骤别名
     */
    private String id;

    /**
     * 上卷/下钻，由前端传入
     */
    private DataCenterCube cube;

    /**
     * 筛选
     */
    private DataFilter filter;

    /**
     * 排序
     */
    private List<DataFilterItem> sort;

    /**
     * 分页
     */
    private DataFilterItem limit;

    /**
     * 分组
     */
    private DataFilterItem groupBy;

    /**
     * For a step before the last: takes the step's alias as id and, when the step groups, its
     * group control. A later step's call overwrites both.
     *
     * @param dataModels 字段名 → 显示名称
     * @param step       步骤（SolutionStepItem的JSON形式）
     * @param locale     语言
     */
    public void buildStepAndGroup(Map<String, Object> dataModels, Map<String, Object> step, String locale) {
        SolutionStepItem stepItem = toStepItem(step);
        if (stepItem == null) {
            return;
        }
        this.id = stepItem.getAlias();
        DataFilterItem group = buildGroupItem(dataModels, stepItem, locale);
        if (group != null) {
            this.groupBy = group;
        }
    }

    /**
     * For the last step: id and group as in buildStepAndGroup, plus the filter controls for the
     * step's constant conditions, the sort controls and the limit control. Text conditions get
     * their choices from the distinct values of the field, fetched through adeService.
     *
     * @param dataModels 字段名 → 显示名称
     * @param step       最后一步（SolutionStepItem的JSON形式）
     * @param locale     语言
     * @param context    上下文，用于查询选项
     * @param adeService 取数服务
     */
    public void buildLastStep(Map<String, Object> dataModels, Map<String, Object> step, String locale, Context context, AdeService adeService) {
        SolutionStepItem stepItem = toStepItem(step);
        if (stepItem == null) {
            return;
        }
        buildStepAndGroup(dataModels, step, locale);
        this.filter = new DataFilter(buildFilterItems(dataModels, stepItem, context, adeService));
        this.sort = buildSortItems(dataModels, stepItem);
        this.limit = buildLimitItem(stepItem, locale);
    }

    private static SolutionStepItem toStepItem(Map<String, Object> step) {
        if (CollectionUtils.isEmpty(step)) {
            return null;
        }
        return JSON.parseObject(JSON.toJSONString(step), SolutionStepItem.class);
    }

    private static String titleOf(Map<String, Object> dataModels, String field) {
        Object title = dataModels == null || field == null ? null : dataModels.get(field);
        return title == null ? field : String.valueOf(title);
    }

    /**
     * Options are the grouped fields (selected) followed by the other non-numeric select columns
     * (not selected); the default value is the grouped fields joined by commas. A step without
     * groupby gives null.
     */
    private static DataFilterItem buildGroupItem(Map<String, Object> dataModels, SolutionStepItem stepItem, String locale) {
        if (CollectionUtils.isEmpty(stepItem.getGroupby())) {
            return null;
        }
        Map<String, OptionItem> options = new LinkedHashMap<>();
        for (GroupbyItem groupbyItem : stepItem.getGroupby()) {
            if (groupbyItem != null && StringUtils.hasText(groupbyItem.getContent())) {
                options.putIfAbsent(groupbyItem.getContent(), OptionItem.build(groupbyItem.getContent(), titleOf(dataModels, groupbyItem.getContent())));
            }
        }
        if (options.isEmpty()) {
            return null;
        }
        String defaultValue = String.join(",", options.keySet());
        if (!CollectionUtils.isEmpty(stepItem.getSelect())) {
            for (SelectItem selectItem : stepItem.getSelect()) {
                DataObject dataObject = selectItem == null ? null : selectItem.getDataObject();
                if (dataObject == null || !StringUtils.hasText(dataObject.getContent())
                        || NUMBER_TYPES.contains(String.valueOf(dataObject.getDataType()).toLowerCase())) {
                    continue;
                }
                options.putIfAbsent(dataObject.getContent(), new OptionItem(titleOf(dataModels, dataObject.getContent()), dataObject.getContent(), false));
            }
        }
        DataFilterItem group = DataFilterItem.buildGroup(locale);
        group.setDefaultValue(defaultValue);
        group.setOptions(new ArrayList<>(options.values()));
        return group;
    }

    /**
     * One control per condition on a field compared with constants. A field with both a lower
     * (gt/gte) and an upper (lt/lte) bound becomes one range control when it is a date or a
     * number. A repeated field gets its occurrence number as key prefix, so each control still
     * names its field.
     */
    private static List<DataFilterItem> buildFilterItems(Map<String, Object> dataModels, SolutionStepItem stepItem, Context context, AdeService adeService) {
        List<DataFilterItem> items = new ArrayList<>(4);
        if (stepItem.getFilter() == null || CollectionUtils.isEmpty(stepItem.getFilter().getChildren())) {
            return items;
        }
        List<FilterItem.FilterPart> parts = new ArrayList<>(4);
        collectConstantParts(stepItem.getFilter().getChildren(), parts);

        // Lower and upper bounds of date and number fields, for range controls.
        Map<String, String> lowers = new HashMap<>(4);
        Map<String, String> uppers = new HashMap<>(4);
        for (FilterItem.FilterPart part : parts) {
            String dataType = String.valueOf(part.getLeft().getDataType()).toLowerCase();
            if ((DATE_TYPES.contains(dataType) || NUMBER_TYPES.contains(dataType)) && part.getRight().size() == 1) {
                String value = part.getRight().get(0).getDataObject().getContent();
                if (LOWER_BOUND.contains(part.getOperator())) {
                    lowers.putIfAbsent(part.getLeft().getContent(), value);
                } else if (UPPER_BOUND.contains(part.getOperator())) {
                    uppers.putIfAbsent(part.getLeft().getContent(), value);
                }
            }
        }

        Set<String> ranged = new LinkedHashSet<>(4);
        Map<String, Integer> occurrences = new HashMap<>(4);
        for (FilterItem.FilterPart part : parts) {
            ConditionItem left = part.getLeft();
            String key = left.getContent();
            String title = titleOf(dataModels, key);
            String op = part.getOperator();
            String dataType = String.valueOf(left.getDataType()).toLowerCase();
            boolean isRange = lowers.containsKey(key) && uppers.containsKey(key)
                    && (LOWER_BOUND.contains(op) || UPPER_BOUND.contains(op));
            if (isRange) {
                if (ranged.add(key)) {
                    items.add(DATE_TYPES.contains(dataType)
                            ? DataFilterItem.buildRangeDate(key, title, lowers.get(key), uppers.get(key))
                            : DataFilterItem.buildRangeNum(key, title, lowers.get(key), uppers.get(key)));
                }
                continue;
            }
            int occurrence = occurrences.merge(key, 1, Integer::sum) - 1;
            String value = CollectionUtils.isEmpty(part.getRight()) ? null : part.getRight().get(0).getDataObject().getContent();
            if ("is_null".equals(op) || "is_not_null".equals(op)) {
                items.add(DataFilterItem.buildNumSelect(key, title, "is_null".equals(op) ? "null" : "not_null", false, op));
            } else if ("pm".equals(op) || "sm".equals(op) || "fm".equals(op)) {
                items.add(DataFilterItem.buildInput(key, title, part.getRight(), op, occurrence == 0 ? -1 : occurrence));
            } else if (DATE_TYPES.contains(dataType)) {
                items.add(DataFilterItem.buildDate(key, title, value, op));
            } else if (NUMBER_TYPES.contains(dataType)) {
                if ("in".equals(op) || "nin".equals(op)) {
                    items.add(DataFilterItem.buildMultiNum(key, title, part.getRight(), op));
                } else {
                    items.add(DataFilterItem.buildSingleNum(key, title, value, op));
                }
            } else if ("eq".equals(op) || "neq".equals(op) || "in".equals(op) || "nin".equals(op)) {
                List<String> selectData = new ArrayList<>(part.getRight().size());
                for (FilterItem.ConditionItemWrap wrap : part.getRight()) {
                    selectData.add(wrap.getDataObject().getContent());
                }
                items.add(DataFilterItem.buildTextSelect(key, title, queryOptions(stepItem, left, context, adeService),
                        selectData, "in".equals(op) || "nin".equals(op), op));
            } else {
                items.add(DataFilterItem.buildText(key, title, op));
            }
        }
        return items;
    }

    /**
     * Flattens nested condition groups and keeps the conditions whose left side is a field and
     * whose right side, if any, holds only constants.
     */
    private static void collectConstantParts(List<FilterItem.FilterPart> children, List<FilterItem.FilterPart> parts) {
        for (FilterItem.FilterPart part : children) {
            if (part == null) {
                continue;
            }
            if (!CollectionUtils.isEmpty(part.getChildren())) {
                collectConstantParts(part.getChildren(), parts);
            }
            if (part.getLeft() == null || !StringUtils.hasText(part.getLeft().getContent()) || !StringUtils.hasText(part.getOperator())) {
                continue;
            }
            boolean nullCheck = "is_null".equals(part.getOperator()) || "is_not_null".equals(part.getOperator());
            if (CollectionUtils.isEmpty(part.getRight())) {
                if (nullCheck) {
                    part.setRight(Collections.emptyList());
                    parts.add(part);
                }
                continue;
            }
            boolean constants = part.getRight().stream().allMatch(wrap -> wrap != null && wrap.getDataObject() != null
                    && "const".equals(wrap.getDataObject().getContentType()));
            if (constants) {
                parts.add(part);
            }
        }
    }

    /**
     * The distinct values of the condition's field, read from the same source as the step: the
     * steps before it run first, then one step that selects the field alone with distinct. Each
     * option row holds the value as text under the field name. Any failure gives no options.
     */
    private static List<Map> queryOptions(SolutionStepItem stepItem, ConditionItem left, Context context, AdeService adeService) {
        List<Map> options = new ArrayList<>();
        if (context == null || adeService == null || context.getBizParams() == null || stepItem.getDatasetObject() == null) {
            return options;
        }
        try {
            List<SolutionStepItem> steps = new ArrayList<>(4);
            List<SolutionStepItem> allSteps = context.getBizParams().getSolutionStepItems();
            if (!CollectionUtils.isEmpty(allSteps)) {
                for (SolutionStepItem item : allSteps) {
                    if (item.getAlias() != null && item.getAlias().equals(stepItem.getAlias())) {
                        break;
                    }
                    steps.add(JSON.parseObject(JSON.toJSONString(item), SolutionStepItem.class));
                }
            }
            DataObject field = new DataObject(left.getContent(), "field", left.getDataType(), left.getSource(),
                    left.getContent(), left.getContent(), null);
            SolutionStepItem optionStep = new SolutionStepItem();
            optionStep.setAlias(stepItem.getAlias());
            optionStep.setDatasetObject(stepItem.getDatasetObject());
            optionStep.setSelect(Collections.singletonList(new SelectItem(field, stepItem.getDatasetObject())));
            optionStep.setDistinct(true);
            steps.add(optionStep);

            String actionId = CollectionUtils.isEmpty(context.getPullData()) ? null : context.getPullData().get(0).getActionId();
            Object result = adeService.queryTransDataByMetric(context, steps, actionId, "getData");
            for (Map<String, Object> row : ChartConvertUtil.parseDataList(result)) {
                Object value = row == null ? null : row.get(left.getContent());
                if (value != null) {
                    Map<String, String> option = new HashMap<>(2);
                    option.put(left.getContent(), String.valueOf(value));
                    options.add(option);
                }
            }
        } catch (Exception e) {
            LOGGER.error("查询筛选选项失败，字段：{}，错误原因：{}", left.getContent(), e.getMessage());
        }
        return options;
    }

    /**
     * Sort entries sharing an order go into one control, e.g. a and b ascending give the key
     * "a,b" and the text "按 A,B ${label}".
     */
    private static List<DataFilterItem> buildSortItems(Map<String, Object> dataModels, SolutionStepItem stepItem) {
        List<DataFilterItem> items = new ArrayList<>(2);
        if (CollectionUtils.isEmpty(stepItem.getSort())) {
            return items;
        }
        Map<String, List<String>> fieldsByOrder = new LinkedHashMap<>(2);
        for (SortItem sortItem : stepItem.getSort()) {
            if (sortItem == null || sortItem.getDataObject() == null || !StringUtils.hasText(sortItem.getDataObject().getContent())) {
                continue;
            }
            String order = "asc".equalsIgnoreCase(sortItem.getOrder()) ? "asc" : "desc";
            fieldsByOrder.computeIfAbsent(order, k -> new ArrayList<>(2)).add(sortItem.getDataObject().getContent());
        }
        for (Map.Entry<String, List<String>> entry : fieldsByOrder.entrySet()) {
            List<String> titles = new ArrayList<>(entry.getValue().size());
            for (String field : entry.getValue()) {
                titles.add(titleOf(dataModels, field));
            }
            items.add(DataFilterItem.buildSort("按", String.join(",", entry.getValue()), String.join(",", titles), entry.getKey()));
        }
        return items;
    }

    /**
     * The row count of the step's limit: start 0 and end 19 give 20. No end position gives null.
     */
    private static DataFilterItem buildLimitItem(SolutionStepItem stepItem, String locale) {
        LimitItem limitItem = stepItem.getLimit();
        if (limitItem == null || limitItem.getEndPos() == null) {
            return null;
        }
        int start = limitItem.getStartPos() == null ? 0 : limitItem.getStartPos();
        return DataFilterItem.buildLimit(locale, limitItem.getEndPos() - start + 1);
    }
}
