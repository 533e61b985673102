/*
 * Holds the only misfire strategy, DO_NOTHING, sent by its name.
 */
package com.drarenor.smartdata.agiledataengine.scheduler;

/**
 * xxl-job 调度过期策略，以常量名(name())提交给调度中心
 */
public enum MisfireStrategyEnum {
    DO_NOTHING
}
