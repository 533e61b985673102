/*
 * Runs a compute function after the step has executed rather than before, passing the function
 * name and its configuration to the IComputeProcessHelper bean; the configuration's newField value
 * is exposed as field.
 */
package com.drarenor.smartdata.agiledataengine.refactor.service.processor;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.smartdata.agiledataengine.refactor.context.ExecuteContext;
import com.drarenor.smartdata.agiledataengine.refactor.pojo.Step;
import com.drarenor.smartdata.agiledataengine.refactor.service.helper.IComputeProcessHelper;
import com.drarenor.smartdata.agiledataengine.util.ContextUtils;
import lombok.Getter;

public class DeferComputeProcessor implements PlanPostProcessor {

    @Getter
    private String field;

    private String function;

    private JSONObject computeObj;

    public DeferComputeProcessor(String function, JSONObject computeObj) {
        this.function = function;
        this.computeObj = computeObj;
        this.field = computeObj.getString("newField");
    }

    @Override
    public void postProcessAfterExecution(ExecuteContext context, Step step) {
        // The helper is fetched through ContextUtils on each call instead of being stored, so no
        // bean is needed when this object is constructed.
        IComputeProcessHelper helper = ContextUtils.getBean(IComputeProcessHelper.class);
        helper.compute(context, step, function, computeObj);
    }
}
