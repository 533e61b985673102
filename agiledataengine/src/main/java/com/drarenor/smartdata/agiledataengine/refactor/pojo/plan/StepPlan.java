/*
 * Root plan of a step. It builds its child plans and then reorders them by where each child's type
 * appears in PLAN_BASE_SORTS, for example JOIN at 0, FILTER at 5 and GROUP at 12.
 */
package com.drarenor.smartdata.agiledataengine.refactor.pojo.plan;

import com.drarenor.smartdata.agiledataengine.refactor.pojo.Definition;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * @description: 步骤的方案类
 */
public class StepPlan extends PlanBase {

    /**
     * Positions within this string set the order; only the index returned by indexOf is used, not
     * a list position.
     */
    public final static String PLAN_BASE_SORTS = "JOIN,FILTER,GROUP,HAVING,DISTINCT,SORT,LIMIT,SELECT";

    @Override
    protected void init(Definition paramObj) {
        super.createChildPlanList(paramObj);
        // 对子引用列表根据上述类型顺序进行排序
        TreeMap<Integer, PlanBase> orderedPlanBaseMap = new TreeMap<>();
        getPlanList().forEach(planBase -> {
            // Types missing from the string give -1 and are left out. If two children share a
            // type, the later one replaces the earlier one in the TreeMap.
            int index = PLAN_BASE_SORTS.indexOf(planBase.getType());
            if(index != -1) orderedPlanBaseMap.put(index,planBase);
        });
        setPlanList(new ArrayList<>(orderedPlanBaseMap.values()));
    }

}
