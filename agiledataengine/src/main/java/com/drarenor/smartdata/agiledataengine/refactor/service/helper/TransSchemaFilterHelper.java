/*
 * Narrows a filter schema to the conditions that the current step's data can satisfy, then turns
 * the result into a filter step. It picks the rows to check by dataset type: the step's own alias
 * for "metricDataset" and "dataset", or the referenced dataset's alias for "step". Only the first
 * row's keys are checked. The kept children go through FilterTransformer, and the resulting step
 * is appended to the query schema's "step" array under the given stepName. StepHolder and
 * ExecuteContextHolder must already hold the current step and context.
 */
package com.drarenor.smartdata.agiledataengine.refactor.service.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.smartdata.agiledataengine.refactor.service.holder.ExecuteContextHolder;
import com.drarenor.smartdata.agiledataengine.refactor.service.holder.StepHolder;
import com.drarenor.smartdata.agiledataengine.refactor.service.processor.FilterAfterProcessor;
import com.drarenor.smartdata.agiledataengine.service.convert.trans.FilterTransformer;
import com.drarenor.smartdata.agiledataengine.util.ContextUtils;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

public class TransSchemaFilterHelper {

    /**
     * 此版本过滤所有非法字段,只保留当前数据中存在的字段
     */
    public static void buildWithFieldFilter(JSONObject querySchema, JSONObject filterSchema, int stepName) {
        // 如果 filter 不存在则不处理
        if (filterSchema == null) {
            return;
        }

        JSONArray dataArray = null;
        String datasetType = StepHolder.getStep().getDataset().getDatasetType();
        if ("metricDataset".equals(datasetType) || "dataset".equals(datasetType)) {
            dataArray = (JSONArray)ExecuteContextHolder.getContext().getData(StepHolder.getStep().getAlias());
        } else if ("step".equals(datasetType)) {
            Object data = ExecuteContextHolder.getContext().getData(StepHolder.getStep().getDataset().getAlias());
            if (data instanceof JSONArray) {
                dataArray = (JSONArray)data;
            } else if (data instanceof List){
                // A plain List is wrapped so that the getJSONObject call below works the same way
                // as for JSONArray data.
                dataArray = new JSONArray((List)data);
            }
        }

        // 如果 data 不是列表或为空则不处理
        if (dataArray == null || dataArray.isEmpty()) {
            return;
        }

        JSONObject firstElem = dataArray.getJSONObject(0);
        JSONArray children = filterSchema.getJSONArray("children");
        // 如果 data 第一个元素或 filter children 为空则不处理
        if (firstElem == null || firstElem.isEmpty() || children == null || children.isEmpty()) {
            return;
        }

        // 枚举 data 第一个元素的 key 并过滤 value
        Set<String> validDataKeys = new HashSet<>();
        // Keys whose value is null or prints as "default" count as absent; for example, {a:1,
        // b:null, c:"default"} leaves only {a}.
        for (String key: firstElem.keySet()) {
            Object value = firstElem.get(key);
            if (value == null || "default".equals(value.toString())) {
                continue;
            }
            validDataKeys.add(key);
        }

        if (validDataKeys.isEmpty()) {
            return;
        }

        // 枚举当前数据存在的字段
        JSONArray matchedChildren = new JSONArray();
        for (int i = 0;i < children.size();i ++) {
            JSONObject child = children.getJSONObject(i);
            if (child == null) {
                continue;
            }
            JSONObject left = child.getJSONObject("left");
            if (left == null) {
                continue;
            }

            String field = left.getString("content");
            String contentType = left.getString("contentType");

            // 若过滤器内容为 calculate, 需要补充到流程后处理方法
            if (field != null && "calculate".equals(contentType)) {
                // Each calculate child adds its own processor, which holds the whole original
                // filter schema; the child itself is still kept only if its content is a valid
                // data key.
                StepHolder.getStep().getPlanPostProcessors().add(new FilterAfterProcessor(filterSchema));
            }

            // 判断不存在直接过滤
            if (field != null && validDataKeys.contains(field)) {
                matchedChildren.add(child);
            }
        }

        // 若过滤后为空则不处理
        if (matchedChildren.isEmpty()) {
            return;
        }

        // 转成 step
        JSONObject filterCopy = new JSONObject(new LinkedHashMap<>(filterSchema));
        filterCopy.put("children", matchedChildren);
        JSONObject filterStep = ContextUtils.getBean(FilterTransformer.class).analysisVariable(filterCopy);
        // 加入到 stepList
        if (filterStep != null && filterStep.getJSONObject("condition") != null) {
            filterStep.put("name", stepName);
            querySchema.getJSONArray("step").add(filterStep);
        }
    }
}
