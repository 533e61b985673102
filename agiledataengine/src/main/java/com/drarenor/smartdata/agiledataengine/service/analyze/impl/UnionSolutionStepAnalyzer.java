/*
 * Unions the data already stored for a solution step with the results of each of its union
 * subqueries. All data passes through the shared map returned by
 * SolutionStepExecutionFacade.getTransDataMap(). The step reads its left data under
 * "stepIndex-alias" and runs each subquery through the datasetObjectStep bean. It then combines
 * left and right with the trans engine's "union" technique and writes the result back under the
 * same key. At the end it also stores the result under the bare alias.
 */
package com.drarenor.smartdata.agiledataengine.service.analyze.impl;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.executionengine.trans.TransDataManger;
import com.drarenor.athena.executionengine.trans.TransEngine;
import com.drarenor.smartdata.agiledataengine.core.container.SolutionStepContext;
import com.drarenor.smartdata.agiledataengine.pojo.solutionstep.SolutionStep;
import com.drarenor.smartdata.agiledataengine.pojo.solutionstep.Union;
import com.drarenor.smartdata.agiledataengine.service.analyze.ISolutionStepAnalyzer;
import com.drarenor.smartdata.agiledataengine.service.convert.trans.ITransDefinitionConvertor;
import com.drarenor.smartdata.agiledataengine.service.execution.impl.SolutionStepExecutionFacade;
import com.drarenor.smartdata.agiledataengine.util.ContextUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 方案步骤执行器（Union步骤）
 * 取上一步骤查询结果与当前union步骤查询结果进行数据合并
 */
@Service("unionStep")
public class UnionSolutionStepAnalyzer implements ISolutionStepAnalyzer {

    private static final Logger LOGGER = LoggerFactory.getLogger(UnionSolutionStepAnalyzer.class);
    /**
     * Builds the trans definition for each union. Spring injects it through the setter below.
     */
    private ITransDefinitionConvertor transDefinitionConvertor;


    @Autowired
    public void setITransDefinitionConvertor(ITransDefinitionConvertor transDefinitionConvertor) {
        this.transDefinitionConvertor = transDefinitionConvertor;
    }

    /**
     * Does nothing, not even the alias copy at the end, when nothing is stored under the step's
     * key. For example, stepIndex 2 with alias "orders" looks up "2-orders".
     */
    @Override
    public void executeStep(SolutionStep solutionStep, int stepIndex, SolutionStepContext context) {
        //获取上个步骤的查询结果
        String key = stepIndex + "-" + solutionStep.getAlias();
        Object originData = SolutionStepExecutionFacade.getTransDataMap()!=null && SolutionStepExecutionFacade.getTransDataMap().containsKey(key)?SolutionStepExecutionFacade.getTransDataMap().get(key):null;
        LOGGER.info("unionStep开始执行leftData==null:{}",originData==null?"true":"false");
        if (originData != null) {
            if (CollectionUtils.isNotEmpty(solutionStep.getUnion())){
                // Each union overwrites the value under key, so the next union takes the previous
                // union's output as its left side. With unions U1 and U2, left is combined with U1
                // first, and that result is then combined with U2.
                for(Union union :solutionStep.getUnion()){
                    //执行subquery
                    DatasetObjectSolutionStepAnalyzer datasetObjectSolutionStepAnalyzer = (DatasetObjectSolutionStepAnalyzer) ContextUtils.getBean("datasetObjectStep");
                    // The subquery runs with the same stepIndex, so its result is looked up under
                    // stepIndex plus the subquery alias. When nothing is stored there, this union
                    // is skipped without any error or log.
                    datasetObjectSolutionStepAnalyzer.executeStep(union.getSubQuery(),stepIndex,context);
                    Map<String,Object> transMap = SolutionStepExecutionFacade.getTransDataMap();
                    String rightKey = stepIndex +"-"+ union.getSubQuery().getAlias();
                    if(transMap != null && transMap.containsKey(rightKey)){
                        Object rightData = transMap.get(rightKey);
                        Map<String,Object> inputData = new HashMap<>();
                        // Reads the map again rather than using originData, so the output of
                        // earlier unions in this loop is the left input.
                        inputData.put(key,SolutionStepExecutionFacade.getTransDataMap().get(key));
                        inputData.put(rightKey,rightData);
                        JSONObject criteriaDefinition = new JSONObject();
                        criteriaDefinition.put("technique", "union");
                        // The criteria carry only the technique name. Both datasets reach the
                        // engine through inputData, keyed by the left and right keys.
                        JSONObject transDefinition = transDefinitionConvertor.convert(criteriaDefinition);
                        LOGGER.info("unionStep执行trans入参:{}",JSONObject.toJSONString(transDefinition));
                        // Tenant id, EOC map and token come from the step context and are passed
                        // to the engine together with the definition and the two inputs.
                        TransDataManger transDataManger = new TransDataManger(transDefinition,inputData,context.getTenantId(),context.getEocMap(),context.getToken());
                        TransEngine transEngine = ContextUtils.getBean(TransEngine.class);
                        Object transResultData = transEngine.runEngine(transDataManger);
                        SolutionStepExecutionFacade.getTransDataMap().put(key, transResultData);
                    }
                }
            }
            // Publishes the final value under the plain alias too, so lookups by alias alone find
            // the unioned data. If no union produced output, this is the original left data.
            SolutionStepExecutionFacade.getTransDataMap().put(solutionStep.getAlias(), SolutionStepExecutionFacade.getTransDataMap().get(key));
        }
    }
}
