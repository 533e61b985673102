/*
 * Enumerates debug modes, each carrying a string code; METRIC carries metric.
 */
package com.drarenor.smartdata.agiledataengine.metric.model;

public enum DebugMode {
    METRIC("metric");
    private String mode;
    public String getMode() {
        return mode;
    }
    DebugMode(String mode) {
        this.mode=mode;
    }
}
