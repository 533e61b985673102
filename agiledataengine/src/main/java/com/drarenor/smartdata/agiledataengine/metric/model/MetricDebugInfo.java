/*
 * Lombok-generated mutable holder of debug details for one question: the question text,
 * application code, a nested SemanticItem carrying SQL text, its description and explain4Gpt, a
 * tree of running metrics, and a free-form detail map.
 */
package com.drarenor.smartdata.agiledataengine.metric.model;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class MetricDebugInfo {

    private String question;
    private String applicationCode;
    private SemanticItem semantic;
    private List<MetricRunningListItem> metricRunningList;
    private Map<String, Object> metricRunningDetail;

    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    @Builder
    public static class SemanticItem {
        private String semanticSql;
        private String semanticSqlDescription;
        private String explain4Gpt;
    }

    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class MetricRunningListItem {
        private String metricName;
        private String metricId;
        private String uuid;
        /**
         * Holds the same type, so running metrics nest into a tree.
         */
        private List<MetricRunningListItem> children;
    }
}
