/*
 * Adjusts the query schema's dimensions for the request's group-by list. For aggregation queries
 * it marks each aggregatable dimension not chosen for grouping with defaultValue auto, then, for
 * calculated group items using DateFormat, sets dateGranularity on the matching dimension and
 * removes its defaultValue. Non-aggregation queries go through doComputeList, which only sets
 * dateGranularity. Both paths resolve group content to dimension fields through the reverse
 * mapping from getReversalShowFieldMapping and read calculated items from the compute definitions.
 */
package com.drarenor.smartdata.agiledataengine.service.schema.grammar;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.smartdata.agiledataengine.dto.schema.DateFormatDto;
import com.drarenor.smartdata.agiledataengine.dto.schema.SchemaTransDto;
import com.drarenor.smartdata.agiledataengine.service.schema.AbstractSchemaConvertor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Service;

/**
 * @description: 分组字段转换器
 **/
@Service
public class GroupConvertor extends AbstractSchemaConvertor {

    /**
     * Compared with the schema's dataType; getIntValue gives 0 for a missing dataType, so a schema
     * without it is treated as non-aggregation.
     */
    private static final int AGGREGATION_QUERY_TYPE = 1;

    @Override
    public void convert(SchemaTransDto schemaTransDto) {
        JSONObject querySchema = schemaTransDto.getQuerySchema();
        Object dynamicSchema = schemaTransDto.getDynamicSchema();
        int dataType = querySchema.getIntValue("dataType");

        if(dynamicSchema == null){
            // Without a group list an aggregation query treats every dimension as unchosen;
            // dimensions with isEnableAggregate N are never given auto.
            if(AGGREGATION_QUERY_TYPE == dataType){
                querySchema
                    .getJSONArray("dimensions")
                    .stream()
                    .filter(o->!"N".equals(((JSONObject)o).getString("isEnableAggregate")))
                    .forEach(o->((JSONObject)o).put("defaultValue","auto"));
            }
            return;
        }

        //转成JSONArray对象
        JSONArray groups = null;
        if (dynamicSchema instanceof JSONArray) {
            groups = (JSONArray)dynamicSchema;
        } else if (dynamicSchema instanceof List) {
            // A List is copied through a JSON string; any other type becomes an empty array, which
            // takes the empty-groups branch below for aggregation queries.
            groups = JSONArray.parseArray(JSONObject.toJSONString(schemaTransDto.getDynamicSchema()));
        } else {
            groups = new JSONArray();
        }

        //非聚合查询
        if (AGGREGATION_QUERY_TYPE != dataType) {
            //parse dateFormat的信息
            doComputeList(querySchema, groups,schemaTransDto);
            return;
        }

        //若分组字段为空:querySchema#dimensions代表分组的字段,强制调整构造后的反向聚合字段!
        if(CollectionUtils.isEmpty(groups)){
            querySchema
                .getJSONArray("dimensions")
                .stream()
                .filter(o->!"N".equals(((JSONObject)o).getString("isEnableAggregate")))
                .forEach(o->((JSONObject)o).put("defaultValue","auto"));

            return;
        }

        //获取反转的字段映射关系k:realField v:showField
        Map<String, String> mapping = getReversalShowFieldMapping(querySchema);

        //原始字段
        boolean fieldMatch = groups.stream()
                .map(o -> ((JSONObject) o))
                .filter(item -> "field".equals(item.getString("contentType")))
                .anyMatch(item -> {
                    return mapping.containsKey(item.getString("content"));
                });

        // When a plain field matches, the map is built from every group item whose content is in
        // the mapping, keyed by show field: mapping {t_region: region} and group t_region give
        // {region: t_region}, so the region dimension keeps its defaultValue while other
        // aggregatable dimensions get auto. Two group items resolving to the same show field make
        // toMap throw IllegalStateException.
        if(fieldMatch){
            //根据原始字段映射关系调整返回字段的defaultValue值
            Map<String, String> map = groups.stream()
                    .map(o -> ((JSONObject) o))
                    .map(item -> item.getString("content"))
                    .filter(item -> mapping.get(item) != null)
                    .collect(Collectors.toMap(item -> mapping.get(item), item -> item));

            //无法匹配到当前字段
            querySchema
                    .getJSONArray("dimensions")
                    .stream()
                    .filter(o -> !map.containsKey(((JSONObject) o).getString("field")))
                    .filter(o -> !"N".equals(((JSONObject) o).getString("isEnableAggregate")))
                    .forEach(o -> ((JSONObject) o).put("defaultValue", "auto"));
        } else {
            // No plain field matched, so every aggregatable dimension is set to auto before the
            // date-format pass below.
            querySchema
                    .getJSONArray("dimensions")
                    .stream()
                    .filter(o -> !"N".equals(((JSONObject) o).getString("isEnableAggregate")))
                    .forEach(o -> ((JSONObject) o).put("defaultValue", "auto"));
        }

        //可能存在dateFormat,都需要组装前端所需信息
        List<JSONObject> calculateObj = groups.stream()
                .map(o -> ((JSONObject) o))
                .filter(item -> "calculate".equals(item.getString("contentType")))
                .collect(Collectors.toList());

        if (CollectionUtils.isEmpty(calculateObj)) {
            return;
        }

        // The compute definitions are copied through JSON so each calculated item's content can be
        // looked up as an array of compute items.
        JSONObject computeObj = JSONObject.parseObject(JSONObject.toJSONString(schemaTransDto.getComputeObj()));
        List<DateFormatDto> dateFormatDtos = new ArrayList<>();

        calculateObj.forEach(item->{
            String content = item.getString("content");
            JSONArray computeList = computeObj.getJSONArray(content);

            if(CollectionUtils.isEmpty(computeList)){
                // Returning from the lambda only skips this item; calculated items without
                // definitions are ignored.
                return;
            }
            //取出dateFormat函数体内的参数封装成dateFormatDto
            computeList.forEach(o->{
                JSONObject computeItem  = ((JSONObject) o);
                String calFunction = computeItem.getString("calFunction");

                // Only DateFormat items are collected, taking the field from param 0 and the
                // format from param 1; other functions in the same list are ignored.
                if("DateFormat".equals(calFunction)){
                    JSONArray params = computeItem.getJSONArray("params");
                    JSONObject fieldParam = params.getJSONObject(0);
                    JSONObject formatParam = params.getJSONObject(1);

                    String field = fieldParam.getString("content");
                    String format = formatParam.getString("content");

                    dateFormatDtos.add(new DateFormatDto(field,format));
                }
            });
        });

        if(CollectionUtils.isEmpty(dateFormatDtos)){
            return;
        }

        //根据DateFormat中的字段内容判断是否封装格式化函数
        boolean calMatch = dateFormatDtos.stream().anyMatch(o->{
            return mapping.containsKey(o.getField());
        });

        // This pass runs after the auto marking, so removing defaultValue here overrides auto on a
        // dimension grouped by date format, e.g. a DateFormat on t_date with format yyyy-MM leaves
        // that dimension with dateGranularity yyyy-MM and no defaultValue. Duplicate show fields
        // again make toMap throw.
        if(calMatch){
            Map<String,DateFormatDto> map = dateFormatDtos.stream()
                    .filter(item -> mapping.get(item.getField()) != null)
                    .collect(Collectors.toMap(item->mapping.get(item.getField()), item->item));

            querySchema
                    .getJSONArray("dimensions")
                    .stream()
                    .filter(o->map.containsKey(((JSONObject)o).getString("field")))
                    .forEach(o-> ((JSONObject)o).fluentRemove("defaultValue").fluentPut("dateGranularity",map.get(((JSONObject)o).getString("field")).getFormat()));

            // Without a plain-field match, dimensions outside the date-format map keep
            // defaultValue auto if aggregatable.
            if(!fieldMatch){
                querySchema
                        .getJSONArray("dimensions")
                        .stream()
                        .filter(o->!map.containsKey(((JSONObject)o).getString("field")))
                        .filter(o->!"N".equals(((JSONObject)o).getString("isEnableAggregate")))
                        .forEach(o->((JSONObject)o).put("defaultValue","auto"));
            }
        }
    }

    /**
     * Non-aggregation path: resolves DateFormat group items the same way as convert but only adds
     * dateGranularity, leaving any defaultValue in place and never marking dimensions auto.
     */
    private void doComputeList(JSONObject querySchema,JSONArray groups,SchemaTransDto schemaTransDto){
        //可能存在dateFormat,都需要组装前端所需信息
        List<JSONObject> calculateObj = groups.stream()
                .map(o -> ((JSONObject) o))
                .filter(item -> "calculate".equals(item.getString("contentType")))
                .collect(Collectors.toList());

        if (CollectionUtils.isEmpty(calculateObj)) {
            return;
        }

        JSONObject computeObj = JSONObject.parseObject(JSONObject.toJSONString(schemaTransDto.getComputeObj()));
        List<DateFormatDto> dateFormatDtos = new ArrayList<>();

        calculateObj.forEach(item->{
            String content = item.getString("content");
            JSONArray computeList = computeObj.getJSONArray(content);

            if(CollectionUtils.isEmpty(computeList)){
                // Skips calculated items that have no compute definitions.
                return;
            }
            //取出dateFormat函数体内的参数封装成dateFormatDto
            computeList.forEach(o->{
                JSONObject computeItem  = ((JSONObject) o);
                String calFunction = computeItem.getString("calFunction");

                if("DateFormat".equals(calFunction)){
                    JSONArray params = computeItem.getJSONArray("params");
                    JSONObject fieldParam = params.getJSONObject(0);
                    JSONObject formatParam = params.getJSONObject(1);

                    String field = fieldParam.getString("content");
                    String format = formatParam.getString("content");

                    dateFormatDtos.add(new DateFormatDto(field,format));
                }
            });
        });

        if(CollectionUtils.isEmpty(dateFormatDtos)){
            return;
        }

        //获取反转的字段映射关系k:realField v:showField
        Map<String, String> mapping = getReversalShowFieldMapping(querySchema);

        //根据DateFormat中的字段内容判断是否封装格式化函数
        boolean calMatch = dateFormatDtos.stream().anyMatch(o->{
            return mapping.containsKey(o.getField());
        });

        // The mapping is built only once a DateFormat item exists; show fields must be unique
        // among the collected items or toMap throws.
        if(calMatch){
            Map<String,DateFormatDto> map = dateFormatDtos.stream()
                    .filter(item -> mapping.get(item.getField()) != null)
                    .collect(Collectors.toMap(item->mapping.get(item.getField()), item->item));

            querySchema
                    .getJSONArray("dimensions")
                    .stream()
                    .filter(o->map.containsKey(((JSONObject)o).getString("field")))
                    .forEach(o-> ((JSONObject)o).fluentPut("dateGranularity",map.get(((JSONObject)o).getString("field")).getFormat()));
        }
    }
}
