/*
 * Holds one name/value pair of a step's semantic tag; Lombok generates the accessors, equals,
 * hashCode, toString and both constructors.
 */
package com.drarenor.smartdata.agiledataengine.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 语义标签的一项：名称与值，展示时直接拼接
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AnalysisItem implements Serializable {

    private static final long serialVersionUID = 2398204755310431876L;

    private String name;

    private String value;
}
