/*
 * Fixed template variables, each pairing a data-model key with a Chinese description;
 * getDataModels flattens all constants into one key-to-description map.
 */
package com.drarenor.smartdata.agiledataengine.metric.model;

import com.google.common.collect.Maps;
import lombok.AllArgsConstructor;
import lombok.Getter;

import java.util.Map;

/**
 * 模板变量约定
 */
@Getter
@AllArgsConstructor
public enum TemplateReplaceVars {
    /**
     * 标签
     */
    SELECT("SELECT_VAL", "输出"),
    METRIC("metric", "数据集"),
    GROUP("group", "分组维度"),
    /**
     * Shares the key "metric" with METRIC, so the map from getDataModels keeps only one entry for
     * both.
     */
    HAVING("metric", "分组过滤"),
    WHERE("where", "筛选条件"),
    SORT("SORT", "排序条件"),
    LIMIT("limit", "结果数量"),

    AND("and", "且"),
    OR("or", "或"),
    NEQ("neq", "不等于"),

    DESC("desc", "降序"),
    ASC("asc", "升序");


    /** 变量所对应数据模型中的变量名称. */
    private String variable;
    /** 变量所对应数据值得含义说明. */
    private String valueDes;

    public static Map<String, Object> getDataModels() {
        Map<String, Object> resMaps = Maps.newHashMapWithExpectedSize(16);
        for (TemplateReplaceVars templateReplaceVars : values()) {
            // values() runs in declaration order and put replaces earlier values, so "metric" ends
            // up mapped to HAVING's description; twelve constants give eleven keys.
            resMaps.put(templateReplaceVars.getVariable(), templateReplaceVars.getValueDes());
        }
        return resMaps;
    }
}
