/*
 * Lists the supported join types; only INNER_JOIN is defined.
 */
package com.drarenor.smartdata.agiledataengine.metric.model;

public enum  JoinType {
    INNER_JOIN;
}
