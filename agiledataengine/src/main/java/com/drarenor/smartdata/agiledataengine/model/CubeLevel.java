/*
 * Describes one granularity level of a cube by field, display name, date granularity and original
 * field name; the all-args constructor takes them in that order.
 */
package com.drarenor.smartdata.agiledataengine.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 立方体粒度层次
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CubeLevel implements Serializable {

    private static final long serialVersionUID = 6095178235874913502L;

    private String field; // 字段

    private String fieldName; // 字段名称

    private String dateGranularity; // 时间粒度

    private String originalName; // 原始字段名
}
