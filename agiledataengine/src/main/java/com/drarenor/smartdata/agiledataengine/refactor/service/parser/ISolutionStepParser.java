/*
 * Contract for turning a SolutionStepInput into an ordered list of Step objects;
 * SolutionStepParser is the Spring implementation.
 */
package com.drarenor.smartdata.agiledataengine.refactor.service.parser;

import com.drarenor.smartdata.agiledataengine.model.input.SolutionStepInput;
import com.drarenor.smartdata.agiledataengine.refactor.pojo.Step;

import java.util.List;

public interface ISolutionStepParser {
    List<Step> parse(SolutionStepInput solutionStepInput);
}
