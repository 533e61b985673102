package com.drarenor.app.schedule.quartz.job;

/**
 * Stand-in for the maker's platform marker: a service whose methods the platform scheduler runs.
 */
public interface DWJob {
}
