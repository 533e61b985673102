/*
 * Contract for running a named window or date-series computation on a step's data inside an
 * execution context.
 */
package com.drarenor.smartdata.agiledataengine.refactor.service.helper;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.smartdata.agiledataengine.refactor.context.ExecuteContext;
import com.drarenor.smartdata.agiledataengine.refactor.pojo.Step;

public interface IComputeProcessHelper {

    void compute(ExecuteContext context, Step step, String function, JSONObject computeObj);
}
