/*
 * Pairs an entity's type with a value of any kind; Lombok supplies the accessors, value-based
 * equals and hashCode, and a (type, value) constructor.
 */
package com.drarenor.smartdata.agiledataengine.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 场景中的实体（who/what）：类型与取值
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class BaseEntity implements Serializable {

    private static final long serialVersionUID = -1453217396563108829L;

    private String type;

    private Object value;
}
