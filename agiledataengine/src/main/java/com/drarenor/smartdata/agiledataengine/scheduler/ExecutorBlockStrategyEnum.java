/*
 * Holds the only block strategy, SERIAL_EXECUTION, sent by its name.
 */
package com.drarenor.smartdata.agiledataengine.scheduler;

/**
 * xxl-job 阻塞处理策略，以常量名(name())提交给调度中心
 */
public enum ExecutorBlockStrategyEnum {
    SERIAL_EXECUTION
}
