/*
 * Turns an absolute-value compute item into query schema entries. It reads the single source field
 * from the first param and resolves it through the field mapping. It then builds an ABS
 * expression, appends it to computedFields, and exposes the new field as a dimension unless a
 * dimension with that name is already listed.
 */
package com.drarenor.smartdata.agiledataengine.refactor.service.schema.function;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.smartdata.agiledataengine.refactor.pojo.dto.FunctionConvertDto;

import org.springframework.stereotype.Service;

@Service("Abs_v2")
public class Abs extends AbstractFunctionConvertor {
    @Override
    public void convert(FunctionConvertDto functionConvertDto) {
        JSONObject mappingFields = functionConvertDto.getFieldMapping();
        JSONObject computeItem = functionConvertDto.getComputeSchema();

        JSONArray params = computeItem.getJSONArray("params");
        // Only this param is read, and getCalExpression receives null as the second operand, which
        // it renders empty and the Abs case ignores; e.g. mapped field sales gives ABS([sales]).
        JSONObject firstParam = params.getJSONObject(0);

        String first = firstParam.getString("content");
        String field = computeItem.getString("newField");
        String valueType = computeItem.getString("valueType");
        String calFunction = computeItem.getString("calFunction");

        JSONObject computeObject = new JSONObject();

        computeObject.put("field", field);
        computeObject.put("dataType", valueType.toUpperCase());

        computeObject.put("expression", this.getCalExpression(this.toExpressField(mappingFields, first), null, calFunction));

        functionConvertDto.getQuerySchema().getJSONArray("computedFields").add(computeObject);

        JSONObject selObj = new JSONObject();
        selObj.put("field", field);
        selObj.put("name", field);
        selObj.put("dataType", valueType.toUpperCase());

        if (!this.dimensionsIsExist(functionConvertDto.getQuerySchema(),field))
            functionConvertDto.getQuerySchema().getJSONArray("dimensions").add(selObj);
    }

}
