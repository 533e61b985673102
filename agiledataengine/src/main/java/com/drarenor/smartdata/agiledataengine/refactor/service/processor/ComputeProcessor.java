/*
 * Runs a compute function on a step's data before the step executes, handing the function name and
 * its configuration to the IComputeProcessHelper bean, which does the work; the configuration's
 * newField value is exposed as field.
 */
package com.drarenor.smartdata.agiledataengine.refactor.service.processor;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.smartdata.agiledataengine.refactor.context.ExecuteContext;
import com.drarenor.smartdata.agiledataengine.refactor.pojo.Step;
import com.drarenor.smartdata.agiledataengine.refactor.service.helper.IComputeProcessHelper;
import com.drarenor.smartdata.agiledataengine.util.ContextUtils;
import lombok.Getter;

public class ComputeProcessor implements PlanPostProcessor {

    @Getter
    private String field;

    private String function;

    private JSONObject computeObj;

    public ComputeProcessor(String function, JSONObject computeObj) {
        this.function = function;
        this.computeObj = computeObj;
        // computeObj must not be null here; field is read once at construction, so a later change
        // to newField in computeObj does not change it.
        this.field = computeObj.getString("newField");
    }

    @Override
    public void postProcessBeforeExecution(ExecuteContext context, Step step) {
        IComputeProcessHelper helper = ContextUtils.getBean(IComputeProcessHelper.class);
        helper.compute(context, step, function, computeObj);
    }
}
