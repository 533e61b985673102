/*
 * Lists the plan step types, each pairing a type code with a plan class name and a short
 * description. getEnumByType maps a code string back to its constant.
 */
package com.drarenor.smartdata.agiledataengine.refactor.enumtype;

public enum PlanTypeEnum {
    SELECT("SELECT", "SelectPlan", "source请求参数"),
    /**
     * ALIAS and STEP both map to StepPlan, and COMPUTE and CALCULATE both map to ComputePlan, so a
     * class name does not identify a single constant.
     */
    ALIAS("ALIAS", "StepPlan", "source请求参数"),
    GROUP("GROUP", "GroupPlan", "入参"),
    STEP("STEP", "StepPlan", "入参"),
    FILTER("FILTER", "FilterPlan", "入参"),
    SORT("SORT", "SortPlan", "入参"),
    LIMIT("LIMIT", "LimitPlan", "入参"),
    JOIN("JOIN", "JoinPlan", "入参"),
    UNION("UNION", "UnionPlan", "入参"),
    COMPUTE("COMPUTE", "ComputePlan", "入参"),
    DISTINCT("DISTINCT", "DistinctPlan", "入参"),
    HAVING("HAVING", "HavingPlan", "入参"),
    CALCULATE("CALCULATE", "ComputePlan", "计算字段");

    private String type;
    private String className;
    private String desc;

    public String getType() {
        return type;
    }

    /**
     * Enum constants are single instances, so these setters change the values that every user of
     * the constant sees.
     */
    public void setType(String type) {
        this.type = type;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    PlanTypeEnum(String type, String className, String desc) {
        this.type = type;
        this.className = className;
        this.desc = desc;
    }

    /**
     * Scans the constants in declaration order with an exact, case-sensitive comparison. "SELECT"
     * returns SELECT, while "select", an unknown code or null returns null.
     */
    public static PlanTypeEnum getEnumByType(String type) {
        for (PlanTypeEnum itemEnum : PlanTypeEnum.values()) {
            if (itemEnum.getType().equals(type))
                return itemEnum;
        }
        return null;
    }
}
