/*
 * Filters a step's result after it executes. It wraps the configured filter schema as a filter
 * trans definition and converts it with TransDefinitionConvertor. It then sends that definition,
 * the step's data and the context's tenant, eoc map and token through ITransClient, and replaces
 * the step's data with what comes back.
 */
package com.drarenor.smartdata.agiledataengine.refactor.service.processor;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.smartdata.agiledataengine.refactor.context.ExecuteContext;
import com.drarenor.smartdata.agiledataengine.refactor.pojo.Step;
import com.drarenor.smartdata.agiledataengine.refactor.pojo.dto.TransInputDto;
import com.drarenor.smartdata.agiledataengine.refactor.service.client.ITransClient;
import com.drarenor.smartdata.agiledataengine.service.convert.trans.TransDefinitionConvertor;
import com.drarenor.smartdata.agiledataengine.util.ContextUtils;

public class FilterAfterProcessor implements PlanPostProcessor {

    private JSONObject filter;

    public FilterAfterProcessor(JSONObject filter) {
        this.filter = filter;
    }

    @Override
    public void postProcessAfterExecution(ExecuteContext context, Step step) {
        // 1. 取得目前 Step 的执行结果
        Object filterData = context.getData(step.getAlias());
        // 2. 取得filter trans schema
        JSONObject criteriaDefinition = new JSONObject();
        // technique selects the filter transform, and the schema given at construction goes in
        // unchanged under schema.
        criteriaDefinition.put("technique", "filter");
        criteriaDefinition.put("schema", filter);
        JSONObject transSchema = ContextUtils.getBean(TransDefinitionConvertor.class).convert(criteriaDefinition);
        // 3. 执行 filter trans
        TransInputDto transInputDto = new TransInputDto(transSchema, filterData, context.getTenantId(), context.getEocMap(), context.getToken());
        // invokeByDataObject takes the data as one object, unlike the joins, which send a map of
        // two inputs; the data is passed exactly as read, even when the alias holds none.
        Object result = ContextUtils.getBean(ITransClient.class).invokeByDataObject(transInputDto);
        // 4. 将执行结果塞回去 context. step alias data
        context.setData(step.getAlias(), result);
    }
}
