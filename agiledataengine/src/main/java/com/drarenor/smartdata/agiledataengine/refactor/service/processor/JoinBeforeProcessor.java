/*
 * Joins a step's data with a second source before the step executes and stores the result under
 * the step's alias. The left side is the step's own data, or else the data of the step named by
 * its dataset. The right side comes from the first join entry: another step's output, or a dataset
 * or metric dataset fetched by NewJoinDatasetFetcher. Both go into a map as DATA1 and DATA2, and
 * ITransClient runs the converted join schema over that map.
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
import java.util.Optional;

public class JoinBeforeProcessor implements PlanPostProcessor {

    private JSONArray joins;

    public JoinBeforeProcessor(JSONArray joins) {
        this.joins = joins;
    }

    @Override
    public void postProcessBeforeExecution(ExecuteContext context, Step step) {
        // 1. 取得目前 dataset 的資料 or groupby step 的結果
        Object leftData = Optional.ofNullable(context.getData(step.getAlias())).orElse(context.getData(step.getDataset().getStep()));
        // 2. 取得要 join 的資料 (ext dataset or step)
        Object rightData = getRightData(context, step);
        // 3. (merge)
        Map<String, Object> dataMap = new HashMap<>();
        // orElse evaluates its argument eagerly, so step.getDataset() must not be null even when
        // the alias already has data; a null side becomes an empty list, so the join always gets
        // both inputs.
        dataMap.put("DATA1", leftData == null ? new ArrayList<>() : leftData);
        dataMap.put("DATA2", rightData == null ? new ArrayList<>() : rightData);
        // 4. 取得trans schema
        JSONObject criteriaDefinition = new JSONObject();
        criteriaDefinition.put("technique", "join");
        // Only the first join entry is used, passed as it is without a copy; joins must hold at
        // least one entry.
        criteriaDefinition.put("schema", joins.getJSONObject(0));
        JSONObject transSchema = ContextUtils.getBean(TransDefinitionConvertor.class).convert(criteriaDefinition);
        // 5. 执行 join trans (DATA1, DATA2)
        TransInputDto transInputDto = new TransInputDto(transSchema, dataMap, context.getTenantId(), context.getEocMap(), context.getToken());
        Object result = ContextUtils.getBean(ITransClient.class).invokeByDataMap(transInputDto);
        // 6. 将执行结果塞回去 context. step alias data
        context.setData(step.getAlias(), result);
    }

    private Object getRightData(ExecuteContext context, Step step) {
        JSONObject joinConfig = joins.getJSONObject(0);
        JSONObject datasetObject = joinConfig.getJSONObject("datasetObject");
        // The join entry must contain datasetObject, or reading datasetType fails.
        String datasetType = datasetObject.getString("datasetType");
        // 若是 step 的话 直接去context 拿
        if ("step".equals(datasetType)) {
            String rightKey = datasetObject.getString("step");
            return context.getData(rightKey);
        }
        if ("dataset".equals(datasetType)) {
            return ContextUtils.getBean(NewJoinDatasetFetcher.class).fetchDatasetData(context, step, joinConfig, datasetObject);
        }
        if ("metricDataset".equals(datasetType)) {
            return ContextUtils.getBean(NewJoinDatasetFetcher.class).fetchMetricDatasetData(context, step, joinConfig, datasetObject);
        }
        // An unknown or missing datasetType yields an empty right side.
        return new ArrayList<>();
    }
}
