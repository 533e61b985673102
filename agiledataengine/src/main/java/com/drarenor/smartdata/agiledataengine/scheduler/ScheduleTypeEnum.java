/*
 * Holds the only schedule type, CRON, sent by its name.
 */
package com.drarenor.smartdata.agiledataengine.scheduler;

/**
 * xxl-job 调度类型，以常量名(name())提交给调度中心
 */
public enum ScheduleTypeEnum {
    CRON
}
