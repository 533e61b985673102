/*
 * Carries one action identifier with its list of AdeMetric entries; Lombok supplies accessors and
 * constructors, and the class is serializable.
 */
package com.drarenor.smartdata.agiledataengine.model;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ActionMetric implements Serializable {

    private static final long serialVersionUID = 7166196813477477929L;

    private String actionId;

    private List<AdeMetric> metricList;
}
