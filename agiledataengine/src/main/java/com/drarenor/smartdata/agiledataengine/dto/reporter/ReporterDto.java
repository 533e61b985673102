package com.drarenor.smartdata.agiledataengine.dto.reporter;

/**
 *  Reporter需要返回的信息
 */
public interface ReporterDto {
}
