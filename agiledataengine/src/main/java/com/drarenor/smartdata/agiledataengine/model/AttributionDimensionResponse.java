/*
 * Serializable response bean returning the grouped solution step results of a dimension
 * attribution, plus a code and a list of pattern arguments.
 */
package com.drarenor.smartdata.agiledataengine.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class AttributionDimensionResponse implements Serializable {

    private static final long serialVersionUID = 5572766493411559246L;

    /**
     * Starts as an empty list so steps can be added at once.
     */
    private List<DimensionSolutionStepResponse> groupedSolutionSteps = new ArrayList<>(3);

    private String code;
    private List<String> patternArguments;


}
