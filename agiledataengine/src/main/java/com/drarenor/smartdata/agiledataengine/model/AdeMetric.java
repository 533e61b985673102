/*
 * Serializable pair of a metric name and ID; Lombok-generated equals compares both fields, so
 * equal name and ID mean equal metrics.
 */
package com.drarenor.smartdata.agiledataengine.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
@ToString
@EqualsAndHashCode
public class AdeMetric implements Serializable {

	private static final long serialVersionUID = -4915072722489787877L;

	private String metricName;

	private String metricId;

}
