/*
 * Holds one pulling parameter: its name, a default value and a list of rules. Lombok generates
 * getters, setters, equals, hashCode and both constructors.
 */
package com.drarenor.smartdata.agiledataengine.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.util.List;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class PullingParam implements Serializable {

    /** 序列化Id **/
    private static final long serialVersionUID = -8507843314551895269L;

    /** 参数名称 **/
    private String pullingParamName;

    /** 默认值 **/
    private String value;

    /** 规则 **/
    private List<PullingParamRule> rule;
}
