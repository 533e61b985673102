package com.drarenor.smartdata.agiledataengine.refactor.service.execute;

import com.drarenor.smartdata.agiledataengine.refactor.context.ExecuteContext;
import com.drarenor.smartdata.agiledataengine.refactor.pojo.Step;
import com.drarenor.smartdata.agiledataengine.refactor.service.handler.IStepHandler;

import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * Executor 执行器 (重构版)/Executor (Refactored)
 * <p>
 * 该类负责根据 Step 的类型选择合适的 StepHandler 进行处理。
 * 实现了 {@link IExecutor} 接口。
 * <p>
 * Executes a step by delegating to the appropriate StepHandler based on the step type.
 */
@Service
public class Executor implements IExecutor {


    private static final String FETCH_DATA_HANDLER_TYPE = "fetchData";
    private static final String TRANS_HANDLER_TYPE = "trans";

    private final Map<String, IStepHandler> stepHandlerMap;

    /**
     * Spring injects every IStepHandler bean keyed by its bean name, so the keys here are
     * "fetchData" and "trans".
     */
    public Executor(Map<String, IStepHandler> stepHandlerMap){
        this.stepHandlerMap = stepHandlerMap;
    }

    @Override
    public void exec(ExecuteContext executeContext,Step step) {
        String beanName = getHandlerByType(step.getDataset().getDatasetType());
        // A bean name with no registered handler makes get return null and throws
        // NullPointerException.
        stepHandlerMap.get(beanName).handle(executeContext, step);
    }

    private String getHandlerByType(String datasetType){
        // metric and metricDataset match in any case, but "dataset" must match exactly. Any other
        // type, null included, goes to trans.
        if ("metric".equalsIgnoreCase(datasetType) || "metricDataset".equalsIgnoreCase(datasetType) || "dataset".equals(datasetType)){
            return FETCH_DATA_HANDLER_TYPE;
        }else {
            return TRANS_HANDLER_TYPE;
        }
    }

}
