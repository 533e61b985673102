/*
 * After a step runs, keeps only the selected columns of its rows, renamed to their aliases.
 * Aliases are first grouped by source column. The step's data is then normalized to a JSON array,
 * and a new array of renamed rows replaces it under the step's alias.
 */
package com.drarenor.smartdata.agiledataengine.refactor.service.processor;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.drarenor.smartdata.agiledataengine.util.CollectionUtil;
import com.drarenor.smartdata.agiledataengine.refactor.context.ExecuteContext;
import com.drarenor.smartdata.agiledataengine.refactor.pojo.Step;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class SelectProcessor implements PlanPostProcessor {
    private JSONArray selects;

    public SelectProcessor(JSONArray selects) {
        this.selects = selects;
    }

    @Override
    public void postProcessAfterExecution(ExecuteContext context, Step step) {
        // 处理别名
        Map<String, List<String>> keyMap = new HashMap<>();
        // A column selected twice keeps both aliases: content "amt" with aliases "a1" and "a2"
        // gives amt -> [a1, a2].
        selects.forEach(select -> {
            JSONObject jsonObject = ((JSONObject) select).getJSONObject("dataObject");
            String alias = jsonObject.getString("alias");
            String content = jsonObject.getString("content");
            List<String> list = keyMap.computeIfAbsent(content, k -> new ArrayList<>());
            list.add(alias);
        });
        // Falls back to the dataset step's data when nothing is stored under this step's alias.
        Object tempData = Optional.ofNullable(context.getData(step.getAlias())).orElse(context.getData(step.getDataset().getStep()));
        // WriteMapNullValue keeps null-valued keys, so null columns still get their aliases.
        JSONArray dataArray = JSONArray.parseArray(JSON
                .toJSONString(tempData, SerializerFeature.WriteMapNullValue));
        // With no rows, the context is left as it was.
        if (CollectionUtil.isEmpty(dataArray)) {
            return;
        }

        JSONArray newDataCenterData = new JSONArray();
        dataArray.forEach(data -> {
            JSONObject dataObj = (JSONObject) data;
            JSONObject newData = new JSONObject();
            // Unselected columns are dropped: with the map above, row {amt: 5, id: 1} becomes {a1:
            // 5, a2: 5}.
            dataObj.forEach((key, value) -> {
                List<String> aliases = keyMap.get(key);
                if (keyMap.containsKey(key)) {
                    for (String alias : aliases) {
                        newData.put(alias, value);
                    }
                }
            });
            newDataCenterData.add(newData);
        });
        context.setData(step.getAlias(), newDataCenterData);
    }
}
