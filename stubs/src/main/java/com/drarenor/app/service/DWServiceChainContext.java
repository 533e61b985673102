package com.drarenor.app.service;

/**
 * Stand-in for the maker's platform class: the service-call chain of the current thread, as text.
 */
public class DWServiceChainContext {

    private static final ThreadLocal<DWServiceChainContext> CONTEXT = ThreadLocal.withInitial(DWServiceChainContext::new);

    private final TraceElement traceElement = new TraceElement();

    public static DWServiceChainContext getContext() {
        return CONTEXT.get();
    }

    public static void remove() {
        CONTEXT.remove();
    }

    public TraceElement getTraceElement() {
        return traceElement;
    }

    /** The calls of the chain; the host records each service method it enters. */
    public static class TraceElement {

        private final StringBuilder trace = new StringBuilder();

        public void add(String call) {
            trace.append(trace.length() == 0 ? "" : " -> ").append(call);
        }

        public String getTraceInfo(boolean withHeader) {
            return withHeader ? "trace info: me: " + trace : trace.toString();
        }
    }
}
