/*
 * Converts a filter tree into the query schema's filter or, for the trans schema, delegates to
 * TransSchemaFilterHelper. processFilter walks the tree recursively, turning each condition node
 * into a DataCenterFilterNode whose field names are translated through the field mapping, and
 * buildQuerySchema combines the result with any filter already present using and. Right-hand
 * values come from FilterRightValueAdapter, which either joins the contents of the right elements
 * or resolves a datasetObject to the values of an earlier step held in the execute context.
 */
package com.drarenor.smartdata.agiledataengine.refactor.pojo.plan;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.nacos.common.utils.StringUtils;
import com.drarenor.smartdata.agiledataengine.constant.TransConstant;
import com.drarenor.smartdata.agiledataengine.dto.schema.LeftDto;
import com.drarenor.smartdata.agiledataengine.dto.schema.RightDto;
import com.drarenor.smartdata.agiledataengine.pojo.node.DataCenterFilterNode;
import com.drarenor.smartdata.agiledataengine.refactor.pojo.Definition;
import com.drarenor.smartdata.agiledataengine.refactor.pojo.FilterRightValueAdapter;
import com.drarenor.smartdata.agiledataengine.refactor.service.helper.TransSchemaFilterHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

public class FilterPlan extends PlanBase {

    private JSONObject filter;

    @Override
    protected void init(Definition paramObj) {
        super.createChildPlanList(paramObj);
        this.filter = (JSONObject) paramObj.getSchema();
    }

    @Override
    public void buildQuerySchema(JSONObject querySchema, JSONObject fieldMapping) {
        // A null result leaves the query schema's filter unchanged.
        DataCenterFilterNode filterNode = this.processFilter(this.filter, fieldMapping);
        if (filterNode != null) {
            JSONObject filter = new JSONObject();
            JSONArray children = new JSONArray();
            filter.put("logical", "and");
            filter.put("children", children);
            if (MapUtils.isNotEmpty(querySchema.getJSONObject("filter"))) {
                // The existing filter becomes the first child and this one the second, so an
                // existing F gives {logical:and, children:[F, new]}; each further FilterPlan wraps
                // the previous result one level deeper.
                children.add(querySchema.getJSONObject("filter"));
            }
            children.add(JSONObject.toJSON(filterNode));
            // combine the existing filter and this filter with "and"
            querySchema.put("filter", filter);
        }
    }

    /**
     * Recursively converts the filter and its children into a DataCenterFilterNode.
     */
    private DataCenterFilterNode processFilter(JSONObject filter, JSONObject mappingFields) {
        DataCenterFilterNode filterNode = new DataCenterFilterNode();
        String logic = filter.getString("logic");
        // A node with more than two keys is read as a condition with left, right and operator;
        // {logic, children} has only two keys and is handled as a pure group.
        if (filter.size() > 2) {
            LeftDto leftDto = this.getLeftDto(filter);
            RightDto rightDto = this.getRightDto(filter);
            // 清理无效数据：leftDto 或 rightDto 为 null 表示无法构建有效的 filter 条件
            if (leftDto == null || rightDto == null) {
                // Dropping the node also drops its children; a child dropped this way is skipped
                // by the caller's null check.
                return null;
            }
            if (StringUtils.isNotEmpty(leftDto.getFunction()) || "calculate".equals(leftDto.getLeftType())) {
                // left field has function or is calculated, keep it without mapping
                filterNode.setLeftValue(leftDto.getLeftField());
            } else {
                // A left field missing from the mapping yields a null left value.
                filterNode.setLeftValue(mappingFields.getString(leftDto.getLeftField()));
            }
            if (StringUtils.isNotEmpty(rightDto.getFunction()) || "calculate".equals(rightDto.getFilterRightType())) {
                // right field has function, replace compute content
                filterNode.setRightType("field");
                filterNode.setRightValue(rightDto.getRightValue());
            } else {
                // Only field and const right types set rightType and rightValue here; other types
                // leave both unset while the operator is still filled in.
                if ("field".equals(rightDto.getFilterRightType())) {
                    filterNode.setRightType(rightDto.getFilterRightType());
                    filterNode.setRightValue(mappingFields.getString(rightDto.getRightValue()));
                } else if ("const".equals(rightDto.getFilterRightType())) {
                    filterNode.setRightValue(rightDto.getRightValue());
                    filterNode.setRightType(rightDto.getFilterRightType());
                }
            }
            filterNode.setOperator(TransConstant.DATA_CENTER_FILTER_TYPE_COMPARISON_MAP.get(filter.getString("operator")));
        }

        // Children are processed whether or not this node was also a condition, and its logic key
        // becomes the node's logical operator.
        if (CollectionUtils.isNotEmpty(filter.getJSONArray("children"))) {
            filterNode.setLogical(logic);
            JSONArray children = filter.getJSONArray("children");
            for (int i = 0; i < children.size(); i++) {
                JSONObject child = children.getJSONObject(i);
                DataCenterFilterNode childNode = this.processFilter(child, mappingFields);
                if (childNode != null) {
                    filterNode.getChildren().add(childNode);
                }
            }
        }
        return filterNode;
    }


    private RightDto getRightDto(JSONObject filter) {
        JSONArray rights = filter.getJSONArray("right");
        if (CollectionUtils.isEmpty(rights)) {
            return null;
        }
        // Only the first right element decides the content type and whether a datasetObject is
        // resolved.
        JSONObject rightObj = rights.getJSONObject(0);
        String contentType = FilterRightValueAdapter.getContentType(rightObj);

        // datasetObject 引用的是上游 step 的结果值，field 类型应转为 const
        if (rightObj.containsKey("datasetObject")) {
            String rightValue = FilterRightValueAdapter.extractValuesFromStepData(rightObj);

            // A null value means the step result could not be read; the code then falls through to
            // joining contents, where a datasetObject contributes its own content key.
            if (rightValue != null) {
                if ("field".equals(contentType)) {
                    contentType = "const";
                }
                return new RightDto(rightValue, contentType);
            }
        }

        // For example rights with contents A and B give A,B, paired with the first element's
        // content type.
        String rightValue = FilterRightValueAdapter.extractContentsAsString(rights);
        return new RightDto(rightValue, contentType);
    }

    private LeftDto getLeftDto(JSONObject filter) {
        JSONObject left = filter.getJSONObject("left");
        // The left object must be present, otherwise this throws NullPointerException.
        String contentType = left.getString("contentType");
        String content = left.getString("content");
        return new LeftDto(content, contentType);
    }


    @Override
    public void buildTransSchema(JSONObject querySchema) {
        TransSchemaFilterHelper.buildWithFieldFilter(querySchema, this.filter, this.getName());
    }

    public JSONObject getFilter() {
        return filter;
    }
}
