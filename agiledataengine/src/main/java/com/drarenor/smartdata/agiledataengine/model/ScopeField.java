/*
 * Holds a range as start and end strings; nothing here checks that either one is set or that start
 * comes before end.
 */
package com.drarenor.smartdata.agiledataengine.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 范围值
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ScopeField implements Serializable {

    private static final long serialVersionUID = -3560812741069845032L;

    private String start;

    private String end;
}
