package com.drarenor.smartdata.agiledataengine.service.convert.trans;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.smartdata.agiledataengine.constant.TransConstant;
import com.drarenor.smartdata.agiledataengine.refactor.pojo.FilterRightValueAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

/**
 * A solution-step filter or having tree {logic, children:[{left:{content}, operator,
 * right:[{dataObject|datasetObject}], logic, children}]} becomes a filter step whose condition is
 * the trans filter tree {logic, field, operator, value, valueType, children}. The operator goes
 * through TransConstant.FILTER_TYPE_COMPARISON_MAP; a field or calculate right side names another
 * column; a datasetObject right side stands for the values of the upstream step. A node without
 * right side (other than is_null/is_not_null) is dropped; with nothing left the step has no
 * condition.
 */
@Service
public class FilterTransformer implements ICriteriaTransformer {

    @Override
    public JSONObject analysisVariable(JSONObject json) {
        JSONObject step = new JSONObject(true);
        step.put("technique", "filter");
        JSONObject node = json == null ? null : toNode(json);
        if (node != null) {
            step.put("condition", node);
        }
        return step;
    }

    private JSONObject toNode(JSONObject filter) {
        JSONObject node = new JSONObject(true);
        node.put("logic", filter.getString("logic") == null ? "and" : filter.getString("logic"));
        boolean comparison = addComparison(node, filter);
        JSONArray children = new JSONArray();
        JSONArray filterChildren = filter.getJSONArray("children");
        if (filterChildren != null) {
            for (int i = 0; i < filterChildren.size(); i++) {
                JSONObject child = toNode(filterChildren.getJSONObject(i));
                if (child != null) {
                    children.add(child);
                }
            }
        }
        if (!children.isEmpty()) {
            node.put("children", children);
        }
        return comparison || !children.isEmpty() ? node : null;
    }

    private boolean addComparison(JSONObject node, JSONObject filter) {
        JSONObject left = filter.getJSONObject("left");
        String operator = filter.getString("operator");
        JSONArray rights = filter.getJSONArray("right");
        boolean nullCheck = "is_null".equals(operator) || "is_not_null".equals(operator);
        if (left == null || operator == null || (!nullCheck && (rights == null || rights.isEmpty()))) {
            return false;
        }
        List<Object> values = new ArrayList<>();
        String valueType = "const";
        if (rights != null && !rights.isEmpty()) {
            if (rights.getJSONObject(0).containsKey("datasetObject")) {
                values.addAll(FilterRightValueAdapter.extractAndConvertRightArray(new JSONArray(new ArrayList<>(rights))));
            } else {
                String contentType = FilterRightValueAdapter.getContentType(rights.getJSONObject(0));
                valueType = "field".equals(contentType) || "calculate".equals(contentType) ? "field" : "const";
                values = rights.stream().map(right -> FilterRightValueAdapter.adaptRightValue((JSONObject) right).get("content"))
                        .filter(Objects::nonNull).collect(Collectors.toList());
            }
        }
        node.put("field", left.getString("content"));
        node.put("operator", TransConstant.FILTER_TYPE_COMPARISON_MAP.getOrDefault(operator, operator));
        node.put("value", values.size() == 1 && !"in".equals(operator) && !"nin".equals(operator) ? values.get(0) : values);
        node.put("valueType", valueType);
        return true;
    }
}
