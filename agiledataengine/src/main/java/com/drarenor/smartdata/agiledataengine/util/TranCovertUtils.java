/*
 * Helpers for transformed microservice data. buildPullingData wraps a result list into a map with
 * optional start_time and end_time, plus the rows under "data". buildTransByRecast turns named
 * recast operations into a MicroTrans: it always starts with spread and truncateKey steps, then
 * adds steps in a fixed operation order, numbering them with a running index. Its order list is
 * then derived from the finished steps. buildDistinctField feeds the field list used for the
 * distinct step that follows a group.
 */
package com.drarenor.smartdata.agiledataengine.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.smartdata.agiledataengine.dto.trans.element.GroupElement;
import com.drarenor.smartdata.agiledataengine.dto.trans.element.MicroTrans;
import com.drarenor.smartdata.agiledataengine.dto.trans.element.Statistic;
import com.drarenor.smartdata.agiledataengine.dto.trans.element.StepElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * @description 微服务资料校验的扩册点公用工具类
 */
public class TranCovertUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(TranCovertUtils.class);

    /**
     * 由微服务所开放的资料，判别是否有增量拉取功能来封装返回值
     */
    public static Map<String,Object> buildPullingData(Object transData){
        //扩册点返回值：String or Map<String,Object>，只要转換后的資料是增量的要拉取，则包装此返回值
        Map<String,Object> data = new LinkedHashMap<>(3);
        // Null or any non-List value falls to the else branch and yields an empty JSONArray under
        // "data".
        if(transData instanceof List){
            // The list is serialised and parsed back with fastjson so each element can be read as
            // a JSONObject.
            JSONArray objects = JsonUtil.getList(JSON.toJSONString(transData));
            JSONArray newObjects = new JSONArray();
            // Only start_time sets this flag; an end_time on its own is still copied but leaves
            // "data" as the original list.
            Boolean hasTime = false;
            for(int i=0; i<objects.size(); i++){
                JSONObject object = objects.getJSONObject(i);
                //有start_time即表示資料是增量的
                if(!data.keySet().contains("start_time") && object.get("start_time") != null){
                    data.put("start_time", object.get("start_time"));
                    hasTime = true;
                }
                if(!data.keySet().contains("end_time") && object.get("end_time") != null){
                    data.put("end_time", object.get("end_time"));
                }
                newObjects.add(object);
            }
            // With a start_time, "data" holds the parsed copy; without one, it holds the caller's
            // original list object.
            if(hasTime){
                data.put("data", newObjects);
            }else{
                data.put("data", transData);
            }
        }else{
            //資料不為集合&1.資料為空 2.回傳非定義格式，或者回傳成單筆不預期的資料時
            data.put("data", new JSONArray());
        }
        return data;
    }

    public static MicroTrans buildTransByRecast(List<Map<String,Object>> recasts) {
        MicroTrans microTrans = new MicroTrans();
        List<StepElement> stepElements = new ArrayList<>();
        int stepIndex = 0;
        // The pre-increment makes the index 1 here, and truncateKey reuses it, so both ids end in
        // _1.
        stepElements.add(StepElement.buildSpread("spread" + "_" + ++stepIndex));
        stepElements.add(StepElement.buildTruncateKey("truncateKey" + "_" + stepIndex));

        //按照filter,measure,distinct,calculate,having,sort,limit,seqNo,choose执行，重新对集合摆放
        List<Map<String,Object>>  newRecasts = new ArrayList<>();
        if(!CollectionUtils.isEmpty(recasts)){
            //將欄位順序作為key值保證有序，方便下面對重新摆放好順序的recast遍歷
            TreeMap<Integer,Map<String,Object>> orderedRecastMap = new TreeMap<>();
            for (Map<String, Object> recast : recasts) {
                String type = (String) recast.get("name");
                // The sort key is the name's character offset in this string: filter 0, measure 7,
                // distinct 15, calculate 24, having 34, sort 41, limit 46, seqNo 52, choose 58. A
                // later recast with the same name replaces the earlier one in the TreeMap.
                int index = "filter,measure,distinct,calculate,having,sort,limit,seqNo,choose".indexOf(type);
                if(index != -1){
                    orderedRecastMap.put(index,recast);
                }
            }
            // TreeMap values come back in ascending key order, which gives the fixed execution
            // order.
            newRecasts = new ArrayList<>(orderedRecastMap.values());
        }

        //group后才按分类的字段做distinct，手动将recast的字段记录下来
        List<String> fields = new ArrayList<>(8);

        //新增step資料
        for (Map<String, Object> recast : newRecasts) {
            // Filter, measure, having, sort and limit recasts whose condition is null, an empty
            // list or an empty map are skipped without consuming a step index.
            String name = (String) recast.get("name");
            //fliter=>group=>distinct=>count
            if(("filter".equals(name) || "measure".equals(name) || "having".equals(name) || "sort".equals(name) || "limit".equals(name))
                    && (recast.get("condition") == null || (recast.get("condition") instanceof List && CollectionUtils.isEmpty((List)recast.get("condition"))) || (recast.get("condition") instanceof Map && CollectionUtils.isEmpty((Map)recast.get("condition"))))){
                //空集合 不转换
                continue;
            }else if("filter".equals(name)){
                stepElements.add(StepElement.buildFilter("filter" + "_" + ++stepIndex, (Map)recast.get("condition")));
            }else if("measure".equals(name)){
                // Group fields and aggregate output names are collected before the group step is
                // added. A distinct step follows it only when that collection is non-empty.
                buildDistinctField(fields,(Map)recast.get("condition"));
                stepElements.add(StepElement.buildGroup("group" + "_" + ++stepIndex, (Map)recast.get("condition")));
                if(!CollectionUtils.isEmpty(fields)){
                    stepElements.add(StepElement.buildDistinct("distinct" + "_" + ++stepIndex, fields));
                }
            }else if("distinct".equals(name)){
                // An explicit distinct recast replaces the collected field list with its own
                // "fields" value.
                fields = (List<String>)recast.get("fields");
                stepElements.add(StepElement.buildDistinct("distinct" + "_" + ++stepIndex, fields));
            }else if("calculate".equals(name)){
                // A calculate recast with a null or empty rule adds no step and consumes no index.
                if(recast.get("rule") != null && !CollectionUtils.isEmpty((Collection)recast.get("rule")) ){
                    stepElements.add(StepElement.buildCalculate("calculate" + "_" + ++stepIndex, (List)recast.get("rule")));
                }
            }else if("having".equals(name)){
                stepElements.add(StepElement.buildHaving("having" + "_" + ++stepIndex, (Map)recast.get("condition")));
            }else if("sort".equals(name)){
                // Sort, limit and seqNo are all built as group steps and differ only in their id
                // prefix.
                stepElements.add(StepElement.buildGroup("group-sort" + "_" + ++stepIndex, (Map)recast.get("condition")));
            }else if("limit".equals(name)){
                stepElements.add(StepElement.buildGroup("group-limit" + "_" + ++stepIndex, (Map)recast.get("condition")));
            }else if("seqNo".equals(name)){
                stepElements.add(StepElement.buildGroup("group-seqNo" + "_" + ++stepIndex, (Map)recast.get("condition")));
            }else if("choose".equals(name)){
                // Choose is skipped when "fields" is null, an empty list or a map. Otherwise
                // "type" must be a String.
                if(recast.get("fields") == null || ((recast.get("fields") instanceof List && CollectionUtils.isEmpty((List)recast.get("fields"))))
                    || (recast.get("fields") instanceof Map)
                ){
                    continue;
                }
                stepElements.add(StepElement.buildChoose("group-choose" + "_" + ++stepIndex,(String)recast.get("type"),(List)recast.get("fields")));
            }
        }

        microTrans.setStep(stepElements);
        // The order list is computed only after every step is in place, so it reflects the final
        // step sequence.
        microTrans.setOrder(MicroTrans.buildOrderListByStepList(stepElements));
        return microTrans;
    }


    /**
     * Converts the condition map into a GroupElement by a JSON round trip. It appends the group
     * fields, then the newField of each count, sum, average, min or max statistic. Example: fields
     * [dept] with a count statistic whose newField is cnt gives [dept, cnt].
     */
    private static void buildDistinctField(List<String> fields,Map<String,Object> conditions){
        GroupElement groupElement = JsonUtil.getObject(JsonUtil.getJsonString(conditions), GroupElement.class);
        fields.addAll(groupElement.getFields());
        List<Statistic> statistics = groupElement.getStatistics();
        // Statistics with any other method contribute no field to the distinct list.
        for (Statistic statistic : statistics) {
            if("count".equals(statistic.getStatisticalMethod())
                    || "sum".equals(statistic.getStatisticalMethod())
                    || "average".equals(statistic.getStatisticalMethod())
                    || "min".equals(statistic.getStatisticalMethod())
                    || "max".equals(statistic.getStatisticalMethod())
            ){
                fields.add(statistic.getNewField());
            }
        }
    }

}
