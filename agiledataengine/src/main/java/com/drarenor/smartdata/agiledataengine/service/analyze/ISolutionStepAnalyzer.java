package com.drarenor.smartdata.agiledataengine.service.analyze;

import com.drarenor.smartdata.agiledataengine.core.container.SolutionStepContext;
import com.drarenor.smartdata.agiledataengine.pojo.solutionstep.SolutionStep;

/**
 * One implementation per step kind, registered as a named bean such as distinctStep.
 */
public interface ISolutionStepAnalyzer {

    /**
     * 执行步骤
     * @param solutionStep 执行步骤步骤代码
     * @param stepIndex    全局步骤索引
     * @param context      解决方案上下文
     */
    void executeStep(SolutionStep solutionStep, int stepIndex, SolutionStepContext context);
}
