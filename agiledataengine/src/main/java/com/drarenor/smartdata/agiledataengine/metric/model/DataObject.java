/*
 * Describes one field or expression used in a step: its content and content type, data type,
 * source, alias, display title and an optional per-language map. The all-args constructor takes
 * them in field order; for example, AnalysisFilterItem passes content, "field", type, source,
 * content, content and null.
 */
package com.drarenor.smartdata.agiledataengine.metric.model;

import java.io.Serializable;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 步骤中的字段
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class DataObject implements Serializable {

    private static final long serialVersionUID = -3386398287937318563L;

    /**
     * 字段或表达式
     */
    private String content;

    /**
     * 内容类型：field/calculate/const...
     */
    private String contentType;

    /**
     * 数据类型
     */
    private String dataType;

    /**
     * 来源（数据集或步骤别名）
     */
    private String source;

    /**
     * 别名
     */
    private String alias;

    /**
     * 显示名称
     */
    private String title;

    /**
     * 多语言，如 {"title": {"zh_CN": "...", "zh_TW": "..."}}
     */
    private Map<String, Object> language;
}
