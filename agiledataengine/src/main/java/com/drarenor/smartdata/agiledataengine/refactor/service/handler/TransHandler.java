package com.drarenor.smartdata.agiledataengine.refactor.service.handler;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.smartdata.agiledataengine.refactor.context.ExecuteContext;
import com.drarenor.smartdata.agiledataengine.refactor.pojo.Step;
import com.drarenor.smartdata.agiledataengine.refactor.pojo.dto.TransInputDto;
import com.drarenor.smartdata.agiledataengine.refactor.service.client.ITransClient;
import com.drarenor.smartdata.agiledataengine.refactor.service.schema.TransSchemaV2Creator;
import com.drarenor.smartdata.agiledataengine.util.CollectionUtil;
import com.drarenor.smartdata.agiledataengine.util.ContextUtils;
import com.drarenor.smartdata.agiledataengine.util.JsonResolverUtils;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.ObjectUtils;

/**
 * TransHandler 转换处理器 (重构版)
 * <p>
 * 该类负责处理 Step 中的数据转换逻辑。
 * 它先创建转换规则（Schema），再从 Context 中获取数据，并调用转换服务执行转换，最后将结果存入 Context。
 * 实现了 {@link IStepHandler} 接口。
 * <p>
 * Handles the data transformation logic for steps.
 * It creates a transformation schema, retrieves data from the context, executes the transformation
 * via the trans client, and stores the result back in the context.
 * <p>
 * Implements {@link IStepHandler}.
 */
@Service("trans")
public class TransHandler implements IStepHandler {

    @Autowired
    private TransSchemaV2Creator transSchemaV2Creator;

    private static final Logger LOGGER = LoggerFactory.getLogger(TransHandler.class);

    /**
     * 处理数据转换步骤。
     * <p>
     * 流程：
     * 1. 创建转换 Schema。
     * 2. 执行 PlanPostProcessor 的前置处理。
     * 3. 如果转换步骤不为空，则获取输入数据。
     * 4. 调用 {@link ITransClient} 执行转换。
     * 5. 将转换后的数据存入 Context。
     * 6. 执行 PlanPostProcessor 的后置处理。
     * <p>
     * Handles the data transformation step.
     *
     * @param context 执行上下文 / Execution context
     * @param step    要处理的步骤 / The step to process
     */
    @Override
    public void handle(ExecuteContext context, Step step) {

        JSONObject schema = transSchemaV2Creator.createSchema(context, step);
        // Before-processors run after the schema has been built and before any input data is read.
        step.getPlanPostProcessors().forEach(processor ->
            processor.postProcessBeforeExecution(context, step));

        JSONArray transSteps = schema.getJSONArray("step");
        // With no trans steps the service is not called and the alias data is left as is, but
        // after-processors still run.
        if (!CollectionUtil.isEmpty(transSteps)) {
            Object aliasData = context.getData(step.getAlias());
            Object stepData = context.getData(step.getDataset().getStep());
            // The alias data, usually written by a fetch just before, takes priority. It falls
            // back to the data of the dataset's step when that data is null or empty, for example
            // an empty list or map.
            Object rawData = aliasData != null && !ObjectUtils.isEmpty(aliasData) ? aliasData : stepData;
            JSONArray tempData = toJSONArray(rawData);
            TransInputDto transInputDto = new TransInputDto(schema, tempData, context.getTenantId(), context.getEocMap(), context.getToken());
            LOGGER.info("调用Trans规则：" + JsonResolverUtils.toJsonString(schema));
            // The client bean is looked up from the application context on every call.
            Object result = ContextUtils.getBean(ITransClient.class).invokeByDataObject(transInputDto);
            // The transformed result overwrites the alias data that was used as input.
            context.setData(step.getAlias(), result);
        }
        step.getPlanPostProcessors().forEach(processor ->
            processor.postProcessAfterExecution(context, step));
    }

    /**
     * 将原始数据转换为 JSONArray。
     * <p>
     * Converts raw data to JSONArray.
     *
     * @param rawData 原始数据 / Raw data
     * @return 转换后的 JSONArray / Converted JSONArray
     */
    private JSONArray toJSONArray(Object rawData) {
        JSONArray tempData = new JSONArray();
        if (rawData == null) {
            return tempData;
        }
        if (rawData instanceof JSONArray) {
            // An existing JSONArray is passed on without copying, so the same instance that is
            // stored in the context goes into the transform.
            tempData = (JSONArray) rawData;
        } else if (rawData instanceof List) {
            tempData.addAll((List<?>) rawData);
        } else {
            // Any other single value is wrapped as one element, so one JSONObject becomes a
            // one-item array.
            tempData.add(rawData);
        }
        return tempData;
    }
}
