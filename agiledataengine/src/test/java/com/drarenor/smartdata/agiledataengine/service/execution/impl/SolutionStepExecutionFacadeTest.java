/*
 * Drives checkSolutionStepParams on a newly built SolutionStepExecutionFacade with one well-formed
 * select step and five variants, each breaking a single part, and expects only the well-formed
 * input to pass.
 */
package com.drarenor.smartdata.agiledataengine.service.execution.impl;

import com.alibaba.fastjson.JSON;
import com.drarenor.smartdata.agiledataengine.model.input.SolutionStepInput;
import org.junit.jupiter.api.Test;

import java.util.Collections;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The input check in front of the solution-step pipeline. */
class SolutionStepExecutionFacadeTest {

    private static final Map<String, Object> SYS_PARAM = Map.of("userId", "u_admin", "metricType", "metric");

    /**
     * Parses the steps text with fastjson into a JSON array and passes an empty list and null
     * beside it, so the cases differ only in tenant, system parameters or steps.
     */
    private static boolean accepts(String tenantId, Map<String, Object> sysParam, String steps) {
        return new SolutionStepExecutionFacade().checkSolutionStepParams(
                new SolutionStepInput(tenantId, Collections.emptyList(), sysParam, JSON.parseArray(steps), null));
    }

    @Test
    void needsSysParamStepsTenantAndCompleteSelects() {
        String complete = "[{\"select\":[{\"dataObject\":{\"content\":\"region\",\"contentType\":\"field\",\"dataType\":\"string\",\"alias\":\"region\"}}]}]";
        assertTrue(accepts("T100", SYS_PARAM, complete));
        assertFalse(accepts("T100", Collections.emptyMap(), complete));
        assertFalse(accepts("T100", SYS_PARAM, "[]"));
        assertFalse(accepts("", SYS_PARAM, complete));
        assertFalse(accepts("T100", SYS_PARAM, "[{\"select\":[]}]"));
        // Dropping the alias from the only select item is enough for the step to be rejected.
        assertFalse(accepts("T100", SYS_PARAM, complete.replace(",\"alias\":\"region\"", "")));
    }
}
