/*
 * Turns an absolute-value compute item into query-schema entries: the single param is resolved
 * through the request's field mapping, wrapped in an ABS expression by the shared getCalExpression
 * and appended to computedFields, and the new field is added to dimensions unless one with that
 * name already exists.
 */
package com.drarenor.smartdata.agiledataengine.service.schema.datacenter.compute;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.smartdata.agiledataengine.dto.schema.SchemaTransDto;

import org.springframework.stereotype.Service;

/**
 * @description: 绝对值
 **/
@Service("Abs")
public class Abs extends AbstractFunctionConvertor{

    @Override
    public void convert(JSONObject computeItem, SchemaTransDto schemaTransDto) {
        // reqData must be a JSONObject; a param with no entry in it is used under its own name.
        JSONObject mappingFields = (JSONObject) schemaTransDto.getReqData();

        JSONArray params = computeItem.getJSONArray("params");
        JSONObject firstParam = params.getJSONObject(0);

        String first = firstParam.getString("content");
        String field = computeItem.getString("newField");
        String valueType = computeItem.getString("valueType");
        String calFunction = computeItem.getString("calFunction");

        JSONObject computeObject = new JSONObject();
        computeObject.put("field",field);
        computeObject.put("dataType",valueType.toUpperCase());

        // The empty second operand is not used by the Abs case, e.g. price mapped to t_price gives
        // ABS([t_price]).
        computeObject.put("expression",getCalExpression(getMappingField(mappingFields,first),"",calFunction));
        schemaTransDto.getQuerySchema().getJSONArray("computedFields").add(computeObject);

        JSONObject selObj = new JSONObject();
        selObj.put("field",field);
        selObj.put("name",field);
        selObj.put("dataType",valueType.toUpperCase());
        if(!dimensionsIsExist(schemaTransDto.getQuerySchema(),field)) {
            schemaTransDto.getQuerySchema().getJSONArray("dimensions").add(selObj);
        }
    }
}
