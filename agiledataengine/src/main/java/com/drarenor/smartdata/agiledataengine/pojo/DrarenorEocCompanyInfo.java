/*
 * Holds a company's ID and name from EOC; Lombok generates the accessors, equals and hashCode,
 * toString and the (id, name) constructor.
 */
package com.drarenor.smartdata.agiledataengine.pojo;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * EOC公司信息
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DrarenorEocCompanyInfo implements Serializable {
    private static final long serialVersionUID = 1561402765036958437L;
    /**
     * 公司ID
     */
    private String id;
    /**
     * 公司名称
     */
    private String name;
}
