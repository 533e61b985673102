/*
 * Holds a single public logic string, with no declared constructors or accessors.
 */
package com.drarenor.smartdata.agiledataengine.metric.model;

public class LogicPart {
    public String logic;
}
