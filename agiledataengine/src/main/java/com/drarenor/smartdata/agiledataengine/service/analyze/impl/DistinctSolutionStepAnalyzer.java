/*
 * Removes duplicate rows from a step's intermediate data, using the fields named in the step's
 * select list. It reads the data from SolutionStepExecutionFacade's static trans data map, builds
 * a distinct definition, converts it and runs it on TransEngine. The result is written back under
 * the same key. An earlier step must therefore already have stored data there, and later steps see
 * the deduplicated rows.
 */
package com.drarenor.smartdata.agiledataengine.service.analyze.impl;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.executionengine.trans.TransDataManger;
import com.drarenor.athena.executionengine.trans.TransEngine;
import com.drarenor.smartdata.agiledataengine.core.container.SolutionStepContext;
import com.drarenor.smartdata.agiledataengine.pojo.solutionstep.Select;
import com.drarenor.smartdata.agiledataengine.pojo.solutionstep.SolutionStep;
import com.drarenor.smartdata.agiledataengine.service.analyze.ISolutionStepAnalyzer;
import com.drarenor.smartdata.agiledataengine.service.convert.trans.ITransDefinitionConvertor;
import com.drarenor.smartdata.agiledataengine.service.execution.impl.SolutionStepExecutionFacade;
import com.drarenor.smartdata.agiledataengine.util.ContextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("distinctStep")
public class DistinctSolutionStepAnalyzer implements ISolutionStepAnalyzer {

    @Autowired
    private ITransDefinitionConvertor transDefinitionConvertor;


    @Override
    public void executeStep(SolutionStep solutionStep, int stepIndex, SolutionStepContext context) {
        // The key format matches the shared map; for example, step 3 with alias orders gives
        // 3-orders.
        String dataKey = stepIndex+"-"+solutionStep.getAlias();

        Object data = null;
        if(SolutionStepExecutionFacade.getTransDataMap() != null && SolutionStepExecutionFacade.getTransDataMap().containsKey(dataKey))
            data = SolutionStepExecutionFacade.getTransDataMap().get(dataKey);
        // With no data stored under the key there is nothing to deduplicate, so the step ends
        // without writing.
        if (data == null) {
            return;
        }

        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put(dataKey, data);

        List<Select> selects = solutionStep.getSelect();
        // Each select contributes its data object content as one distinct field.
        List<String> distinctFields = selects.stream().map(select -> select.getDataObject().getContent()).collect(Collectors.toList());

        JSONObject criteriaDefinition = new JSONObject();
        criteriaDefinition.put("technique","distinct");
        JSONObject schema = new JSONObject();
        schema.put("distinctFields",distinctFields);
        criteriaDefinition.put("schema",schema);

        // Before conversion the definition reads
        // {"technique":"distinct","schema":{"distinctFields":[...]}}.
        JSONObject jsonObject = transDefinitionConvertor.convert(criteriaDefinition);
        TransDataManger transDataManger = new TransDataManger(jsonObject, dataMap, context.getTenantId(), context.getEocMap(),context.getToken());
        TransEngine transEngine = ContextUtils.getBean(TransEngine.class);
        Object resultData = transEngine.runEngine(transDataManger);
        // Overwrites the input under the same key, so the deduplicated result replaces it for
        // later steps.
        SolutionStepExecutionFacade.getTransDataMap().put(dataKey,resultData);
    }
}
