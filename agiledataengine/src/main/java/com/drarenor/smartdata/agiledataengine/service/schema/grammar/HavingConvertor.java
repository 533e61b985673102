/*
 * Turns a having-condition tree held in the DTO's dynamic schema into entries of the query
 * schema's havingFilters array. convert turns both the dynamic schema and the compute object into
 * JSONObjects. It then hands each child condition, with the tree's shared logic value, to
 * doConvert. doConvert resolves the left side through getLeftField and the right side through
 * getRightField, which look up calculated items by key in the compute object. It drops the
 * condition when a side is unresolved or its field is absent from the query schema's mapping, and
 * otherwise appends it as a group of its own holding one child.
 */
package com.drarenor.smartdata.agiledataengine.service.schema.grammar;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.smartdata.agiledataengine.constant.TransConstant;
import com.drarenor.smartdata.agiledataengine.dto.schema.LeftDto;
import com.drarenor.smartdata.agiledataengine.dto.schema.RightDto;
import com.drarenor.smartdata.agiledataengine.dto.schema.SchemaTransDto;
import com.drarenor.smartdata.agiledataengine.service.schema.AbstractSchemaConvertor;

import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class HavingConvertor extends AbstractSchemaConvertor {

    @Override
    public void convert(SchemaTransDto schemaTransDto) {
        if (schemaTransDto.getDynamicSchema() == null) {
            return;
        }

        JSONObject having = null;
        // A JSONObject is used as is, a Map is copied by a JSON round trip, and any other type
        // becomes an empty object, so the emptiness check below skips all work.
        if (schemaTransDto.getDynamicSchema() instanceof JSONObject) {
            having = (JSONObject) schemaTransDto.getDynamicSchema();
        } else if (schemaTransDto.getDynamicSchema() instanceof Map) {
            having = JSONObject.parseObject(JSONObject.toJSONString(schemaTransDto.getDynamicSchema()));
        } else {
            having = new JSONObject();
        }

        // The compute object is serialised and reparsed so its calculated items can be read back
        // as JSONArrays by key, whatever map type the DTO holds.
        JSONObject computeObj = JSONObject.parseObject(JSONObject.toJSONString(schemaTransDto.getComputeObj()));

        // Both must have entries; with an empty compute object no condition is converted, even one
        // made only of a plain field and a constant.
        if (!MapUtils.isEmpty(having) && !MapUtils.isEmpty(computeObj)) {

            JSONArray children = having.getJSONArray("children");
            String logic = having.getString("logic");

            children.stream().forEach((child) -> {
                doConvert(schemaTransDto.getQuerySchema(), computeObj, (JSONObject) child, logic);
            });

        }
    }

    /**
     * Example: left calculate item m1 with computeObj m1 = [{calFunction: SUM, params: [{content:
     * amount}]}], operator >, right const 100 gives {logic, children: [{field: mapping[amount],
     * aggregator: {function: sum, distinct: false}, operator: the comparison-map entry for >,
     * dataType: 0, data: 100, dataAggregator: null}]}.
     */
    private void doConvert(JSONObject querySchema, JSONObject computeObj, JSONObject child, String logic) {
        LeftDto leftDto = getLeftField(child, computeObj);

        String operate = child.getString("operator");  //比较运算符

        RightDto rightDto = getRightField(child, computeObj);

        if (leftDto != null && rightDto != null) {
            // The mapping is rebuilt from the query schema for each condition; its keys are the
            // field names the two resolvers return, and its values are what gets written into the
            // filter.
            Map<String, String> mapping = getReversalShowFieldMapping(querySchema);
            if (!mapping.containsKey(leftDto.getLeftField())) {
                return;
            }

            // An aggregated right side (type 1) also names a field, so that field must be mapped
            // too, or the whole condition is dropped.
            if (rightDto.getHavingRightType() == 1 && !mapping.containsKey(rightDto.getRightValue())) {
                return;
            }

            JSONObject modelObj = new JSONObject();
            JSONArray children = new JSONArray();

            modelObj.put("logic", logic);
            modelObj.put("children", children);

            JSONObject childObj = new JSONObject();
            childObj.put("field", mapping.get(leftDto.getLeftField()));

            JSONObject aggregator = new JSONObject();
            aggregator.put("function", leftDto.getFunction());
            aggregator.put("distinct", false);

            childObj.put("aggregator", aggregator);

            childObj.put("operator", TransConstant.FILTER_TYPE_COMPARISON_MAP.get(operate));
            childObj.put("dataType", rightDto.getHavingRightType());
            // For type 1 the data is the mapped field name; for type 0 it is the constant text
            // unchanged.
            childObj.put("data", rightDto.getHavingRightType() == 1 ? mapping.get(rightDto.getRightValue()) : rightDto.getRightValue());
            // A constant gets an explicit null dataAggregator; an aggregated right side gets the
            // calFunction of its compute item, kept in its original case, unlike the lowercased
            // left function.
            if (rightDto.getHavingRightType() == 0) {
                childObj.put("dataAggregator", null);
            } else {
                JSONObject dataAggregator = new JSONObject();
                dataAggregator.put("function", rightDto.getFunction());
                dataAggregator.put("distinct", false);
                childObj.put("dataAggregator", dataAggregator);
            }


            children.add(childObj);


            querySchema.getJSONArray("havingFilters").add(modelObj);
        }

    }

    /**
     * Reads only the first element of the right array. A const item gives type 0 with the content
     * as value and a null function; a calculate item gives type 1 with the first param's content
     * and the item's calFunction. It returns null for other content types, a missing dataObject,
     * or a compute entry that is absent, empty or has several items.
     */
    private RightDto getRightField(JSONObject child, JSONObject computeObj) {
        JSONArray rights = child.getJSONArray("right");
        // 不支持多字段配置
        if (CollectionUtils.isEmpty(rights)) {
            return null;
        }

        JSONObject rightObj = rights.getJSONObject(0);
        JSONObject dataObject = rightObj.getJSONObject("dataObject");
        if (MapUtils.isEmpty(dataObject)) {
            return null;
        }

        int rightDataType; //1为聚合
        String contentType = dataObject.getString("contentType");

        String rightValue;
        String calFunction = null;

        if ("const".equals(contentType)) {
            rightDataType = 0;
            rightValue = dataObject.getString("content");
        } else if ("calculate".equals(contentType)) {
            rightDataType = 1;
            JSONArray computeList = computeObj.getJSONArray(dataObject.getString("content"));
            if (CollectionUtils.isEmpty(computeList)) {
                return null;
            }

            // 不支持多个度量配置
            if (computeList.size() > 1) {
                return null;
            }

            JSONObject jsonObject = computeList.getJSONObject(0);
            rightValue = jsonObject.getJSONArray("params").getJSONObject(0).getString("content");

            calFunction = jsonObject.getString("calFunction");

        } else {
            return null;
        }

        return new RightDto(rightValue, calFunction, rightDataType);


    }

    /**
     * A field item yields its content with an empty function; a calculate item yields the first
     * param's content and the calFunction of the single compute entry. It returns null for other
     * content types and for compute entries that are absent, empty or have several items.
     */
    private LeftDto getLeftField(JSONObject child, JSONObject computeObj) {
        JSONObject left = child.getJSONObject("left");
        String contentType = left.getString("contentType");

        String leftField;
        String calFunction = "";

        if ("field".equals(contentType)) {
            leftField = left.getString("content");
        } else if ("calculate".equals(contentType)) {
            JSONArray computeList = computeObj.getJSONArray(left.getString("content"));
            if (CollectionUtils.isEmpty(computeList)) {
                return null;
            }

            // 不支持多个度量配置
            if (computeList.size() > 1) {
                return null;
            }

            JSONObject jsonObject = computeList.getJSONObject(0);
            leftField = jsonObject.getJSONArray("params").getJSONObject(0).getString("content");

            calFunction = jsonObject.getString("calFunction");

        } else {
            return null;
        }

        //判断有效的聚合函数
        if (StringUtils.isNotBlank(calFunction) && !"AVERAGE,SUM,COUNT,MAX,MIN,STDDEV".contains(calFunction.toUpperCase())) {
            // A non-blank function is kept only when its uppercased text occurs within this
            // comma-separated string; otherwise the whole condition is rejected.
            return null;
        }

        // Lowercasing turns SUM into sum; on the field path the function stays the empty string.
        String function = calFunction.toLowerCase();

        return new LeftDto(leftField, "", function);

    }
}
