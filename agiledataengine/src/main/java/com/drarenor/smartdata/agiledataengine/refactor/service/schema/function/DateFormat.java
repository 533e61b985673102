/*
 * Turns a date-formatting compute item into an expression over the mapped date field: the first
 * param names the source field, the second a format code, and getExpression picks the template.
 * The result is appended to computedFields. Unlike the arithmetic convertors, the new field
 * becomes a dimension only when the original schema groups by it and no dimension with that name
 * exists yet.
 */
package com.drarenor.smartdata.agiledataengine.refactor.service.schema.function;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.smartdata.agiledataengine.dto.schema.DateFormatDto;
import com.drarenor.smartdata.agiledataengine.refactor.pojo.dto.FunctionConvertDto;

import org.springframework.stereotype.Service;

@Service("DateFormat_v2")
public class DateFormat extends AbstractFunctionConvertor {

    @Override
    public void convert(FunctionConvertDto functionConvertDto) {
        JSONObject mappingFields = functionConvertDto.getFieldMapping();
        JSONObject computeItem = functionConvertDto.getComputeSchema();

        JSONArray params = computeItem.getJSONArray("params");

        JSONObject fieldParam = params.getJSONObject(0);
        JSONObject formatParam = params.getJSONObject(1);

        String field = fieldParam.getString("content");
        String newField = computeItem.getString("newField");
        String fieldType = computeItem.getString("valueType");
        String format = formatParam.getString("content");

        DateFormatDto dateFormatDto = new DateFormatDto(field, format);
        dateFormatDto.setFieldType(fieldType);

        JSONObject computeObject = new JSONObject();
        computeObject.put("field", newField);
        computeObject.put("dataType", dateFormatDto.getFieldType().toUpperCase());
        // The source field is looked up directly in mappingFields, with no fallback to the raw
        // name as getMappingField has, so the mapping must hold an entry for it.
        computeObject.put("expression",
                this.getExpression(
                        mappingFields.getString(dateFormatDto.getField()),
                        dateFormatDto.getFormat()));
        functionConvertDto.getQuerySchema().getJSONArray("computedFields").add(computeObject);

        JSONObject groupObject = new JSONObject();
        groupObject.put("field", newField);
        groupObject.put("name", newField);
        groupObject.put("dataType", dateFormatDto.getFieldType().toUpperCase());

        // existInGroup limits this to fields the original query groups by, and dimensionsIsExist
        // keeps an existing entry for the same newField from being duplicated.
        if(this.existInGroup(newField) && !this.dimensionsIsExist(functionConvertDto.getQuerySchema(),newField))
            functionConvertDto.getQuerySchema().getJSONArray("dimensions").add(groupObject);
    }

    /**
     * Each format code picks one template with the field in brackets, e.g. field created and code
     * y_Q give CONCAT(YEAR([created]), '-Q', QUARTER([created])); an unknown code leaves it empty.
     */
    protected String getExpression(String field, String format) {
        String expression = "";
        switch (format) {
            case "y_M"://2023-08
                expression = "date_format([" + field + "],'%Y-%m')";
                break;
            case "y_M_d"://2023-08-01
                expression = "date_format([" + field + "],'%Y-%m-%d')";
                break;
            case "y"://2023
                expression = "YEAR([" + field + "])";
                break;
            case "d"://日(01~31)
                expression = "DAY([" + field + "])";
                break;
            case "W"://週(1~52)
                // The same +1 appears in the y_W case, so both codes number weeks alike; change
                // them together.
                expression = "WEEK([" + field + "])+1";
                break;
            case "y_W"://2023-W30
                expression = "CONCAT(YEAR([" + field + "]), '-W', WEEK([" + field + "])+1)";
                break;
            case "M"://月(1~12)
                expression = "date_format([" + field + "],'%c')";
                break;
            case "Q"://季
                expression = "CAST(QUARTER([" + field + "]) AS CHAR)";
                break;
            case "y_Q"://2022-Q2
                expression = "CONCAT(YEAR([" + field + "]), '-Q', QUARTER([" + field + "]))";
                break;
            default:
                break;
        }
        return expression;
    }


}
