/*
 * Merges a dynamic filter tree from the request into the query schema's filter. convert normalises
 * the dynamic schema to a JSONObject and builds the reverse field mapping, then processFilter
 * walks the tree recursively, turning each leaf into a FilterNode through getLeftDto and
 * getRightDto and dropping leaves it cannot resolve. The resulting node is ANDed with the filter
 * already in the schema.
 */
package com.drarenor.smartdata.agiledataengine.service.schema.grammar;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.smartdata.agiledataengine.constant.TransConstant;
import com.drarenor.smartdata.agiledataengine.dto.schema.LeftDto;
import com.drarenor.smartdata.agiledataengine.dto.schema.RightDto;
import com.drarenor.smartdata.agiledataengine.dto.schema.SchemaTransDto;
import com.drarenor.smartdata.agiledataengine.pojo.node.FilterNode;
import com.drarenor.smartdata.agiledataengine.service.schema.AbstractSchemaConvertor;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * @description: 过滤条件转换器
 **/
@Service
public class FilterConvertor extends AbstractSchemaConvertor {
    @Override
    public void convert(SchemaTransDto schemaTransDto) {
        if(schemaTransDto.getDynamicSchema() == null){
            return;
        }
        Object dynamicSchema = schemaTransDto.getDynamicSchema();
        //转成JSONObject对象
        JSONObject filterObj = null;
        if (dynamicSchema instanceof JSONObject) {
            filterObj = (JSONObject)schemaTransDto.getDynamicSchema();
        } else if (dynamicSchema instanceof Map) {
            // A Map is copied through a JSON string round-trip; any other type becomes an empty
            // object, which returns below.
            filterObj = JSONObject.parseObject(JSONObject.toJSONString(schemaTransDto.getDynamicSchema()));
        } else {
            filterObj = new JSONObject();
        }

        // The compute definitions are copied the same way so calculated left operands can be
        // looked up by name.
        JSONObject computeObj = JSONObject.parseObject(JSONObject.toJSONString(schemaTransDto.getComputeObj()));
        JSONObject querySchema = schemaTransDto.getQuerySchema();

        if(MapUtils.isEmpty(filterObj)){
            return;
        }

        //获取反转的字段映射关系k:realField v:showField
        Map<String, String> mapping = getReversalShowFieldMapping(querySchema);

        //构造过滤节点
        FilterNode filterNode = processFilter(filterObj, computeObj, mapping);

        // The existing filter stays as the first child and the new tree is the second, so both
        // conditions must hold; null comes back only when the root itself is a leaf that could not
        // be resolved.
        if(filterNode != null){
            JSONObject filter = new JSONObject();
            JSONArray children = new JSONArray();

            filter.put("logical","and");
            filter.put("children",children);

            children.add(querySchema.getJSONObject("filter"));
            children.add(JSONObject.toJSON(filterNode));

            querySchema.put("filter",filter);
        }
    }

    private FilterNode processFilter(JSONObject filter,JSONObject computeObj,Map<String,String> mapping){
        FilterNode filterNode = new FilterNode();
        String logic = filter.getString("logic");

        //该格式逻辑叶子节点
        if(filter.size() > 2){
            LeftDto leftDto = getLeftDto(filter, computeObj);
            RightDto rightDto = getRightDto(filter, computeObj);

            if(leftDto == null || rightDto == null){
                return null;
            }

            // A left field absent from the reverse mapping drops the whole leaf; the parent skips
            // null children.
            if(!mapping.containsKey(leftDto.getLeftField())){
                return null;
            }

            //左树
            filterNode.setLeftValue(mapping.get(leftDto.getLeftField()));

            //运算符
            filterNode.setOperator(TransConstant.FILTER_TYPE_COMPARISON_MAP.get(filter.getString("operator")));

            //右树
            filterNode.setRightValue(rightDto.getRightValue());
            // The right type is always const here, as getRightDto returns null for anything else.
            filterNode.setRightType(rightDto.getFilterRightType());

            // A calculated left operand carries a function name, so the node is flagged and takes
            // the function and its params from getLeftDto.
            if(StringUtils.isNotEmpty(leftDto.getFunction())){
                filterNode.setFieldFunctionFlag(true);
                filterNode.setFieldFunctionType(leftDto.getFunction());
                filterNode.setFunctionParams(leftDto.getFunctionParams());
            }
        }

        //逻辑节点(子节点逻辑运算关系)
        if(CollectionUtils.isNotEmpty(filter.getJSONArray("children"))){
            // logic is set only when children exist; unresolved children are left out, so a
            // logical node can end with fewer or no children.
            filterNode.setLogical(logic);

            //处理子节点
            JSONArray children = filter.getJSONArray("children");
            for (int i = 0; i < children.size(); i++) {
                JSONObject child = children.getJSONObject(i);

                FilterNode childNode = processFilter(child,computeObj,mapping);

                if(childNode != null){
                    filterNode.getChildren().add(childNode);
                }
            }
        }

        return filterNode;
    }

    private RightDto getRightDto(JSONObject filter,JSONObject computeObj){
        JSONArray rights = filter.getJSONArray("right");
        // Only the first entry's dataObject is checked for emptiness and for the const type.
        if(CollectionUtils.isEmpty(rights)){
            return null;
        }

        JSONObject rightObj = rights.getJSONObject(0);
        JSONObject dataObject = rightObj.getJSONObject("dataObject");
        if(MapUtils.isEmpty(dataObject)){
            return null;
        }

        String contentType = dataObject.getString("contentType");
        if (!"const".equals(contentType)) {
            return null;
        }

        // Every entry's content is joined with commas, e.g. const entries 1 and 2 give rightValue
        // 1,2.
        List<String> collect = rights.stream().map(item -> {
            return ((JSONObject) item);
        }).map(obj -> {
            return obj.getJSONObject("dataObject").getString("content");
        }).collect(Collectors.toList());
        String rightValue = collect.stream().collect(Collectors.joining(","));

        return new RightDto(rightValue,contentType);
    }

    private LeftDto getLeftDto(JSONObject filter,JSONObject computeObj){
        JSONObject left = filter.getJSONObject("left");
        String contentType = left.getString("contentType");
        String content = left.getString("content");

        //计算字段
        if("calculate".equals(contentType)){
            // A calculated operand names an entry in the compute definitions; only its first
            // compute item is used, with the field from param 0 and the function and argument from
            // param 1, e.g. params [{content:a},{contentType:Fn,content:x}] give LeftDto(a,
            // calculate, fn, x).
            JSONArray computeList = computeObj.getJSONArray(content);
            JSONObject compute = computeList.getJSONObject(0);

            String field = compute.getJSONArray("params").getJSONObject(0).getString("content");
            String function = compute.getJSONArray("params").getJSONObject(1).getString("contentType");
            String type = compute.getJSONArray("params").getJSONObject(1).getString("content");

            return new LeftDto(field,contentType,function.toLowerCase(),type);
        }

        return new LeftDto(content,contentType);
    }
}
