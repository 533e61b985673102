/*
 * Shared helpers for the function convertors: toExpressField resolves a param through the field
 * mapping and classifies it as a field reference or a constant, getCalExpression renders one or
 * two such operands into an expression for the named function, and the two lookup methods tell
 * subclasses whether a dimension or a group-by entry already names a field.
 */
package com.drarenor.smartdata.agiledataengine.refactor.service.schema.function;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.smartdata.agiledataengine.refactor.service.holder.StepHolder;

public abstract class AbstractFunctionConvertor implements IFunctionConvertor{

    protected boolean dimensionsIsExist(JSONObject querySchema, String key) {
        return querySchema.getJSONArray("dimensions").stream().anyMatch(o -> ((JSONObject)o).getString("name").equals(key));
    }

    protected boolean existInGroup(String newField) {
        // Reads the groupby array of the original schema held by the step StepHolder returns, and
        // matches each entry's content against newField.
        return StepHolder.getStep().getOriginalSchema().getJSONArray("groupby").stream().anyMatch(o -> ((JSONObject)o).getString("content").equals(newField));
    }

    /**
     * Numeric or quoted mapped values become CONST and pass through unchanged; anything else
     * becomes FIELD, which getCalExpression wraps in brackets, e.g. 3.5 and 'a' are CONST while
     * amount is FIELD.
     */
    protected ExpressField toExpressField(JSONObject mappingFields, String field) {
        String mappedValue = this.getMappingField(mappingFields, field);

        // Null becomes an empty string so the checks below never see null; it then ends as an
        // empty FIELD.
        if (mappedValue == null) {
            mappedValue = "";
        }

        // 檢查 mappedValue 是否是數字
        if (this.isNumeric(mappedValue)) {
            // 如果是數字，則直接當作 CONST 類型
            return new ExpressField(FieldType.CONST, mappedValue);
        }

        // 檢查是否包含單引號或雙引號
        if ((mappedValue.startsWith("'") && mappedValue.endsWith("'")) ||
            (mappedValue.startsWith("\"") && mappedValue.endsWith("\""))) {
            // 包含單引號或雙引號，默認為 CONST 類型
            return new ExpressField(FieldType.CONST, mappedValue);
        } else {
            // 默認為 FIELD 類型
            return new ExpressField(FieldType.FIELD, mappedValue);
        }
    }

    private boolean isNumeric(String s) {
        if (s == null || s.isEmpty()) {
            return false;
        }
        try {
            Double.parseDouble(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * FIELD operands get brackets, CONST ones stay as written, and a null operand becomes empty;
     * e.g. Minus with FIELD x and CONST 2 gives ([x]-2), while an unknown calFunction gives an
     * empty string.
     */
    protected String getCalExpression(ExpressField field_a, ExpressField field_b, String calFunction){

        String a_value = field_a == null ? "" :
                            FieldType.FIELD.equals(field_a.getType()) ?
                            "["+field_a.getValue()+"]" : field_a.getValue();

        String b_value =  field_b == null ? "" :
                            FieldType.FIELD.equals(field_b.getType()) ?
                            "["+field_b.getValue()+"]" : field_b.getValue();

        String expression;

        switch (calFunction){
            case "Add":
                expression = "("+a_value+"+"+b_value+")";
                break;

            case "Minus":
                expression = "("+a_value+"-"+b_value+")";
                break;

            case "Multiply":
                expression = "("+a_value+"*"+b_value+")";
                break;

            case "Divide":
                expression = "("+a_value+"/"+b_value+")";
                break;

            case "Abs":
                expression = "ABS("+a_value+")";
                break;
            case "GrowthRate":
                expression = "("+a_value+"-"+b_value+")/"+b_value;
                break;

            default:
                expression = "";
                break;
        }

        return expression;
    }

    protected String getMappingField(JSONObject mappingFields, String field){
        if(mappingFields != null && mappingFields.containsKey(field))
            return mappingFields.getString(field);
        else
            return field;
    }

}
