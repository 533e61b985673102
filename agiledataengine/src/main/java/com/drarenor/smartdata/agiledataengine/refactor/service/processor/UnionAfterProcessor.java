/*
 * After a step runs, unions two datasets through the transformation service and stores the result
 * under the step's alias. The left side is the data of the step's dataset alias, and the right
 * side is the data of the step named by the first union entry. Both are sent as DATA1 and DATA2
 * with a bare "union" definition plus the context's tenant id, eoc map and token.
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class UnionAfterProcessor implements PlanPostProcessor {

    private JSONArray unions;

    public UnionAfterProcessor(JSONArray unions) {
        this.unions = unions;
    }

    @Override
    public void postProcessAfterExecution(ExecuteContext context, Step step) {
        Object leftData = context.getData(step.getDataset().getAlias());
        // Only the first union entry is read, and it must contain datasetObject.step.
        String rightKey = unions.getJSONObject(0).getJSONObject("datasetObject").getString("step");
        Object rightData = context.getData(rightKey);
        Map<String, Object> dataMap = new HashMap<>();
        // A missing side becomes an empty list, so the service always receives both keys.
        dataMap.put("DATA1", leftData == null ? new ArrayList<>() : leftData);
        dataMap.put("DATA2", rightData == null ? new ArrayList<>() : rightData);

        JSONObject criteriaDefinition = new JSONObject();
        criteriaDefinition.put("technique", "union");

        TransDefinitionConvertor convertor = ContextUtils.getBean(TransDefinitionConvertor.class);
        JSONObject jsonObject = convertor.convert(criteriaDefinition);
        // 调用转换服务进行union
        TransInputDto transInputDto =
                new TransInputDto(jsonObject, dataMap, context.getTenantId(),
                        context.getEocMap(), context.getToken());
        ITransClient iTransClient = ContextUtils.getBean(ITransClient.class);
        // invokeByDataMap takes the keyed map, unlike the single-object call used for sorting.
        Object result = iTransClient.invokeByDataMap(transInputDto);
        context.setData(step.getAlias(), result);
    }
}
