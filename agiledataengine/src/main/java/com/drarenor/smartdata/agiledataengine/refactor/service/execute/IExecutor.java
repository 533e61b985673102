package com.drarenor.smartdata.agiledataengine.refactor.service.execute;

import com.drarenor.smartdata.agiledataengine.refactor.context.ExecuteContext;
import com.drarenor.smartdata.agiledataengine.refactor.pojo.Step;

/**
 * IExecutor 执行器接口 (重构版)/IExecutor Interface (Refactored)
 * <p>
 * 定义了执行单个 Step 的方法。
 * <p>
 * Defines the method for executing a single Step.
 */
public interface IExecutor {

    /**
     * 执行一个步骤。
     * Executes a step.
     *
     * @param executeContext 执行上下文 / Execution context
     * @param step           要执行的步骤 / Step to execute
     */
    void exec(ExecuteContext executeContext, Step step);

}
