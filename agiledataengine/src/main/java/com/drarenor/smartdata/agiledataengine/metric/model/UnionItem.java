/*
 * Lombok holder for a query step's union type, stored as a string.
 */
package com.drarenor.smartdata.agiledataengine.metric.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Data
public class UnionItem {
	public String unionType;
}
