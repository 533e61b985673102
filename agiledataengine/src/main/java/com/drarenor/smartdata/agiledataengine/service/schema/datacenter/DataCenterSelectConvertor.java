/*
 * Converts the request's select list into measures and dimensions of the query schema. convert
 * checks each select item with isAggregateQueryField. Aggregates become measures built by
 * genMeasureObj and set the query's dataType to "1"; other items go to handleSelect. handleSelect
 * adds plain fields as dimensions and hands calculated items to an IFunctionConvertor chosen by
 * the compute entry's calFunction. Both paths mark the compute entry they use with FLAG, and the
 * query schema must already contain "measures" and "dimensions" arrays.
 */
package com.drarenor.smartdata.agiledataengine.service.schema.datacenter;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.smartdata.agiledataengine.constant.TransConstant;
import com.drarenor.smartdata.agiledataengine.dto.schema.SchemaTransDto;
import com.drarenor.smartdata.agiledataengine.service.schema.AbstractSchemaConvertor;
import com.drarenor.smartdata.agiledataengine.service.schema.datacenter.compute.IFunctionConvertor;
import com.drarenor.smartdata.agiledataengine.util.ContextUtils;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Service;

@Service
public class DataCenterSelectConvertor extends AbstractSchemaConvertor {
    /**
     * selects 中进行查询
     *
     * @param schemaTransDto
     */
    @Override
    public void convert(SchemaTransDto schemaTransDto) {
        JSONArray selects = (JSONArray) schemaTransDto.getDynamicSchema();
        JSONObject computeObj = schemaTransDto.getComputeObj();
        // A null or empty select list leaves the query schema unchanged.
        if (CollectionUtils.isEmpty(selects)) {
            return;
        }
        JSONObject mappingFields = (JSONObject) schemaTransDto.getReqData();
        selects.forEach(item -> {
            JSONObject select = (JSONObject) item;
            // 判断是否为聚合字段
            if (isAggregateQueryField(select, computeObj)) {
                // One aggregate select is enough to mark the whole query as aggregate; this method
                // only ever sets dataType to "1" and never resets it.
                schemaTransDto.getQuerySchema().put("dataType", "1"); // 聚合查询
                schemaTransDto.getQuerySchema().getJSONArray("measures").add(genMeasureObj(select, computeObj, mappingFields));
            } else {
                // 按字段分组
                handleSelect(schemaTransDto, select, mappingFields);
            }
        });
    }

    /**
     * 判断是否为聚合字段
     * @param sel
     * @param computeObj
     * @return
     */
    private boolean isAggregateQueryField(JSONObject sel, JSONObject computeObj) {
        // An item counts as aggregate only when its content is a key of computeObj and the first
        // compute entry's calFunction, upper-cased, is found in the allowed list by substring
        // match. Example: content "c1" with computeObj {"c1":[{"calFunction":"sum"}]} gives true,
        // while a key absent from computeObj gives false.
        if (computeObj == null || computeObj.isEmpty()) {
            return false;
        }
        final JSONObject dataObject = sel.getJSONObject("dataObject");
        // 判断是否为聚合字段不能根据 dataObject中的 contentType 为calculate判断
        String key = dataObject.getString("content");
        if (!computeObj.containsKey(key)) {
            return false;
        }

        // 取出对应的聚合函数名
        JSONArray computeObjJSONArray = computeObj.getJSONArray(key);
        JSONObject compute = computeObjJSONArray.getJSONObject(0);
        if ("AVERAGE,SUM,COUNT,MAX,MIN,STDDEV".contains(compute.getString("calFunction").toUpperCase())) {
            return true;
        }
        return false;

    }

    // 非聚合字段加入分组，计算表达式交给对应的函数转换
    private void handleSelect(SchemaTransDto schemaTransDto, JSONObject select, JSONObject mappingFields) {
        // 获取select 获取dataObject 通过contentType判断，对应不同字段获取
        final JSONObject dataObj = select.getJSONObject("dataObject");
        final String contentType = dataObj.getString("contentType");
        // Non-calculated items become dimensions {field: mapped name, name: original content,
        // dataType: upper-cased}; the dimensionsIsExist check on content keeps a field from being
        // grouped twice.
        if (!"calculate".equals(contentType)) {// 分组字段
            String dataType = dataObj.getString("dataType");
            String content = dataObj.getString("content");
            JSONObject groupObject = new JSONObject();
            groupObject.put("field", mappingFields.getString(content));
            groupObject.put("name", content);
            groupObject.put("dataType", dataType.toUpperCase());
            if (!dimensionsIsExist(schemaTransDto.getQuerySchema(), content)) {
                schemaTransDto.getQuerySchema().getJSONArray("dimensions").add(groupObject);
            }
        } else {//计算表达式
            String content = dataObj.getString("content");
            // 获取计算子项
            final JSONArray computeList = schemaTransDto.getComputeObj().getJSONArray(content);
            // Only the first compute entry is converted. Its calFunction string is passed as the
            // bean name to ContextUtils.getBean, so the converter chosen depends on that exact
            // string.
            JSONObject computeItem = computeList.getJSONObject(0);
            // 1. 用于后续的参数校验
            computeItem.put("FLAG", true);
            // 取出计算子项中的函数名称
            final String calFunction = computeItem.getString("calFunction");
            // 获得计算函数名 转化
            final IFunctionConvertor functionConvertor = ContextUtils.getBean(calFunction, IFunctionConvertor.class);
            // 交给对应的函数进行转换处理
            functionConvertor.convert(computeItem, schemaTransDto);
        }
    }

    /**
     * selects 中带有聚合函数
     *
     * 聚合查询 例如SUM(field),
     */
    private JSONObject genMeasureObj(JSONObject select, JSONObject computeObj, JSONObject mappingFields) {
        // Builds a measure from the first compute entry. The aggregator comes from
        // AGGREGATOR_FUNCTION_MAP on the upper-cased calFunction, and distinct is false when the
        // key is absent. The field is the first param renamed through mappingFields, and the name
        // is the entry's newField. Example: {calFunction:"sum", newField:"total",
        // params:[{content:"amt", dataType:"double"}]} gives name "total", field
        // mappingFields["amt"] and dataType "DOUBLE".
        JSONObject dataObj = select.getJSONObject("dataObject");
        String content = dataObj.getString("content");
        final JSONArray computeList = computeObj.getJSONArray(content);
        final JSONObject funObj = computeList.getJSONObject(0);
        // 为了后面校验function时避免找不到对应的options而放的
        funObj.put("FLAG", true);

        String function = funObj.getString("calFunction");
        String newField = funObj.getString("newField");

        JSONObject measureObj = new JSONObject();

        //********************** 聚合函数 **********************
        JSONObject aggregator = new JSONObject();
        aggregator.put("function", TransConstant.AGGREGATOR_FUNCTION_MAP.get(function.toUpperCase()));
        aggregator.put("distinct", funObj.getBooleanValue("distinct"));
        measureObj.put("aggregator", aggregator);

        //在 params 中取字段参数
        JSONArray params = funObj.getJSONArray("params");
        //暂时只取第一个
        final JSONObject fieldParam = params.getJSONObject(0);

        String field = fieldParam.getString("content");
        String dataType = fieldParam.getString("dataType");
        measureObj.put("field", mappingFields.getString(field));
        measureObj.put("name", newField);
        //需要大写
        measureObj.put("dataType", dataType.toUpperCase());
        return measureObj;
    }
}
