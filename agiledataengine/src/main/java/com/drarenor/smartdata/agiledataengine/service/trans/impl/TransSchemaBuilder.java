/*
 * Translates recast definitions into a MicroTrans whose step list the engine runs in order; each
 * recast is a map keyed by name with condition, fields, rule or type entries. Every result starts
 * with a spread step and a truncateKey step. The recasts are then sorted into a fixed type order
 * and empty ones are skipped. Each remaining recast adds one or two steps, each named with a type
 * prefix plus a running counter, and the final step list yields the MicroTrans order list.
 */
package com.drarenor.smartdata.agiledataengine.service.trans.impl;

import com.drarenor.smartdata.agiledataengine.dto.trans.element.GroupElement;
import com.drarenor.smartdata.agiledataengine.dto.trans.element.MicroTrans;
import com.drarenor.smartdata.agiledataengine.dto.trans.element.Statistic;
import com.drarenor.smartdata.agiledataengine.dto.trans.element.StepElement;
import com.drarenor.smartdata.agiledataengine.service.trans.ITransSchemaBuilder;
import com.drarenor.smartdata.agiledataengine.util.JsonUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class TransSchemaBuilder implements ITransSchemaBuilder {
    @Override
    public MicroTrans buildTransByRecast(List<Map<String, Object>> recasts) {
        MicroTrans microTrans = new MicroTrans();
        List<StepElement> stepElements = new ArrayList<>();
        // A single counter serves all step names. The pre-increment in the first name makes
        // spread_1 and truncateKey_1 share index 1, and each later step takes the next number.
        int stepIndex = 0;

        //构建默认的处理Trans
        stepElements.add(StepElement.buildSpread("spread_" + ++stepIndex));
        stepElements.add(StepElement.buildTruncateKey("truncateKey_" + stepIndex));

        //重新进行recasts处理顺序
        List<Map<String, Object>> newRecasts = new ArrayList<>();
        if (!CollectionUtils.isEmpty(recasts)) {
            // Keyed by the type's position in the order string, so iteration follows that order. A
            // second recast with the same name replaces the first, and names not found are
            // dropped.
            TreeMap<Integer, Map<String, Object>> orderedRecastMap = new TreeMap<>();
            for (Map<String, Object> recast : recasts) {
                String type = (String) recast.get("name");
                // Example positions: filter 0, measure 7, distinct 15, calculate 24, having 34,
                // sort 41, limit 46, seqNo 52, choose 58. A sort recast listed before a filter
                // therefore still runs after it.
                int index = "filter,measure,distinct,calculate,having,sort,limit,seqNo,choose".indexOf(type);// 以类型在字符串中的位置作为排序序号
                if (index != -1) {
                    orderedRecastMap.put(index, recast);
                }
            }
            newRecasts = new ArrayList(orderedRecastMap.values());
        }

        // Shared across iterations: a measure recast fills it with group and statistic fields, and
        // a later distinct recast replaces it with its own list.
        List<String> fields = new ArrayList<>(8);
        //重新按顺序对recast进行加工生成Trans
        for (Map<String, Object> recast : newRecasts) {
            String name = (String) recast.get("name");
            // Filter, measure, having, sort and limit need a non-empty condition. A null
            // condition, an empty list or an empty map skips the recast with no step and no
            // counter increment; seqNo is not checked here.
            if (("filter".equals(name) || "measure".equals(name) || "having".equals(name) || "sort".equals(name) || "limit".equals(name))
                    && (recast.get("condition") == null || (recast.get("condition") instanceof List && CollectionUtils.isEmpty((Collection<?>) recast.get("condition")))
                    || (recast.get("condition") instanceof Map && CollectionUtils.isEmpty((Map<?, ?>) recast.get("condition"))))) {
                //校验condition
                continue;
            }
            if ("filter".equals(name)) {
                stepElements.add(StepElement.buildFilter("filter_" + ++stepIndex, (Map<String, Object>) recast.get("condition")));
            } else if ("measure".equals(name)) {
                // Collects the grouping fields and aggregated result fields before the group step,
                // so the following distinct step deduplicates on them. For example, a filter plus
                // a measure yields spread_1, truncateKey_1, filter_2, group_3, distinct_4.
                buildDistinctField(fields, (Map<String, Object>) recast.get("condition"));
                stepElements.add(StepElement.buildGroup("group_" + ++stepIndex, (Map<String, Object>) recast.get("condition")));
                if(!CollectionUtils.isEmpty(fields)) {
                    stepElements.add(StepElement.buildDistinct("distinct_" + ++stepIndex, fields));
                }
            } else if ("distinct".equals(name)) {
                fields = (List<String>) recast.get("fields");
                stepElements.add(StepElement.buildDistinct("distinct_" + ++stepIndex, fields));
            } else if ("calculate".equals(name)) {
                // A null or empty rule list adds no calculate step.
                if (recast.get("rule") != null && !CollectionUtils.isEmpty((Collection<?>) recast.get("rule"))) {
                    stepElements.add(StepElement.buildCalculate("calculate_" + ++stepIndex, (List) recast.get("rule")));
                }
            } else if ("having".equals(name)) {
                stepElements.add(StepElement.buildHaving("having_" + ++stepIndex, (Map<String, Object>) recast.get("condition")));
            } else if ("sort".equals(name)) {
                // Sort, limit and seqNo all reuse the group builder with their condition and
                // differ only in the step name prefix.
                stepElements.add(StepElement.buildGroup("group-sort_" + ++stepIndex, (Map<String, Object>) recast.get("condition")));
            } else if ("limit".equals(name)) {
                stepElements.add(StepElement.buildGroup("group-limit_" + ++stepIndex, (Map<String, Object>) recast.get("condition")));
            } else if ("seqNo".equals(name)) {
                stepElements.add(StepElement.buildGroup("group-seqNo_" + ++stepIndex, (Map<String, Object>) recast.get("condition")));
            } else if ("choose".equals(name)) {
                // A choose step needs a non-null fields value that is not a map and, if it is a
                // list, is not empty; the type is read as a string.
                if (recast.get("fields") != null && !(recast.get("fields") instanceof Map) && (!(recast.get("fields") instanceof List) || !CollectionUtils.isEmpty((Collection<?>) recast.get("fields")))) {
                    stepElements.add(StepElement.buildChoose("group-choose_" + ++stepIndex, (String) recast.get("type"), (List<String>) recast.get("fields")));
                }
            }

        }
        microTrans.setStep(stepElements);
        // The order list is derived from the finished step list, so it must be set after all steps
        // are added.
        microTrans.setOrder(MicroTrans.buildOrderListByStepList(stepElements));
        return microTrans;
    }

    /**
     * 自动将recast中的group by field及统计结果字段添加到去重fields
     */
     private static void buildDistinctField(List<String> fields,Map<String, Object> conditions){
         // The condition map is round-tripped through JSON to bind it to GroupElement, so its keys
         // must match that class's properties.
         GroupElement groupElement = JsonUtil.getObject(JsonUtil.getJsonString(conditions),GroupElement.class);
         fields.addAll(groupElement.getFields());
         List<Statistic> statistics = groupElement.getStatistics();
         // Only count, sum, average, min and max statistics contribute their new field name; other
         // methods are ignored.
         for (Statistic statistic : statistics) {
             if("count".equals(statistic.getStatisticalMethod()) ||
                     "sum".equals(statistic.getStatisticalMethod()) ||
                     "average".equals(statistic.getStatisticalMethod()) ||
                     "min".equals(statistic.getStatisticalMethod()) ||
                     "max".equals(statistic.getStatisticalMethod())){
                 fields.add(statistic.getNewField());
             }
         }
     }

}
