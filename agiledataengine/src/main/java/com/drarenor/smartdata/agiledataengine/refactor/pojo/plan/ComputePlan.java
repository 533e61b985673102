/*
 * Turns one compute definition, a JSONObject with calFunction, newField and params, into either a
 * change to the query schema or a step in the trans schema. init must run first because it stores
 * the schema both build methods read. buildQuerySchema adds aggregates as measures, hands
 * push-down capable functions to a convertor bean and defers the rest to a DeferComputeProcessor
 * on the current Step. buildTransSchema sends overParams and DateSeries computes to a
 * ComputeProcessor, adds aggregates to a group step and builds other functions through
 * CalculateTransformer.
 */
package com.drarenor.smartdata.agiledataengine.refactor.pojo.plan;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.smartdata.agiledataengine.constant.TransConstant;
import com.drarenor.smartdata.agiledataengine.refactor.core.ComputeCapability;
import com.drarenor.smartdata.agiledataengine.refactor.pojo.Definition;
import com.drarenor.smartdata.agiledataengine.refactor.pojo.dto.FunctionConvertDto;
import com.drarenor.smartdata.agiledataengine.refactor.service.holder.StepHolder;
import com.drarenor.smartdata.agiledataengine.refactor.service.processor.ComputeProcessor;
import com.drarenor.smartdata.agiledataengine.refactor.service.processor.DeferComputeProcessor;
import com.drarenor.smartdata.agiledataengine.refactor.service.schema.function.IFunctionConvertor;
import com.drarenor.smartdata.agiledataengine.service.convert.trans.CalculateTransformer;
import com.drarenor.smartdata.agiledataengine.util.ContextUtils;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;

public class ComputePlan extends PlanBase {

    private JSONObject computeObj;

    /**
     * Set true only when buildQuerySchema hands the compute to a function convertor; aggregates
     * and deferred computes leave it false.
     */
    private boolean isPushDown = false;

    public boolean isPushDown() {
        return isPushDown;
    }

    @Override
    protected void init(Definition paramObj) {
        super.createChildPlanList(paramObj);
        this.computeObj = (JSONObject) paramObj.getSchema();
    }

    @Override
    public void buildQuerySchema(JSONObject querySchema, JSONObject fieldMapping) {
        // recheck compute
        if(StepHolder.getStep().isComputed(this.computeObj.getString("newField"))) { return; }

        String function = this.computeObj.getString("calFunction");
        String newField = this.computeObj.getString("newField");
        // The upper-cased name is looked up as a substring of this comma list, so a function given
        // as "sum" matches as "SUM"; a null calFunction throws here.
        if ("AVERAGE,SUM,COUNT,MAX,MIN,STDDEV".contains(function.toUpperCase())) {
            // querySchema must already hold a measures array; a measure is added only when
            // measuresIsExist returns false for newField.
            if (!measuresIsExist(querySchema, newField)) {
                querySchema.put("dataType", "1");
                querySchema.getJSONArray("measures").add(this.genMeasureObj(this.computeObj, fieldMapping));
            }
            // overParams and DateSeries computes are additionally handled after the query
            if (this.isNeedSpecialCompute(this.computeObj)) {
                StepHolder.getStep().getPlanPostProcessors().add(new DeferComputeProcessor(function, this.computeObj));
            }
            // Returns before addComputeRecord, so an aggregate is not recorded and
            // buildTransSchema on the same step still processes it.
            return;
        }
        if (ComputeCapability.canPushDown(function)) {
            // The bean is looked up by the function name plus "_v2", so a calFunction X resolves
            // to a bean named X_v2 implementing IFunctionConvertor.
            IFunctionConvertor functionConvert = ContextUtils.getBean(function + "_v2", IFunctionConvertor.class);
            functionConvert.convert(new FunctionConvertDto(this.computeObj, querySchema, fieldMapping));
            isPushDown = true;
        } else {
            StepHolder.getStep().getPlanPostProcessors().add(new DeferComputeProcessor(function, this.computeObj));
        }
        // Recording newField makes later build calls for this compute on the same step return at
        // their first line.
        StepHolder.getStep().addComputeRecord(newField);
    }

    /**
     * Builds {aggregator:{function, distinct}, field, name, dataType}: the function is translated
     * through AGGREGATOR_FUNCTION_MAP, distinct is false when absent, and field is the first
     * param's content mapped through mappingFields. params must be non-empty and its first entry
     * must carry dataType.
     */
    private JSONObject genMeasureObj(JSONObject funObj, JSONObject mappingFields) {
        String function = funObj.getString("calFunction");
        String newField = funObj.getString("newField");
        JSONObject measureObj = new JSONObject();

        JSONObject aggregator = new JSONObject();
        aggregator.put("function", TransConstant.AGGREGATOR_FUNCTION_MAP.get(function.toUpperCase()));
        aggregator.put("distinct", funObj.getBooleanValue("distinct"));
        measureObj.put("aggregator", aggregator);

        JSONArray params = funObj.getJSONArray("params");
        JSONObject fieldParam = params.getJSONObject(0);
        String field = fieldParam.getString("content");
        String dataType = fieldParam.getString("dataType");
        measureObj.put("field", mappingFields.getString(field));
        measureObj.put("name", newField);
        measureObj.put("dataType", dataType.toUpperCase());

        return measureObj;
    }

    /**
     * Computes containing overParams or DateSeries are handed to a ComputeProcessor.
     * Aggregate functions become statistics items of a group step;
     * other functions become a step built by CalculateTransformer.
     */
    @Override
    public void buildTransSchema(JSONObject querySchema) {
        // recheck compute
        if(StepHolder.getStep().isComputed(this.computeObj.getString("newField"))) { return; }

        String function = this.computeObj.getString("calFunction");
        JSONArray steps = querySchema.getJSONArray("step");
        // This check runs before the aggregate check, unlike in buildQuerySchema, so an aggregate
        // with overParams goes to a ComputeProcessor here; the early return also leaves the
        // compute unrecorded.
        if (this.isNeedSpecialCompute(this.computeObj)) {
            StepHolder.getStep().getPlanPostProcessors().add(new ComputeProcessor(function, this.computeObj));
            return;
        }
        // Every existing step must carry a technique key or the group search below throws; only
        // the first group step found is reused, and when none exists a new group named after this
        // plan is appended with empty fields and statistics.
        if ("AVERAGE,SUM,COUNT,MAX,MIN,STDDEV".contains(function.toUpperCase())) {
            // aggregate function
            List<JSONObject> collect = steps.stream().map(step -> (JSONObject) step)
                    .filter(step -> step.getString("technique").equals("group"))
                    .collect(Collectors.toList());
            JSONObject group;
            if (CollectionUtils.isEmpty(collect)) {
                group = new JSONObject();
                group.put("name", this.getName());
                group.put("technique", "group");
                JSONObject condition = new JSONObject();
                condition.put("fields", new JSONArray());
                condition.put("statistics", new JSONArray());
                group.put("condition", condition);
                steps.add(group);
            } else {
                group = collect.get(0);
            }
            JSONObject condition = group.getJSONObject("condition");
            JSONArray statistics = condition.getJSONArray("statistics");
            if (CollectionUtils.isEmpty(statistics)) {
                statistics = new JSONArray();
                condition.put("statistics", statistics);
            }
            JSONObject statisticsObj = new JSONObject();
            // For example SUM over param content amount with newField total adds
            // {statisticalFields:[amount], newField:total, statisticalMethod:sum}; the field name
            // is used unmapped, unlike in genMeasureObj.
            statisticsObj.put("statisticalFields", Arrays.asList(
                    this.computeObj.getJSONArray("params").getJSONObject(0).getString("content")));
            statisticsObj.put("newField", this.computeObj.getString("newField"));
            statisticsObj.put("statisticalMethod", function.toLowerCase());
            statisticsObj.put("type", this.getTransValueType(this.computeObj.getString("valueType")));
            statistics.add(statisticsObj);
        } else {
            JSONArray computeArray = new JSONArray();
            computeArray.add(this.computeObj);
            JSONObject computeSchema = new JSONObject();
            computeSchema.put("rule", computeArray);
            JSONObject jsonObject = ContextUtils.getBean(CalculateTransformer.class).analysisVariable(computeSchema);
            jsonObject.put("name", this.getName());
            steps.add(jsonObject);
        }
        StepHolder.getStep().addComputeRecord(this.computeObj.getString("newField"));
    }

    /**
     * True when the overParams key is present, whatever its value, or when calFunction equals
     * DateSeries ignoring case.
     */
    private boolean isNeedSpecialCompute(JSONObject computeObj) {
        if (computeObj.containsKey("overParams")) return true;
        String function = computeObj.getString("calFunction");
        return "DateSeries".equalsIgnoreCase(function);
    }

    /**
     * Only "decimal" becomes "number"; any other value, null included, passes through unchanged.
     */
    private String getTransValueType(String valueType) {
        return "decimal".equals(valueType) ? "number" : valueType;
    }

    public Object getComputes() {
        return this.computeObj;
    }

    public void setComputes(JSONObject computes) {
        this.computeObj = computes;
    }


}
