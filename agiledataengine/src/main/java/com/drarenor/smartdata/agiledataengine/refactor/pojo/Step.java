/*
 * Carries the state shared by the plans of one step: its dataset, definition, root plan, field
 * map, sub steps and original schema. Plans reach the current Step through StepHolder.getStep().
 * ComputePlan checks isComputed for a compute's newField before building and calls
 * addComputeRecord afterwards, so a compute handled once is skipped by later build calls on the
 * same step. Plans queue post-query work by adding to getPlanPostProcessors(), and DistinctPlan
 * scans getStepPlan().getPlanList() for select plans.
 */
package com.drarenor.smartdata.agiledataengine.refactor.pojo;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.smartdata.agiledataengine.refactor.pojo.plan.PlanBase;
import com.drarenor.smartdata.agiledataengine.refactor.service.processor.PlanPostProcessor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Step {

    private String alias;

    private Dataset dataset;

    private Definition definition;

    private PlanBase stepPlan;

    private Map<String, Field> fieldMap;

    private List<Step> subSteps;

    private JSONObject originalSchema;

    /**
     * Starts empty; being a set, recording the same field name twice leaves a single entry.
     */
    private Set<String> computeRecord = new HashSet<>();

    public void addComputeRecord(String record) {
        this.computeRecord.add(record);
    }

    public boolean isComputed(String record) {
        return this.computeRecord.contains(record);
    }

    public JSONObject getOriginalSchema() {
        return originalSchema;
    }

    public void setOriginalSchema(JSONObject originalSchema) {
        this.originalSchema = originalSchema;
    }

    public Map<String, Field> getFieldMap() {
        return fieldMap;
    }

    public void setFieldMap(Map<String, Field> fieldMap) {
        this.fieldMap = fieldMap;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    /**
     * Has no setter and starts empty, so it is never null; callers add processors to the returned
     * list itself.
     */
    private List<PlanPostProcessor> planPostProcessors = new ArrayList<>();

    public List<PlanPostProcessor> getPlanPostProcessors() {
        return planPostProcessors;
    }

    public Dataset getDataset() {
        return dataset;
    }

    public void setDataset(Dataset dataset) {
        this.dataset = dataset;
    }

    public Definition getDefinition() {
        return definition;
    }

    public void setDefinition(Definition definition) {
        this.definition = definition;
    }

    public PlanBase getStepPlan() {
        return stepPlan;
    }

    public void setStepPlan(PlanBase stepPlan) {
        this.stepPlan = stepPlan;
    }

    public List<Step> getSubSteps() {
        return subSteps;
    }

    public void setSubSteps(List<Step> subSteps) {
        this.subSteps = subSteps;
    }

}
