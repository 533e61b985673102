/*
 * Builds HAVING conditions from a filter tree made of a logic value and children. In query mode,
 * each child condition is converted into one havingFilters entry: an aggregated left field
 * compared with a right side that is a constant, a field or an aggregate. Any condition that
 * cannot be resolved or mapped is dropped without error. Trans mode passes the whole tree and a
 * fresh step name to TransSchemaFilterHelper.
 */
package com.drarenor.smartdata.agiledataengine.refactor.pojo.plan;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.nacos.common.utils.StringUtils;
import com.drarenor.smartdata.agiledataengine.constant.TransConstant;
import com.drarenor.smartdata.agiledataengine.dto.schema.LeftDto;
import com.drarenor.smartdata.agiledataengine.dto.schema.RightDto;
import com.drarenor.smartdata.agiledataengine.refactor.pojo.Definition;
import com.drarenor.smartdata.agiledataengine.refactor.pojo.FilterRightValueAdapter;
import com.drarenor.smartdata.agiledataengine.refactor.pojo.Step;
import com.drarenor.smartdata.agiledataengine.refactor.service.helper.TransSchemaFilterHelper;
import com.drarenor.smartdata.agiledataengine.refactor.service.holder.StepHolder;

import java.util.Optional;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

public class HavingPlan extends PlanBase {

    private JSONObject having;

    @Override
    protected void init(Definition paramObj) {
        super.createChildPlanList(paramObj);
        this.having = (JSONObject) paramObj.getSchema();
    }

    @Override
    public void buildQuerySchema(JSONObject querySchema, JSONObject fieldMapping) {
        // A missing or empty having object, or one with no children, leaves querySchema unchanged.
        if(MapUtils.isEmpty(having)) return;
        JSONArray children = having.getJSONArray("children");
        String logic = having.getString("logic");
        if(CollectionUtils.isEmpty(children)) return;
        JSONArray havingFilters = new JSONArray();
        Optional<Step> step = Optional.ofNullable(StepHolder.getStep());
        // computeList comes from the step's original schema and is an empty object when there is
        // no step or no such key; calculated left sides are resolved against it.
        JSONObject computeList = step.map(Step::getOriginalSchema).map(schema -> schema.getJSONObject("computeList")).orElse(new JSONObject());
        for (Object child : children) {
            // Each child gets its own wrapper that carries the shared top-level logic.
            JSONObject filterObj = doConvert(fieldMapping, (JSONObject) child,logic,computeList);
            if(filterObj != null) havingFilters.add(filterObj);
        }
        // The havingFilters key is set only when at least one condition converted.
        if(CollectionUtils.isNotEmpty(havingFilters)){
            querySchema.put("havingFilters",havingFilters);
        }
    }

    /**
     * Returns a wrapper {logic, children:[one condition]}. It returns null when either side cannot
     * be resolved, the left field has no mapping, or a field-type right side (type 1) has no
     * mapping.
     */
    private JSONObject doConvert(JSONObject fieldMapping, JSONObject child,String logic,JSONObject computeList) {
        LeftDto leftDto = getLeftDto(child, computeList);
        String operator = child.getString("operator");
        RightDto rightDto = getRightDto(child);
        if(leftDto == null || rightDto == null){
            return null;
        }
        String mappedField = fieldMapping.getString(leftDto.getLeftField());
        if(StringUtils.isEmpty(mappedField)){
            return null;
        }
        // The mapped right name is only checked for presence; data below still carries rightValue
        // as returned by getRightDto.
        if(rightDto.getHavingRightType() == 1){
            String mappedRightField = fieldMapping.getString(rightDto.getRightValue());
            if(StringUtils.isEmpty(mappedRightField)){
                return null;
            }
        }

        JSONObject modelObj = new JSONObject();
        JSONArray childrenArray = new JSONArray();
        modelObj.put("logic",logic);
        modelObj.put("children",childrenArray);
        JSONObject childObj = new JSONObject();
        childObj.put("field",mappedField);
        JSONObject aggregator = new JSONObject();
        aggregator.put("function",leftDto.getFunction());
        aggregator.put("distinct",false);
        childObj.put("aggregator",aggregator);
        // The operator string becomes a numeric code through the shared comparison map; an
        // operator that is not in the map gives null.
        Integer operatorCode = TransConstant.DATA_CENTER_FILTER_TYPE_COMPARISON_MAP.get(operator);
        childObj.put("operator",operatorCode);
        // dataType is 0 for a constant and 1 for a field or calculated right side.
        childObj.put("dataType",rightDto.getHavingRightType());
        childObj.put("data",rightDto.getRightValue());
        // A constant needs no aggregator. Otherwise the right side's calFunction is used, which
        // stays null for a plain field.
        if(rightDto.getHavingRightType() == 0){
            childObj.put("dataAggregator",null);
        }else{
            JSONObject dataAggregator = new JSONObject();
            dataAggregator.put("function",rightDto.getFunction());
            dataAggregator.put("distinct",false);
            childObj.put("dataAggregator",dataAggregator);
        }
        childrenArray.add(childObj);
        return modelObj;
    }


    /**
     * 获取SQL条件式右侧部分的值
     *
     * @param filter 原始SQL条件式
     * @return SQL条件式右侧部分的值
     */
    private RightDto getRightDto(JSONObject filter) {
        // Only the first right element decides the content type. Without datasetObject, the value
        // is built from the whole rights array.
        JSONArray rights = filter.getJSONArray("right");
        if (CollectionUtils.isEmpty(rights)) return null;
        JSONObject rightObj = rights.getJSONObject(0);

        // 取得右侧数据的类型
        String contentType = FilterRightValueAdapter.getContentType(rightObj);

        String value;
        String calFunction = null;
        int rightDataType;
        // The value is pulled from step data. If a field reference resolves to a value, it is
        // treated as a constant.
        if (rightObj.containsKey("datasetObject")) {
            value = FilterRightValueAdapter.extractValuesFromStepData(rightObj);
            if (value != null && "field".equals(contentType)) {
                contentType = "const";
            }
        } else {
            value = FilterRightValueAdapter.extractContentsAsString(rights);
        }
        // const maps to 0, calculate to 1 with an optional calFunction, and field to 1. Any other
        // content type makes the condition unusable (null).
        if("const".equals(contentType)){
            rightDataType = 0;
        }else if("calculate".equals(contentType)){
            rightDataType = 1;
            if(rightObj.containsKey("calFunction")){
                calFunction = rightObj.getString("calFunction");
            }
        }else if("field".equals(contentType)){
            rightDataType = 1;
        }else{
            return null;
        }

        return new RightDto(value,calFunction,rightDataType);
    }

    /**
     * Resolves the left side to a field name and an upper-cased aggregate function. A plain field
     * gets an empty function; a calculated entry is looked up in computeList.
     */
    private LeftDto getLeftDto(JSONObject filter, JSONObject computeList) {
        JSONObject left = filter.getJSONObject("left");
        if (MapUtils.isEmpty(left)) return null;

        String contentType = left.getString("contentType"); // 左侧数据的类型
        String content = left.getString("content"); // 左侧数据的内容
        String calFunction = "";
        // A plain field keeps its content as the field name and leaves calFunction empty.
        if ("field".equals(contentType)) {

        } else if ("calculate".equals(contentType)) { // 若是计算逻辑，继续取出下一层的数据
            // A calculated left side must map to exactly one compute rule. That rule's first param
            // becomes the field and its calFunction becomes the aggregate. Example: computeList
            // {"c1":[{"calFunction":"sum","params":[{"content":"amount"}]}]} with content "c1"
            // gives field "amount" and function "SUM".
            if(computeList == null || !computeList.containsKey(content)) return null;
            JSONArray computeArray = computeList.getJSONArray(content);
            if(CollectionUtils.isEmpty(computeArray))return null;
            if(computeArray.size() > 1) return null;
            JSONObject computeObj = computeArray.getJSONObject(0);
            JSONArray params = computeObj.getJSONArray("params");
            if(CollectionUtils.isEmpty(params)) return null;
            JSONObject param = params.getJSONObject(0);
            content = param.getString("content");
            calFunction = computeObj.getString("calFunction");
        }else{
            return null;
        }
        // 只支持聚合函数
        if(StringUtils.isNotBlank(calFunction) && !"AVERAGE,SUM,COUNT,MAX,MIN,STDDEV".contains(calFunction.toUpperCase())){
            return null;
        }
        String function = StringUtils.isNotBlank(calFunction) ? calFunction.toUpperCase() : "";
        // contentType stays "field" or "calculate" as given, even when content was replaced by the
        // rule's param.
        return new LeftDto(content,contentType,function);
    }

    @Override
    public void buildTransSchema(JSONObject querySchema) {
        TransSchemaFilterHelper.buildWithFieldFilter(querySchema,having,getName());
    }

    public JSONObject getHaving() {
        return having;
    }
}
