/*
 * Lombok-generated data holder for one metric: its name and id, a list of FieldSchemaItem entries
 * and a string-keyed map of LangItem.TitleItem values.
 */
package com.drarenor.smartdata.agiledataengine.metric.model;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class MetricListItem {
    private String metricName;
    private String metricId;

    //<filed,fieldtype>
    private List<FieldSchemaItem> fieldSchema;
    private Map<String, LangItem.TitleItem> lang;

}
