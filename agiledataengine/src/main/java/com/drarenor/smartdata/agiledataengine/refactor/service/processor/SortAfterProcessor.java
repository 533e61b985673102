/*
 * After a step runs, sorts its stored data through the transformation service. The configured sort
 * entries are wrapped into a "sorts" definition and converted by the TransDefinitionConvertor
 * bean. That definition is sent with the data and the context's tenant id, eoc map and token, and
 * the returned result replaces the input under the step's alias.
 */
package com.drarenor.smartdata.agiledataengine.refactor.service.processor;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.smartdata.agiledataengine.refactor.context.ExecuteContext;
import com.drarenor.smartdata.agiledataengine.refactor.pojo.Step;
import com.drarenor.smartdata.agiledataengine.refactor.pojo.dto.TransInputDto;
import com.drarenor.smartdata.agiledataengine.refactor.service.client.ITransClient;
import com.drarenor.smartdata.agiledataengine.service.convert.trans.TransDefinitionConvertor;
import com.drarenor.smartdata.agiledataengine.util.ContextUtils;

public class SortAfterProcessor implements PlanPostProcessor {

    /**
     * Sort entries go unchanged into schema.sort of the definition.
     */
    private final JSONArray sorts;

    public SortAfterProcessor(JSONArray sorts) {
        this.sorts = sorts;
    }

    @Override
    public void postProcessAfterExecution(ExecuteContext context, Step step) {
        Object sortData = context.getData(step.getAlias());
        JSONObject sortJson = new JSONObject();
        sortJson.put("sort", sorts);
        JSONObject criteriaDefinition = new JSONObject();
        criteriaDefinition.put("schema", sortJson);
        criteriaDefinition.put("technique", "sorts");

        TransDefinitionConvertor convertor = ContextUtils.getBean(TransDefinitionConvertor.class);
        JSONObject jsonObject = convertor.convert(criteriaDefinition);
        // 调用转换服务排序
        TransInputDto transInputDto =
                new TransInputDto(jsonObject, sortData, context.getTenantId(), context.getEocMap()
                        , context.getToken());
        ITransClient iTransClient = ContextUtils.getBean(ITransClient.class);
        // The service's return value is stored as is, in place of the unsorted data.
        Object result = iTransClient.invokeByDataObject(transInputDto);
        context.setData(step.getAlias(), result);
    }
}
