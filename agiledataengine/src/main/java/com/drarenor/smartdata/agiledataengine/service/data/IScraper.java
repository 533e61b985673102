/*
 * Contract for fetching a metric result for one solution step, from that step's metric settings
 * and the shared step context.
 */
package com.drarenor.smartdata.agiledataengine.service.data;

import com.drarenor.smartdata.agiledataengine.core.container.SolutionStepContext;
import com.drarenor.smartdata.agiledataengine.pojo.trans.SolutionStepMetric;
import com.drarenor.smartdata.agiledataengine.pojo.vo.MetricResultVo;

public interface IScraper {
    MetricResultVo fetchData(SolutionStepMetric solutionStepMetric, SolutionStepContext solutionStepContext);
}
