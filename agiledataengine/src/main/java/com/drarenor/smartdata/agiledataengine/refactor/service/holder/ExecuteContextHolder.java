/*
 * Keeps one ExecuteContext per thread. setContext binds it, getContext returns it (or null when
 * nothing is bound), and clear removes it so pooled threads don't carry it into later work.
 */
package com.drarenor.smartdata.agiledataengine.refactor.service.holder;

import com.drarenor.smartdata.agiledataengine.refactor.context.ExecuteContext;

public class ExecuteContextHolder {

    private static final ThreadLocal<ExecuteContext> CONTEXT_HOLDER = new ThreadLocal<>();

    public static void setContext(ExecuteContext context) {
        CONTEXT_HOLDER.set(context);
    }

    public static ExecuteContext getContext() {
        return CONTEXT_HOLDER.get();
    }

    public static void clear() {
        CONTEXT_HOLDER.remove();
    }
}
