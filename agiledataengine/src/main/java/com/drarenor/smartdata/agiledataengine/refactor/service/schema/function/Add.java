/*
 * Turns an Add compute item with two params into query schema entries. Both params are resolved
 * through the field mapping and classified, then combined by getCalExpression into a parenthesized
 * sum. The sum is appended to computedFields, and the new field is added to dimensions unless a
 * dimension with that name exists.
 */
package com.drarenor.smartdata.agiledataengine.refactor.service.schema.function;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.smartdata.agiledataengine.refactor.pojo.dto.FunctionConvertDto;

import org.springframework.stereotype.Service;

@Service("Add_v2")
public class Add extends AbstractFunctionConvertor {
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

        // The operator comes from calFunction, not from this class, so an item reaching here with
        // another function name gets that function's form; e.g. fields a and b with Add give
        // ([a]+[b]).
        computeObject.put("expression", this.getCalExpression(this.toExpressField(mappingFields, first), this.toExpressField(mappingFields, second), calFunction));

        functionConvertDto.getQuerySchema().getJSONArray("computedFields").add(computeObject);

        JSONObject selObj = new JSONObject();
        selObj.put("field", field);
        selObj.put("name", field);
        selObj.put("dataType", valueType.toUpperCase());

        if (!this.dimensionsIsExist(functionConvertDto.getQuerySchema(),field))
            functionConvertDto.getQuerySchema().getJSONArray("dimensions").add(selObj);
    }


}
