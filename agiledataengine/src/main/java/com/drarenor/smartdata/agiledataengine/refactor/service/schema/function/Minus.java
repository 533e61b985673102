/*
 * Turns a Minus compute item with two params into query schema entries. Each param is resolved
 * through the field mapping and classified, then getCalExpression builds a parenthesized
 * difference. The difference is appended to computedFields, and the new field is listed as a
 * dimension unless one with that name is already present.
 */
package com.drarenor.smartdata.agiledataengine.refactor.service.schema.function;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.smartdata.agiledataengine.refactor.pojo.dto.FunctionConvertDto;

import org.springframework.stereotype.Service;

@Service("Minus_v2")
public class Minus extends AbstractFunctionConvertor {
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

        // Operand order follows param order, first minus second, e.g. fields revenue and cost give
        // ([revenue]-[cost]); a quoted param such as '5' stays a constant.
        computeObject.put("expression", this.getCalExpression(this.toExpressField(mappingFields, first), this.toExpressField(mappingFields, second), calFunction));

        functionConvertDto.getQuerySchema().getJSONArray("computedFields").add(computeObject);

        // The dimension entry uses the new field as both field and name, and name is what
        // dimensionsIsExist compares.
        JSONObject selObj = new JSONObject();
        selObj.put("field", field);
        selObj.put("name", field);
        selObj.put("dataType", valueType.toUpperCase());

        if (!this.dimensionsIsExist(functionConvertDto.getQuerySchema(),field))
            functionConvertDto.getQuerySchema().getJSONArray("dimensions").add(selObj);
    }


}
