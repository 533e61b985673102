/*
 * Helpers shared by the compute converters: a name check over the schema's dimensions, a lookup of
 * a param in the request's field mapping, and building a bracketed expression from a calFunction
 * name.
 */
package com.drarenor.smartdata.agiledataengine.service.schema.datacenter.compute;

import com.alibaba.fastjson.JSONObject;

public abstract class AbstractFunctionConvertor implements IFunctionConvertor{

    /**
     * 查询schema中dimensions中是否存在指定字段
     */
    protected boolean dimensionsIsExist(JSONObject querySchema,String key) {
        // Each dimension must carry a name, since equals is called on it.
        return querySchema.getJSONArray("dimensions").stream().anyMatch(o->((JSONObject)o).getString("name").equals(key));
    }

    protected String getCalExpression(String fieldA,String fieldB,String calFunction) {
        // A null calFunction throws in the switch; an unknown one, e.g. DateFormat, gives an empty
        // string.
        switch (calFunction) {
            case "Add":
                return "([" + fieldA + "]+[" + fieldB + "])";
            case "Minus":
                return "([" + fieldA + "]-[" + fieldB + "])";
            case "Multiply":
                return "([" + fieldA + "]*[" + fieldB + "])";
            case "Divide":
                return "([" + fieldA + "]/[" + fieldB + "])";
            case "Abs":
                return "ABS([" + fieldA + "])";
            default:
                return "";
        }
    }

    /**
     * 获取映射字段
     */
    protected String getMappingField(JSONObject mappingFields,String field) {
        if (mappingFields.containsKey(field)) {
            return mappingFields.getString(field);
        }
        return field;
    }
}
