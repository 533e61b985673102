/*
 * Contract for components that take a ReporterDto and report it.
 */
package com.drarenor.smartdata.agiledataengine.service.reporter;

import com.drarenor.smartdata.agiledataengine.dto.reporter.ReporterDto;

/**
 * 上报器
 */
public interface IReporter {

  void report(ReporterDto reporterDto);
}
