/*
 * After a step runs, takes that step's data from the context by its alias and builds a "group"
 * transformation definition holding one "limit" statistic with startPos and endPos from the limit
 * config. The definition is filled into the "limit" schema template and sent with the data,
 * tenant, EOC map and token to the transformation client. The returned result replaces the step's
 * data under the same alias.
 */
package com.drarenor.smartdata.agiledataengine.refactor.service.processor;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.smartdata.agiledataengine.refactor.context.ExecuteContext;
import com.drarenor.smartdata.agiledataengine.refactor.pojo.Step;
import com.drarenor.smartdata.agiledataengine.refactor.pojo.dto.TransInputDto;
import com.drarenor.smartdata.agiledataengine.refactor.service.client.ITransClient;
import com.drarenor.smartdata.agiledataengine.service.template.ITransSchemaCreator;
import com.drarenor.smartdata.agiledataengine.util.ContextUtils;
import com.drarenor.smartdata.agiledataengine.util.ReplaceUtils;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 分页处理器，PlanPostProcessor实现类
 * 本实现类为在执行完步骤后对该步骤的结果集根据其中limit配置进行合适的转换
 */
public class LimitAfterProcessor implements PlanPostProcessor {

    // 定义静态日志记录器
    private static final Logger LOGGER = LoggerFactory.getLogger(LimitAfterProcessor.class);

    // 定义limit
    private JSONObject limit;

    // 传入limit配置的构造函数
    public LimitAfterProcessor(JSONObject limit) {
        // The config is kept by reference and read on every call; with fastjson, getIntValue
        // yields 0 when startPos or endPos is missing.
        this.limit = limit;
    }

    @Override
    public void postProcessAfterExecution(ExecuteContext context, Step step) {
        // 拿出步骤中进行分页的数据
        Object limitData = context.getData(step.getAlias());

        // 将limit配置写入转换变量，生成limit转换定义
        JSONObject variable = new JSONObject();
        variable.put("technique", "group");
        variable.put("fields", new ArrayList<>());
        JSONArray statistic = new JSONArray();
        JSONObject statisticItem = new JSONObject();
        statisticItem.put("statisticalMethod", "limit");
        statisticItem.put("startPos", limit.getIntValue("startPos"));
        statisticItem.put("endPos", limit.getIntValue("endPos"));
        statistic.add(statisticItem);
        variable.put("statistics", statistic);
        // The template is looked up from the application context on each call, not cached.
        String template = ContextUtils.getBean(ITransSchemaCreator.class).createTransSchemaByTechnique("limit");
        JSONObject jsonObject = null;
        try {
            // The filled template must parse as a JSON object; on failure both inputs are logged
            // and the exception is rethrown before setData, so the step's data stays unchanged.
            jsonObject = JSONObject.parseObject(ReplaceUtils.replace(variable, template));
        } catch (Exception e) {
            LOGGER.error("micTrans定义转换失败,variable:{},template:{}", variable, template, e);
            throw e;
        }

        // 进行转换调用
        TransInputDto transInputDto = new TransInputDto(jsonObject, limitData, context.getTenantId(),context.getEocMap(), context.getToken());
        Object result = ContextUtils.getBean(ITransClient.class).invokeByDataObject(transInputDto);

        // 将数据进行覆盖
        context.setData(step.getAlias(), result);
    }

}
