/*
 * Adapts the provider interface to the execution facade. Each method packs its five arguments into
 * a SolutionStepInput and passes it on, returning the facade's result unchanged.
 */
package com.drarenor.smartdata.agiledataengine.provider.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.smartdata.agiledataengine.model.input.SolutionStepInput;
import com.drarenor.smartdata.agiledataengine.provider.ISolutionStepExecuteProvider;
import com.drarenor.smartdata.agiledataengine.service.execution.ISolutionStepExecutionFacade;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SolutionStepExecuteProvider implements ISolutionStepExecuteProvider {

    @Autowired
    private ISolutionStepExecutionFacade solutionStepExecutionFacade;

    /**
     * Normal query path; nothing is checked here, so any validation, error or null handling comes
     * from the facade's execute.
     */
    @Override
    public Object post(String tenantId, List<Map<String, String>> eocMaps, Map<String, Object> sysParam, JSONArray solutionStep, JSONObject extension) {
        return solutionStepExecutionFacade.execute(new SolutionStepInput(tenantId, eocMaps, sysParam, solutionStep, extension));
    }

    /**
     * Packs the arguments the same way as post, but routes them to the facade's export method.
     */
    @Override
    public Object postExport(String tenantId, List<Map<String, String>> eocMaps, Map<String, Object> sysParam, JSONArray solutionStep, JSONObject extension) {
        return solutionStepExecutionFacade.export(new SolutionStepInput(tenantId, eocMaps, sysParam, solutionStep, extension));
    }
}
