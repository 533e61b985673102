/*
 * Names one input or output parameter of an action; Lombok generates the accessors, equals and
 * hashCode, and both constructors.
 */
package com.drarenor.smartdata.agiledataengine.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * action的输入/输出参数
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class BaseParam implements Serializable {

    private static final long serialVersionUID = -2680457716345024893L;

    private String name;
}
