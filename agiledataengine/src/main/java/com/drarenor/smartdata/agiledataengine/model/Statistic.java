/*
 * Describes one grouped statistic: the fields it reads, the field that receives the result, its
 * title, the result type and the percent flag, in that constructor order.
 */
package com.drarenor.smartdata.agiledataengine.model;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 分组统计项
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Statistic implements Serializable {

    private static final long serialVersionUID = 7203390447325830414L;

    private List<Object> statisticalFields; // 统计字段，第一个为来源字段

    private String newField; // 统计结果字段

    private String title; // 显示名称

    private String type; // 结果类型

    private String percent; // 转百分比
}
