/*
 * Declares the two entry points a select step uses to add window-function columns and custom
 * computed data to the dataset stored under a data key, each driven by a map of Select entries.
 */
package com.drarenor.smartdata.agiledataengine.service.helper;

import com.drarenor.smartdata.agiledataengine.core.container.SolutionStepContext;
import com.drarenor.smartdata.agiledataengine.pojo.solutionstep.Select;
import com.drarenor.smartdata.agiledataengine.pojo.solutionstep.SolutionStep;

import java.util.Map;

public interface ISelectStepHelper {

    void handleOverFunction(SolutionStep solutionStep, SolutionStepContext context,Map<String, Select> overFunctionSelectMap, String dataKey);

    void handleInnerCompute(SolutionStep solutionStep, SolutionStepContext context,Map<String, Select> customizeFunctionSelectMap, String dataKey);
}
