/*
 * Runs a fetch-type step by picking an IDataScraper bean named by the dataset type plus "_v2" and
 * letting it load data into the context. Afterwards it either runs the step's after-execution post
 * processors directly, for type "dataset", or hands the step to TransHandler for transformation.
 * Executor routes metric, metricDataset and dataset steps here.
 */
package com.drarenor.smartdata.agiledataengine.refactor.service.handler;

import com.drarenor.smartdata.agiledataengine.refactor.context.ExecuteContext;
import com.drarenor.smartdata.agiledataengine.refactor.pojo.Step;
import com.drarenor.smartdata.agiledataengine.refactor.service.data.IDataScraper;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * FetchDataHandler 数据获取处理器 (重构版)/FetchData Handler (Refactored)
 * <p>
 * 该类负责处理 Step 中的 `fetchData` 类型数据的获取。
 * 它会根据 Step 中的 dataset 类型，调用相应的 IDataScraper 进行数据抓取。
 * 实现了 {@link IStepHandler} 接口。
 * <p>
 * Handles the fetching of data for "fetchData" type steps.
 *
 */
@Service("fetchData")
public class FetchDataHandler implements IStepHandler {

    private final TransHandler transHandler;

    /**
     * Spring fills this map with every IDataScraper bean keyed by its bean name, such as
     * "metric_v2".
     */
    private final Map<String, IDataScraper> dataScraperMap;

    private static final String DATASET_TYPE_SUFFIX = "_v2";

    @Autowired
    public FetchDataHandler(TransHandler transHandler, Map<String, IDataScraper> dataScraperMap) {
        this.transHandler = transHandler;
        this.dataScraperMap = dataScraperMap;
    }

    @Override
    public void handle(ExecuteContext executeContext, Step step) {

        if (step == null || step.getDataset() == null) {
            throw new IllegalArgumentException("Step或Dataset不能为空");
        }

        String datasetType = step.getDataset().getDatasetType();
        if (datasetType == null) {
            throw new IllegalArgumentException("DatasetType不能为空");
        }
        // The lookup is exact and case-sensitive: type "metric" gives bean "metric_v2", and a type
        // with no matching bean stops with IllegalStateException.
        String scraperBeanName = datasetType + DATASET_TYPE_SUFFIX;
        IDataScraper dataScraper = dataScraperMap.get(scraperBeanName);
        if (dataScraper == null) {
            throw new IllegalStateException("未找到IDataScraper实现类: " + scraperBeanName);
        }
        dataScraper.fetchData(executeContext, step);

        // Only the exact type "dataset" skips transformation. The other types go through
        // TransHandler, which runs the before and after post processors itself, so after-execution
        // processing runs once in either branch.
        if (isDatasetType(datasetType)) {
            step.getPlanPostProcessors().forEach(processor ->
                    processor.postProcessAfterExecution(executeContext, step));

        } else {
            // 跳转到trans节点处理其他情况
            transHandler.handle(executeContext, step);
        }
    }

    private boolean isDatasetType(String datasetType) {
        return "dataset".equals(datasetType);
    }

}
