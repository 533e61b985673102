/*
 * Base class for plan nodes. initInstance records the type and then calls the subclass init, which
 * in every subclass here builds child plans through PlanFactory and stores its own schema. The
 * helpers detect duplicate names in the query schema's dimensions and measures, and issue step
 * names from a counter shared by the execution context.
 */
package com.drarenor.smartdata.agiledataengine.refactor.pojo.plan;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.smartdata.agiledataengine.refactor.pojo.Definition;
import com.drarenor.smartdata.agiledataengine.refactor.service.factory.PlanFactory;
import com.drarenor.smartdata.agiledataengine.refactor.service.holder.ExecuteContextHolder;
import com.drarenor.smartdata.agiledataengine.refactor.service.schema.ISchemaProcessor;

import java.util.ArrayList;
import java.util.List;

/**
 * @description: 计划流程方案基类
 * 构建查询语句或者trans语句
 */
public abstract class  PlanBase implements ISchemaProcessor {

    /**
     * Child plans in definition order; StepPlan replaces this list with a reordered copy.
     */
    private List<PlanBase> planList = new ArrayList<>();

    private String type;

    public void initInstance(String type ,Definition paramObj) {
        // type is set before init runs, so code running in init can already read getType().
        this.type = type;
        init(paramObj);
    }

    protected abstract void init(Definition paramObj);

    protected void createChildPlanList(Definition paramObj) {
        paramObj.getChildDefinition().forEach((item) -> {
            getPlanList().add(PlanFactory.createPlan(item));
        });
    }

    protected boolean dimensionsIsExist(JSONObject querySchema,String key){
        // Expects querySchema to already hold a dimensions array, and matches entries by their
        // "name" value.
        return querySchema.getJSONArray("dimensions").stream().anyMatch(o -> ((JSONObject)o).getString("name").equals(key));
    }
    protected boolean measuresIsExist(JSONObject querySchema,String key){
        return querySchema.getJSONArray("measures").stream().anyMatch(o -> ((JSONObject)o).getString("name").equals(key));
    }
    protected int getName(){
        // Each call increments the context's counter and returns the new value, so step names
        // never repeat within one execution context.
        return ExecuteContextHolder.getContext().getAtomicInteger().addAndGet(1);
    }

    public void setPlanList(List<PlanBase> planList) {
        this.planList = planList;
    }

    public List<PlanBase> getPlanList() {
        return planList;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
