/*
 * Converts a two-operand division compute item: each operand is looked up in the request's field
 * mapping, the pair is handed to getCalExpression with the item's calFunction, the expression goes
 * into computedFields, and the result field joins dimensions when no dimension has that name.
 */
package com.drarenor.smartdata.agiledataengine.service.schema.datacenter.compute;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.smartdata.agiledataengine.dto.schema.SchemaTransDto;

import org.springframework.stereotype.Service;

/**
 * @description: 数值字段/数值字段
 **/
@Service("Divide")
public class Divide extends AbstractFunctionConvertor{
    @Override
    public void convert(JSONObject computeItem, SchemaTransDto schemaTransDto) {
        JSONObject mappingFields = (JSONObject) schemaTransDto.getReqData();

        JSONArray params = computeItem.getJSONArray("params");
        JSONObject firstParam = params.getJSONObject(0);
        JSONObject secondParam = params.getJSONObject(1);

        String first = firstParam.getString("content");
        String second = secondParam.getString("content");
        String field = computeItem.getString("newField");
        String valueType = computeItem.getString("valueType");
        String calFunction = computeItem.getString("calFunction");

        JSONObject computeObject = new JSONObject();
        computeObject.put("field",field);
        computeObject.put("dataType",valueType.toUpperCase());

        // E.g. mapping {qty: t_qty} with params qty and total gives ([t_qty]/[total]); an unmapped
        // operand keeps its own name.
        computeObject.put("expression",getCalExpression(getMappingField(mappingFields,first),getMappingField(mappingFields,second),calFunction));
        schemaTransDto.getQuerySchema().getJSONArray("computedFields").add(computeObject);

        JSONObject selObj = new JSONObject();
        selObj.put("field",field);
        selObj.put("name",field);
        selObj.put("dataType",valueType.toUpperCase());
        // computedFields is appended on every call while dimensions are deduplicated by name, so
        // repeating a newField can list it twice in computedFields but once in dimensions.
        if(!dimensionsIsExist(schemaTransDto.getQuerySchema(),field)) {
            schemaTransDto.getQuerySchema().getJSONArray("dimensions").add(selObj);
        }
    }
}
