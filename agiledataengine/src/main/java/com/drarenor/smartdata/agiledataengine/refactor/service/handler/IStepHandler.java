package com.drarenor.smartdata.agiledataengine.refactor.service.handler;

import com.drarenor.smartdata.agiledataengine.refactor.context.ExecuteContext;
import com.drarenor.smartdata.agiledataengine.refactor.pojo.Step;

/**
 * IStepHandler 步骤处理器接口 (重构版)/StepHandler Interface (Refactored)
 * <p>
 * 该接口定义了处理计划步骤的标准方法。
 * 实现该接口的类负责执行特定类型的计划步骤，例如数据抓取、数据转换等。
 * <p>
 * Defines the standard method for handling plan steps.
 * Classes implementing this interface are responsible for executing specific types of plan steps,
 * such as data fetching, data transformation, etc.
 *
 */
public interface IStepHandler {

    /**
     * 处理执行计划中的一个步骤。
     * Handles a step in the execution plan.
     *
     * @param executeContext 执行上下文，包含执行所需的所有信息 / Execution context containing all the information needed for execution
     * @param step           要处理的步骤 / The step to be processed
     */
    void handle(ExecuteContext executeContext, Step step);

}
