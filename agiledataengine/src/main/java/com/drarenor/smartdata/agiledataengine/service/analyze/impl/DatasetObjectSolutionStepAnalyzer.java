/*
 * Runs one solution step against shared state: the static trans data map on
 * SolutionStepExecutionFacade. Each stage here reads the entry under the step's key and writes its
 * trans result back under the same key, so the stages run one after another on a single entry. The
 * join, sort and limit stages run through runTrans. Filter, select, distinct and union are handed
 * to other analyzer beans with the same step, index and context. fetchSourceData can call
 * executeStep again for a subquery, so one call may run several steps.
 */
package com.drarenor.smartdata.agiledataengine.service.analyze.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.executionengine.trans.TransDataManger;
import com.drarenor.athena.executionengine.trans.TransEngine;
import com.drarenor.smartdata.agiledataengine.core.container.SolutionStepContext;
import com.drarenor.smartdata.agiledataengine.pojo.solutionstep.DatasetObject;
import com.drarenor.smartdata.agiledataengine.pojo.solutionstep.Join;
import com.drarenor.smartdata.agiledataengine.pojo.solutionstep.SolutionStep;
import com.drarenor.smartdata.agiledataengine.service.analyze.ISolutionStepAnalyzer;
import com.drarenor.smartdata.agiledataengine.service.convert.trans.ITransDefinitionConvertor;
import com.drarenor.smartdata.agiledataengine.service.execution.impl.SolutionStepExecutionFacade;
import com.drarenor.smartdata.agiledataengine.util.ContextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * 方案步骤执行器（数据来源）: every step of the export-path chain starts here. It puts the step's
 * source data (a fetched metric/dataset, an earlier step or a subquery) under "stepIndex-alias" in
 * the trans data map, joins the join datasets onto it, then runs the filter, select (group and
 * having), distinct, sort and limit on it, and last the union step, which also publishes the result
 * under the bare alias.
 */
@Service("datasetObjectStep")
public class DatasetObjectSolutionStepAnalyzer implements ISolutionStepAnalyzer {

    private static final Logger LOGGER = LoggerFactory.getLogger(DatasetObjectSolutionStepAnalyzer.class);

    /**
     * The four delegate analyzers are picked by bean qualifier, and executeStep calls each with
     * its own step, index and context.
     */
    @Autowired
    @Qualifier("filterStep")
    private ISolutionStepAnalyzer filterStep;

    @Autowired
    @Qualifier("selectStep")
    private ISolutionStepAnalyzer selectStep;

    @Autowired
    @Qualifier("distinctStep")
    private ISolutionStepAnalyzer distinctStep;

    @Autowired
    @Qualifier("unionStep")
    private ISolutionStepAnalyzer unionStep;

    /**
     * Set through the setter below, and used only by runTrans to turn a technique and schema into
     * a trans definition.
     */
    private ITransDefinitionConvertor transDefinitionConvertor;

    @Autowired
    public void setITransDefinitionConvertor(ITransDefinitionConvertor transDefinitionConvertor) {
        this.transDefinitionConvertor = transDefinitionConvertor;
    }

    @Override
    public void executeStep(SolutionStep solutionStep, int stepIndex, SolutionStepContext context) {
        // The map lives on the facade as shared state and is created lazily, so the puts below and
        // the reads in fetchSourceData don't meet a null map.
        if (SolutionStepExecutionFacade.getTransDataMap() == null) {
            SolutionStepExecutionFacade.setTransDataMap(new HashMap<>());
        }
        // For example, step index 2 with alias "orders" gives the key "2-orders", which every
        // later stage reads and overwrites.
        String dataKey = stepIndex + "-" + solutionStep.getAlias();
        Object sourceData = fetchSourceData(solutionStep.getDatasetObject(), stepIndex, context);
        LOGGER.info("datasetObjectStep开始执行{},sourceData==null:{}", dataKey, sourceData == null);
        // A missing source ends the step before any join or union, and nothing is stored under the
        // key.
        if (sourceData == null) {
            return;
        }
        // The source has to be stored first because each join reads its left side back from the
        // map by this key.
        SolutionStepExecutionFacade.getTransDataMap().put(dataKey, sourceData);

        if (CollectionUtils.isNotEmpty(solutionStep.getJoin())) {
            for (Join join : solutionStep.getJoin()) {
                Object rightData = fetchSourceData(join.getDatasetObject(), stepIndex, context);
                Map<String, Object> dataMap = new HashMap<>();
                // The left side is read again on each pass, so a second join works on the result
                // of the first.
                dataMap.put("DATA1", SolutionStepExecutionFacade.getTransDataMap().get(dataKey));
                // A missing right side becomes an empty list, so the join still runs instead of
                // failing.
                dataMap.put("DATA2", rightData == null ? new ArrayList<>() : rightData);
                runTrans("join", JSON.toJSON(join), dataMap, dataKey, context);
            }
        }
        if (solutionStep.getFilter() != null) {
            filterStep.executeStep(solutionStep, stepIndex, context);
        }
        if (CollectionUtils.isNotEmpty(solutionStep.getSelect())) {
            selectStep.executeStep(solutionStep, stepIndex, context);
        }
        // The distinct stage needs a select list, so a distinct flag on a step without select is
        // ignored.
        if (solutionStep.isDistinct() && CollectionUtils.isNotEmpty(solutionStep.getSelect())) {
            distinctStep.executeStep(solutionStep, stepIndex, context);
        }
        if (CollectionUtils.isNotEmpty(solutionStep.getSort())) {
            JSONObject schema = new JSONObject();
            // The sort list is wrapped under "sort" to form the schema passed to the "sorts"
            // technique.
            schema.put("sort", JSON.toJSON(solutionStep.getSort()));
            runTrans("sorts", schema, SolutionStepExecutionFacade.getTransDataMap().get(dataKey), dataKey, context);
        }
        // A null limit converts to null and an empty one to an empty JSONObject, and in both cases
        // the limit stage is skipped.
        Object limit = JSON.toJSON(solutionStep.getLimit());
        if (limit instanceof JSONObject && !((JSONObject) limit).isEmpty()) {
            runTrans("limit", limit, SolutionStepExecutionFacade.getTransDataMap().get(dataKey), dataKey, context);
        }
        // Union runs on every step that got source data, even one without joins, filter or sort.
        unionStep.executeStep(solutionStep, stepIndex, context);
    }

    /**
     * Metric, metricDataset and dataset sources were fetched by the metric analyzer and are read by
     * alias; a step source is an earlier step's published result; a subquery runs first, under the
     * same step index.
     */
    private Object fetchSourceData(DatasetObject datasetObject, int stepIndex, SolutionStepContext context) {
        // A null result here makes executeStep return early, and for a join it becomes an empty
        // right side.
        if (datasetObject == null || datasetObject.getDatasetType() == null) {
            return null;
        }
        String datasetType = datasetObject.getDatasetType();
        // "metric" and "metricDataset" match in any case, but "dataset" only matches exactly, so
        // "Dataset" falls through to null.
        if ("metric".equalsIgnoreCase(datasetType) || "metricDataset".equalsIgnoreCase(datasetType) || "dataset".equals(datasetType)) {
            return SolutionStepExecutionFacade.getMetricData(datasetObject.getAlias());
        }
        if ("step".equals(datasetType)) {
            // The step value is used as the map key unchanged, so it must match a key some earlier
            // step stored; otherwise this gives null.
            return SolutionStepExecutionFacade.getTransDataMap().get(datasetObject.getStep());
        }
        if ("subquery".equalsIgnoreCase(datasetType) && datasetObject.getSubQuery() != null) {
            // The subquery runs the whole pipeline with the outer step index, so its result is
            // read back from a key such as "3-sq" for index 3 and alias "sq".
            executeStep(datasetObject.getSubQuery(), stepIndex, context);
            return SolutionStepExecutionFacade.getTransDataMap().get(stepIndex + "-" + datasetObject.getSubQuery().getAlias());
        }
        return null;
    }

    /**
     * Builds {technique, schema} and converts it to a trans definition, then runs it on the given
     * data and puts the result in place of the entry under dataKey.
     */
    private void runTrans(String technique, Object schema, Object data, String dataKey, SolutionStepContext context) {
        JSONObject criteriaDefinition = new JSONObject();
        criteriaDefinition.put("technique", technique);
        criteriaDefinition.put("schema", schema);
        JSONObject transDefinition = transDefinitionConvertor.convert(criteriaDefinition);
        LOGGER.info("datasetObjectStep执行{}.trans入参:{}", technique, JSONObject.toJSONString(transDefinition));
        // The tenant, EOC map and token come from the step context, so every stage of one step
        // runs with the same identity.
        TransDataManger transDataManger = new TransDataManger(transDefinition, data, context.getTenantId(), context.getEocMap(), context.getToken());
        // The engine is looked up from the application context on each call rather than injected.
        TransEngine transEngine = ContextUtils.getBean(TransEngine.class);
        SolutionStepExecutionFacade.getTransDataMap().put(dataKey, transEngine.runEngine(transDataManger));
    }
}
