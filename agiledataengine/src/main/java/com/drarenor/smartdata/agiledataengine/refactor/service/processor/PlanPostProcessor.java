package com.drarenor.smartdata.agiledataengine.refactor.service.processor;

import com.drarenor.smartdata.agiledataengine.refactor.context.ExecuteContext;
import com.drarenor.smartdata.agiledataengine.refactor.pojo.Step;

/**
 * Hooks run around a step's execution. Both methods default to doing nothing, so an implementation
 * overrides only the phase it needs.
 */
public interface PlanPostProcessor {
    
    /**
     * Process the step plan before execution.
     *
     * @param context The current execution context.
     * @param step    The step to be executed.
     */
    default void postProcessBeforeExecution(ExecuteContext context, Step step) {
        // Default implementation does nothing
    }

    /**
     * Process the step plan after execution.
     *
     * @param context The current execution context.
     * @param step    The executed step.
     */
    default void postProcessAfterExecution(ExecuteContext context, Step step) {
        // Default implementation does nothing
    }
}
