/*
 * Holds incremental-load settings as plain values: patch way, criteria list, granularity, action,
 * interval, increase and missing-field handling.
 */
package com.drarenor.smartdata.agiledataengine.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.util.List;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class IncrementalDefinition implements Serializable {

    private static final long serialVersionUID = -6155597091148098719L;

    /**
     * Defaults to append only through the no-args constructor; the all-args constructor overrides
     * it, even with null.
     */
    private String patchWay = "append";

    private List<String> criteria;

    private String granularity;

    private String action;

    private String interval;

    private String increase;

    private String missingField;

}
