/*
 * Turns a Divide compute item with two params into query schema entries. Each param is resolved
 * through the field mapping and classified, and getCalExpression joins them with a slash in
 * parentheses. The result goes into computedFields, and the new field is added to dimensions
 * unless one with that name is already listed.
 */
package com.drarenor.smartdata.agiledataengine.refactor.service.schema.function;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.smartdata.agiledataengine.refactor.pojo.dto.FunctionConvertDto;

import org.springframework.stereotype.Service;

@Service("Divide_v2")
public class Divide extends AbstractFunctionConvertor  {

    @Override
    public void convert(FunctionConvertDto functionConvertDto) {
        JSONObject mappingFields = functionConvertDto.getFieldMapping();
        JSONObject computeItem = functionConvertDto.getComputeSchema();

        JSONArray params = computeItem.getJSONArray("params");

        JSONObject firstParam = params.getJSONObject(0);
        JSONObject secondParam = params.getJSONObject(1);

        String first = firstParam.getString("content");
        String second = secondParam.getString("content");

        String field = computeItem.getString("newField");
        String valueType = computeItem.getString("valueType");
        String calFunction = computeItem.getString("calFunction");

        JSONObject computeObject = new JSONObject();

        computeObject.put("field", field);
        computeObject.put("dataType", valueType.toUpperCase());

        // The first param is the dividend and the second the divisor; numbers and quoted strings
        // pass through as constants, so field qty divided by 2 gives ([qty]/2).
        computeObject.put("expression", this.getCalExpression(this.toExpressField(mappingFields, first), this.toExpressField(mappingFields, second), calFunction));

        functionConvertDto.getQuerySchema().getJSONArray("computedFields").add(computeObject);

        JSONObject selObj = new JSONObject();
        selObj.put("field", field);
        selObj.put("name", field);
        selObj.put("dataType", valueType.toUpperCase());

        // Checking by name keeps dimensions free of a second entry when the schema already holds
        // one for this field.
        if (!this.dimensionsIsExist(functionConvertDto.getQuerySchema(),field))
            functionConvertDto.getQuerySchema().getJSONArray("dimensions").add(selObj);
    }




}
