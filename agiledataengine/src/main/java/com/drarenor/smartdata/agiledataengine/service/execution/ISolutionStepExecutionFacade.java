/*
 * Declares the solution-step operations: execute from a SolutionStepInput, run one SolutionStep at
 * a given index against a shared SolutionStepContext, and export a step input as a list of
 * ExportDataDto.
 */
package com.drarenor.smartdata.agiledataengine.service.execution;

import com.drarenor.smartdata.agiledataengine.core.container.SolutionStepContext;
import com.drarenor.smartdata.agiledataengine.dto.ExportDataDto;
import com.drarenor.smartdata.agiledataengine.model.input.SolutionStepInput;
import com.drarenor.smartdata.agiledataengine.pojo.solutionstep.SolutionStep;

import java.util.List;

public interface ISolutionStepExecutionFacade {
	
	Object execute(SolutionStepInput inputParam);

	void doSolutionStep(SolutionStep solutionStep, SolutionStepContext context, int index);

	List<ExportDataDto> export(SolutionStepInput input);
}
