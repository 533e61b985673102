/*
 * Holds the only route strategy, ROUND, sent by its name.
 */
package com.drarenor.smartdata.agiledataengine.scheduler;

/**
 * xxl-job 执行器路由策略，以常量名(name())提交给调度中心
 */
public enum ExecutorRouteStrategyEnum {
    ROUND
}
