/*
 * Turns a GrowthRate compute item into query schema entries. The first param is the current value
 * and the second the base, both resolved through the field mapping. getCalExpression builds the
 * difference divided by the base, which goes into computedFields, and the new field goes into
 * dimensions unless a dimension of that name exists.
 */
package com.drarenor.smartdata.agiledataengine.refactor.service.schema.function;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.smartdata.agiledataengine.refactor.pojo.dto.FunctionConvertDto;

import org.springframework.stereotype.Service;

@Service("GrowthRate_v2")
public class GrowthRate extends AbstractFunctionConvertor {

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

        // Both operands are classified before the expression is built, and the second is used
        // twice: fields cur and prev give ([cur]-[prev])/[prev], and a constant base of 100 gives
        // ([cur]-100)/100.
        ExpressField field_a = this.toExpressField(mappingFields, first);
        ExpressField field_b = this.toExpressField(mappingFields, second);

        JSONObject computeObject = new JSONObject();

        computeObject.put("field", field);
        computeObject.put("dataType", valueType.toUpperCase());

        computeObject.put("expression", this.getCalExpression(field_a, field_b, calFunction));
        functionConvertDto.getQuerySchema().getJSONArray("computedFields").add(computeObject);

        JSONObject selObj = new JSONObject();
        selObj.put("field", field);
        selObj.put("name", field);
        selObj.put("dataType", valueType.toUpperCase());

        if (!this.dimensionsIsExist(functionConvertDto.getQuerySchema(),field))
            functionConvertDto.getQuerySchema().getJSONArray("dimensions").add(selObj);
    }



}
