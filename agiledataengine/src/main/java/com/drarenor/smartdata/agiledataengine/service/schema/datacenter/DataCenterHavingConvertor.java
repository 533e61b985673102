/*
 * Turns the request's having condition into entries of the query schema's "havingFilters" array.
 * convert walks the top-level children and passes each one, together with the parent's logic, to
 * doConvert. doConvert resolves the left side with getLeftField and the right side with
 * getRightField. Each accepted child becomes its own {logic, children:[condition]} group appended
 * to havingFilters, so the query schema must already hold that array. A condition whose sides
 * cannot be resolved is skipped without affecting the others.
 */
package com.drarenor.smartdata.agiledataengine.service.schema.datacenter;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.smartdata.agiledataengine.constant.TransConstant;
import com.drarenor.smartdata.agiledataengine.dto.schema.LeftDto;
import com.drarenor.smartdata.agiledataengine.dto.schema.RightDto;
import com.drarenor.smartdata.agiledataengine.dto.schema.SchemaTransDto;
import com.drarenor.smartdata.agiledataengine.service.schema.AbstractSchemaConvertor;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class DataCenterHavingConvertor extends AbstractSchemaConvertor {
    @Override
    public void convert(SchemaTransDto schemaTransDto) {
        if (schemaTransDto.getDynamicSchema() == null) {
            return;
        }
        JSONObject having = (JSONObject) schemaTransDto.getDynamicSchema();
        JSONObject computeObj = schemaTransDto.getComputeObj();
        // Without calculated-field definitions nothing is converted, even for conditions whose
        // left side is a plain field.
        if (MapUtils.isEmpty(having) || MapUtils.isEmpty(computeObj)) {
            return;
        }
        JSONObject mappingFields = (JSONObject) schemaTransDto.getReqData();
        final JSONArray children = having.getJSONArray("children");
        final String logic = having.getString("logic");// 子条件之间的逻辑关系
        // Each child is handled as a single comparison; children nested inside a child are not
        // walked.
        children.stream().forEach(child -> doConvert(schemaTransDto.getQuerySchema(), computeObj, (JSONObject) child, logic, mappingFields));
    }

    /**
     * The left field is renamed through mappingFields. Its function, lower-cased by getLeftField,
     * is upper-cased here for the AGGREGATOR_FUNCTION_MAP lookup. The operator goes through the
     * same comparison map as ordinary filters. Example: a left calculate entry {calFunction:"sum",
     * params:[{content:"amt"}]} and a constant 100 give a condition with field
     * mappingFields["amt"], the aggregator function mapped from "SUM", and data "100".
     */
    private void doConvert(JSONObject querySchema, JSONObject computeObj, JSONObject child, String logic, JSONObject mappingFields) {
        final LeftDto leftDto = getLeftField(child, computeObj);
        final String operate = child.getString("operator");
        final RightDto rightDto = getRightField(child, computeObj);
        if (leftDto == null || rightDto == null) {
            return;
        }
        // 校验
        if (rightDto.getHavingRightType() == 1) { // 右值为聚合函数时不处理
            return;
        }
        final JSONObject modelObj = new JSONObject();
        final JSONArray children = new JSONArray();
        modelObj.put("logic", logic);
        modelObj.put("children", children);
        final JSONObject childObj = new JSONObject();
        childObj.put("field", mappingFields.getString(leftDto.getLeftField()));
        final JSONObject aggregator = new JSONObject();
        aggregator.put("function", TransConstant.AGGREGATOR_FUNCTION_MAP.get(leftDto.getFunction().toUpperCase()));
        aggregator.put("distinct", false);// havingCondition 中不存在 distinct
        childObj.put("aggregator", aggregator);
        childObj.put("operator", TransConstant.DATA_CENTER_FILTER_TYPE_COMPARISON_MAP.get(operate));
        childObj.put("dataType", rightDto.getHavingRightType()); //0 是 value 1 聚合值
        childObj.put("data", rightDto.getRightValue());
        if (rightDto.getHavingRightType() == 0) {
            //变量 dataAggregator 上传给后端为null
            childObj.put("dataAggregator", null);
        } else {
            // 右值为聚合函数的分支，取右边的function
            final JSONObject dataAggregator = new JSONObject();// 获取右边的function
            dataAggregator.put("function", TransConstant.AGGREGATOR_FUNCTION_MAP.get(rightDto.getFunction().toUpperCase()));
            dataAggregator.put("distinct", false);// havingCondition 中不存在 distinct

        }
        children.add(childObj);
        querySchema.getJSONArray("havingFilters").add(modelObj);
    }

    /**
     * Resolves the right side from the first "right" entry only. A "const" entry gives type 0 with
     * its content as the value. A "calculate" entry gives type 1, with the first param's content
     * of its single compute entry as the value plus that entry's calFunction. A missing entry, an
     * empty or multi-entry compute list, or any other contentType returns null and drops the
     * condition.
     */
    private RightDto getRightField(JSONObject child, JSONObject computeObj) {
        final JSONArray rights = child.getJSONArray("right");
        if (CollectionUtils.isEmpty(rights)) {
            return null;
        }
        final JSONObject rightObj = rights.getJSONObject(0);
        final JSONObject dataObject = rightObj.getJSONObject("dataObject");
        if (MapUtils.isEmpty(dataObject)) {
            return null;
        }
        final String contentType = dataObject.getString("contentType");
        String rightValue;
        String calFunction = null;
        int rightDataType;
        // 右值可以为常数，也可以为calculate
        if ("const".equals(contentType)) {
            rightDataType = 0;
            rightValue = dataObject.getString("content");
        } else if ("calculate".equals(contentType)) {
            rightDataType = 1;
            // 取为替代calculate函数定义的字段名
            final JSONArray computeList = computeObj.getJSONArray(dataObject.getString("content"));
            if (CollectionUtils.isEmpty(computeList)) {
                return null;
            }
            // 目前仅仅处理compute中只有一个字段的过滤
            if (computeList.size() > 1) {
                return null;
            }
            // 获取计算条件中的的第一项，并取第一项中的指定信息
            final JSONObject jsonObject = computeList.getJSONObject(0);
            rightValue = jsonObject.getJSONArray("params").getJSONObject(0).getString("content");
            // 取出对应calFunction
            calFunction = jsonObject.getString("calFunction");
        } else {
            return null;
        }
        return new RightDto(rightValue, calFunction, rightDataType);
    }

    /**
     * A "field" left side uses its content as the field and an empty function. A "calculate" side
     * takes both field and calFunction from its single compute entry, and any other contentType
     * returns null.
     */
    private LeftDto getLeftField(JSONObject child, JSONObject computeObj) {
        final JSONObject left = child.getJSONObject("left");
        final String contentType = left.getString("contentType");
        String leftField;
        String calFunction = "";
        // 在 having Condition 中，左值可以为 field 也可以为 calculate
        if ("field".equals(contentType)) {
            leftField = left.getString("content");
        } else if ("calculate".equals(contentType)) {
            final JSONArray computeList = computeObj.getJSONArray(left.getString("content"));
            if (CollectionUtils.isEmpty(computeList)) {
                return null;
            }
            // 目前仅仅处理compute中只有一个字段的过滤
            if (computeList.size() > 1) {
                return null;
            }
            final JSONObject jsonObject = computeList.getJSONObject(0);
            leftField = jsonObject.getJSONArray("params").getJSONObject(0).getString("content");
            calFunction = jsonObject.getString("calFunction");
        } else {
                return null;
        }
        // calFunction 必须为聚合函数
        if (StringUtils.isNotBlank(calFunction) && !("AVERAGE,SUM,COUNT,MAX,MIN,STDDEV".contains(calFunction.toUpperCase()))) {
            return null;
        }
        // The function is stored lower-case here, and doConvert upper-cases it again before the
        // map lookup.
        String function = calFunction.toLowerCase();
        return new LeftDto(leftField, "", function);
    }
}
