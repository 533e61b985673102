/*
 * Binds a Step to the current thread using the same set/get/clear pattern. getStep returns null
 * until setStep runs, and again after clear.
 */
package com.drarenor.smartdata.agiledataengine.refactor.service.holder;

import com.drarenor.smartdata.agiledataengine.refactor.pojo.Step;

public class StepHolder {

    private static final ThreadLocal<Step> STEP_HOLDER = new ThreadLocal<>();

    public static void setStep(Step step) {
        STEP_HOLDER.set(step);
    }

    public static Step getStep() {
        return STEP_HOLDER.get();
    }

    public static void clear() {
        STEP_HOLDER.remove();
    }
}
