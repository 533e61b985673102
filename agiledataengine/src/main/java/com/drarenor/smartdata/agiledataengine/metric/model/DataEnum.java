/*
 * Holds one enumerated value of a field together with its display description; FieldSchemaItem
 * keeps a list of these as its enums.
 */
package com.drarenor.smartdata.agiledataengine.metric.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 字段枚举值：值与描述
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class DataEnum implements Serializable {

    private static final long serialVersionUID = 8617730624127063150L;

    private String value;

    private String description;
}
