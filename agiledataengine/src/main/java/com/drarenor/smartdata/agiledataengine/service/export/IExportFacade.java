/*
 * Declares a single export operation that turns an ExportInput into a list of ExportDataDto
 * results.
 */
package com.drarenor.smartdata.agiledataengine.service.export;

import com.drarenor.smartdata.agiledataengine.dto.ExportDataDto;
import com.drarenor.smartdata.agiledataengine.model.input.ExportInput;

import java.util.List;

public interface IExportFacade {

    List<ExportDataDto> exportData(ExportInput exportInput);

}
