/*
 * Hands every solution step, whatever its type, to the bean registered as "datasetObjectStep",
 * looked up from the context on each call, passing the step index and context through unchanged.
 */
package com.drarenor.smartdata.agiledataengine.service.analyze.impl;

import com.drarenor.smartdata.agiledataengine.core.container.SolutionStepContext;
import com.drarenor.smartdata.agiledataengine.pojo.solutionstep.SolutionStep;
import com.drarenor.smartdata.agiledataengine.service.analyze.ISolutionStepAnalyzer;
import com.drarenor.smartdata.agiledataengine.util.ContextUtils;

import org.springframework.stereotype.Component;

@Component
public class SolutionStepManager {
    public void executeSolutionStep(SolutionStep solutionStep, int stepIndex, SolutionStepContext context){
        ISolutionStepAnalyzer datasetObjectStep = (ISolutionStepAnalyzer) ContextUtils.getBean("datasetObjectStep");
        datasetObjectStep.executeStep(solutionStep,stepIndex,context);
    }
}
