package com.drarenor.smartdata.agiledataengine.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

// 计算规则
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CalculateRule {
    String calcType; // 计算类型
    String fieldA;  // 对象A
    String fieldB;  // 对象B
    String fieldC;  // 对象C
    String formatA; // 数据 格式
    String formatB;
    String formatC;
    String fieldAType; // 对象A 字段类型
    String fieldBType; // 对象B 字段类型
    String fieldCType; // 对象C 字段类型
    String newField; // 计算结果保存的字段
    String title; // 显示名称
    String valueType; // 结果的类型
    String valueLength; // 结果的长度
    String precision; // 精准度
    String percent; // 转百分比
    String retain; // 分组保留策略
    /**
     * A primitive int, so when no value is set it reads as 0 days, while the String fields read as
     * null.
     */
    private int intervalDays; // 单位天数
    private String precisionType; // 精度类型
    private String exceptionHandling; // 例外处理机制
}
