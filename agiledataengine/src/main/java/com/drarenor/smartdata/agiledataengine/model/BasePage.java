/*
 * Carries one paging request as a 1-based page number and a page size; createDefaultPage builds
 * the fallback of page 1 with up to 10000 rows.
 */
package com.drarenor.smartdata.agiledataengine.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 分页信息
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class BasePage implements Serializable {

    private static final long serialVersionUID = 4622143651837735061L;

    /**
     * 页码，从1开始
     */
    private Integer pageNo;

    /**
     * 每页笔数
     */
    private Integer pageSize;

    /**
     * First page of 10000 rows.
     */
    public static BasePage createDefaultPage() {
        // The all-args constructor follows field order, so this is pageNo 1 and pageSize 10000.
        return new BasePage(1, 10000);
    }
}
