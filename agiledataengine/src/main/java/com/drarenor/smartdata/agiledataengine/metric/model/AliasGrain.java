/*
 * A mutable pair of an alias and a grain string, set by the constructor and replaceable through
 * setters; neither value is checked, so either may be null.
 */
package com.drarenor.smartdata.agiledataengine.metric.model;

public class AliasGrain {
    
    private String alias;
    private String grain; 
    
    public void setAlias(final String alias) {
        this.alias = alias;
    }
    public void setGrain(final String grain) {
        this.grain = grain;
    }
    public String getAlias() {
        return this.alias;
    }
    public String getGrain() {
        return this.grain;
    }
    public AliasGrain(final String alias, final String grain) {
        this.alias = alias;
        this.grain = grain;
    }  
    
}
