/*
 * Serializable pair of a monitor rule id and a monitor time, both kept as strings with no format
 * enforced; Lombok generates the accessors and constructors.
 */
package com.drarenor.smartdata.agiledataengine.pojo;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * 监控时间
 *
 */

@Data
@NoArgsConstructor
@AllArgsConstructor
public class Monitor implements Serializable {

    private static final long serialVersionUID = -6578475899201827031L;

    /**
     * 监控规则ID
     */
    private String monitorRuleId;


    /**
     *
     * 监控 时间
     */
    private String monitorTime;

}
