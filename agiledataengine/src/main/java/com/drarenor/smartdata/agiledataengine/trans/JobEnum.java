package com.drarenor.smartdata.agiledataengine.trans;

/**
 * 排程周期类型
 */
public enum JobEnum {
    /** 每天 */
    DAY,
    /** 每周的指定星期 */
    WEEK,
    /** 每月的指定日期 */
    MONTH
}
