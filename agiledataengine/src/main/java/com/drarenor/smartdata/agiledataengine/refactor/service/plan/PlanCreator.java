/*
 * Turns a step's definition into a plan through PlanFactory and stores that plan on the same step,
 * so the step is changed in place and nothing is returned.
 */
package com.drarenor.smartdata.agiledataengine.refactor.service.plan;

import com.drarenor.smartdata.agiledataengine.refactor.pojo.Step;
import com.drarenor.smartdata.agiledataengine.refactor.pojo.plan.PlanBase;
import com.drarenor.smartdata.agiledataengine.refactor.service.factory.PlanFactory;

import org.springframework.stereotype.Service;

@Service
public class PlanCreator implements IPlanCreator {

    @Override
    public void build(Step step) {
        PlanBase plan = PlanFactory.createPlan(step.getDefinition());
        step.setStepPlan(plan);
    }
}
