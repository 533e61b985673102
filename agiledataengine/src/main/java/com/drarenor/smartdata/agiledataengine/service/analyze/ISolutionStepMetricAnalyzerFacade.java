package com.drarenor.smartdata.agiledataengine.service.analyze;

import com.drarenor.smartdata.agiledataengine.core.container.SolutionStepContext;
import com.drarenor.smartdata.agiledataengine.pojo.solutionstep.SolutionStep;

/**
 * Dispatches a metric step to the analyzer for its metric type. The index counts within one
 * solution.
 */
public interface ISolutionStepMetricAnalyzerFacade {

    /**
     * 根据具体的指标类型，选择对应的指标分析器并且执行
     * @param solutionStep      解决方案步骤
     * @param context           上下文
     * @param solutionStepIndex 当前方案中的步骤索引
     */
    void analyseMetric(SolutionStep solutionStep, SolutionStepContext context, Integer solutionStepIndex);
}
