/*
 * Merges a filter tree from the request's dynamic schema into the query schema's "filter" entry.
 * convert reads the filter, the calculated-field definitions and the field mapping from
 * SchemaTransDto. processFilter then walks the tree recursively, using getLeftDto and getRightDto
 * to turn each leaf condition into a DataCenterFilterNode. When a node results, any existing
 * filter and the new node are wrapped together under a logical "and", so earlier filters are kept
 * rather than replaced.
 */
package com.drarenor.smartdata.agiledataengine.service.schema.datacenter;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.smartdata.agiledataengine.constant.TransConstant;
import com.drarenor.smartdata.agiledataengine.dto.schema.LeftDto;
import com.drarenor.smartdata.agiledataengine.dto.schema.RightDto;
import com.drarenor.smartdata.agiledataengine.dto.schema.SchemaTransDto;
import com.drarenor.smartdata.agiledataengine.pojo.node.DataCenterFilterNode;
import com.drarenor.smartdata.agiledataengine.service.schema.AbstractSchemaConvertor;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class DataCenterFilterConvertor extends AbstractSchemaConvertor {
    @Override
    public void convert(SchemaTransDto schemaTransDto) {
        // Nothing changes when there is no filter: a null schema returns here and an empty object
        // returns just below.
        if (schemaTransDto.getDynamicSchema() == null) {
            return;
        }
        JSONObject filterObj = (JSONObject) schemaTransDto.getDynamicSchema();
        JSONObject computeObj = schemaTransDto.getComputeObj();
        JSONObject querySchema = schemaTransDto.getQuerySchema();
        JSONObject mappingFields = (JSONObject) schemaTransDto.getReqData();
        if (MapUtils.isEmpty(filterObj)) {
            return;
        }
        DataCenterFilterNode filterNode = processFilter(filterObj, computeObj, mappingFields);

        // processFilter returns null when the root's own comparison cannot be resolved; the query
        // filter then stays as it was.
        if (filterNode != null) {
            final JSONObject filter = new JSONObject();
            final JSONArray children = new JSONArray();
            filter.put("logical", "and");
            filter.put("children", children);
            // Example: an existing filter F and a new node N give
            // {"logical":"and","children":[F,N]}; with no existing filter the children hold only
            // N.
            if (MapUtils.isNotEmpty(querySchema.getJSONObject("filter"))) {
                children.add(querySchema.getJSONObject("filter"));
            }
            children.add(JSONObject.toJSON(filterNode));
            querySchema.put("filter", filter);
        }
    }


    /**
     * An object with more than two keys is treated as a leaf comparison and fills left value,
     * operator and right side. An object with a non-empty "children" array also takes its "logic"
     * as the node's logical and gets one child per sub-condition. A child that returns null is
     * dropped, so an unreadable leaf removes only its own branch. The input key is "logic" while
     * the node's property is set with setLogical.
     */
    private DataCenterFilterNode processFilter(JSONObject filter, JSONObject computeObj, JSONObject mappingFields) {
        final DataCenterFilterNode filterNode = new DataCenterFilterNode();
        final String logic = filter.getString("logic");
        if (filter.size() > 2) {
            LeftDto leftDto = getLeftDto(filter, computeObj);
            RightDto rightDto = getRightDto(filter, computeObj);
            if (leftDto == null || rightDto == null) {
                return null;
            }
            filterNode.setLeftValue(mappingFields.getString(leftDto.getLeftField()));
            // Operator strings are translated through the comparison map in TransConstant.
            filterNode.setOperator(TransConstant.DATA_CENTER_FILTER_TYPE_COMPARISON_MAP.get(filter.getString("operator")));
            filterNode.setRightValue(rightDto.getRightValue());
            filterNode.setRightType(rightDto.getFilterRightType());
            // A left side that carries a function (a calculated field) keeps its compute key as
            // the left value; a plain field uses the name mappingFields gives for it.
            if (StringUtils.isNotEmpty(leftDto.getFunction())) {
                filterNode.setLeftValue(leftDto.getLeftField());
            } else {
                filterNode.setLeftValue(mappingFields.getString(leftDto.getLeftField()));
            }
        }

        if (CollectionUtils.isNotEmpty(filter.getJSONArray("children"))) {
            filterNode.setLogical(logic);
            final JSONArray children = filter.getJSONArray("children");
            for (int i = 0; i < children.size(); i++) {
                final JSONObject child = children.getJSONObject(i);
                final DataCenterFilterNode childNode = processFilter(child, computeObj, mappingFields);
                if (childNode != null) {
                    filterNode.getChildren().add(childNode);
                }
            }
        }
        return filterNode;
    }

    /**
     * Only a right side whose first entry has a non-empty dataObject with contentType "const" is
     * accepted; otherwise null drops the condition. The contents of all entries are joined with
     * commas, so contents "1" and "2" give the right value "1,2".
     */
    private RightDto getRightDto(JSONObject filter, JSONObject computeObj) {
        final JSONArray rights = filter.getJSONArray("right");
        if (CollectionUtils.isEmpty(rights)) {
            return null;
        }
        final JSONObject rightObj = rights.getJSONObject(0);
        final JSONObject dataObject = rightObj.getJSONObject("dataObject");
        if (MapUtils.isEmpty(dataObject)) {
            return null;
        }
        final String contentType = dataObject.getString("contentType");
        if (!"const".equals(contentType)) {
            return null;
        }
        List<String> collect = rights.stream()
                .map(item -> (JSONObject) item)
                .map(obj -> obj.getJSONObject("dataObject").getString("content"))
                .collect(Collectors.toList());
        final String rightValue = collect.stream().collect((Collectors.joining(",")));
        return new RightDto(rightValue, contentType);
    }

    /**
     * A "calculate" left side is looked up in computeObj by its content. Only the first compute
     * entry is used, and its second param supplies the function (its contentType, lower-cased) and
     * a type (its content). Any other contentType yields a LeftDto built from just content and
     * contentType.
     */
    private LeftDto getLeftDto(JSONObject filter, JSONObject computeObj) {
        final JSONObject left = filter.getJSONObject("left");
        final String contentType = left.getString("contentType");
        final String content = left.getString("content");
        if ("calculate".equals(contentType)) {
            final JSONArray computeList = computeObj.getJSONArray(content);
            // 过滤中的聚合函数只取第一个
            final JSONObject compute = computeList.getJSONObject(0);
            // 取第二位参数
            final String function = compute.getJSONArray("params").getJSONObject(1).getString("contentType");
            final String type = compute.getJSONArray("params").getJSONObject(1).getString("content");
            return new LeftDto(content, contentType, function.toLowerCase(), type);
        }
        return new LeftDto(content, contentType);
    }
}
