/*
 * Builds action metadata from the DataNode tree held by a DataMappingHandler, starting at the node
 * with param path "$" and describing each child recursively through describe. merge then copies UI
 * attributes onto the generated fields, matching them by data_name level by level. It changes and
 * returns the meta it is given, which can be generate's output.
 */
package com.drarenor.smartdata.agiledataengine.component.mapping.data;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

/**
 * Describes data mapped by a DataMappingHandler as action metadata:
 * {"actionId", "response": {"data": {data_name:"data", data_type, is_array, field:[...]}}}, one
 * field per key, nested for objects, and merges the action's UI metadata into it.
 */
public class MetaGenerator {

    private final DataMappingHandler dataMappingHandler;

    private final String actionId;

    public MetaGenerator(DataMappingHandler dataMappingHandler, String actionId) {
        this.dataMappingHandler = dataMappingHandler;
        this.actionId = actionId;
    }

    public JSONObject generate() {
        // JSONObject(true) keeps insertion order, so data_name, data_type, is_array and field come
        // out in that order.
        JSONObject root = new JSONObject(true);
        root.put("data_name", "data");
        root.put("data_type", "object");
        root.put("is_array", false);
        root.put("field", new JSONArray());
        // With no handler or no "$" node, the metadata still has a root, with is_array false and
        // an empty field list.
        DataNode rootNode = dataMappingHandler == null ? null : dataMappingHandler.getDataNodeByParamPath("$");
        if (rootNode != null) {
            root.put("is_array", rootNode.isArray());
            for (DataNode child : rootNode.getChildren()) {
                root.getJSONArray("field").add(describe(child));
            }
        }
        JSONObject response = new JSONObject();
        response.put("data", root);
        JSONObject meta = new JSONObject(true);
        meta.put("actionId", actionId);
        meta.put("response", response);
        return meta;
    }

    /**
     * Overlays the UI metadata's field attributes (type, title, format...) on the generated fields
     * of the same data_name, level by level. Fields the data does not hold are not added.
     */
    public JSONObject merge(JSONObject meta, JSONObject uiMeta) {
        JSONObject uiRoot = rootOf(uiMeta);
        JSONObject root = rootOf(meta);
        if (uiRoot != null && root != null) {
            mergeFields(root.getJSONArray("field"), uiRoot.getJSONArray("field"));
        }
        return meta;
    }

    private JSONObject describe(DataNode node) {
        JSONObject field = new JSONObject(true);
        field.put("data_name", node.getNodeName());
        // Object nodes always report "object" whatever dataType holds, so an array of objects gets
        // data_type "object" with is_array true.
        field.put("data_type", node.isObject() ? "object" : node.getDataType());
        field.put("is_array", node.isArray());
        field.put("description", node.getNodeName());
        // Only object nodes get a nested field list. Scalar and scalar-array nodes have none, so
        // merge stops descending at them.
        if (node.isObject()) {
            JSONArray children = new JSONArray();
            node.getChildren().forEach(child -> children.add(describe(child)));
            field.put("field", children);
        }
        return field;
    }

    private void mergeFields(JSONArray fields, JSONArray uiFields) {
        if (fields == null || uiFields == null) {
            return;
        }
        // For each generated field, the first UI field with the same data_name wins and later
        // duplicates are ignored. UI values overwrite generated keys, while null UI values leave
        // them as they are. For example, {data_name:"qty",data_type:"numeric"} merged with
        // {data_name:"qty",data_type:"string",title:"Qty"} becomes data_type "string" plus title
        // "Qty".
        for (Object item : fields) {
            JSONObject field = (JSONObject) item;
            for (Object uiItem : uiFields) {
                // Entries that are not maps are skipped, so stray scalars in the UI list are
                // ignored.
                if (!(uiItem instanceof Map)) {
                    continue;
                }
                JSONObject uiField = new JSONObject((Map<String, Object>) uiItem);
                if (!field.getString("data_name").equals(uiField.getString("data_name"))) {
                    continue;
                }
                uiField.forEach((key, value) -> {
                    if (!"field".equals(key) && value != null) {
                        field.put(key, value);
                    }
                });
                // The nested lists are merged recursively instead of copied, so UI children the
                // data lacks are never added. Recursion stops where either side has no field
                // array.
                mergeFields(field.getJSONArray("field"), uiField.getJSONArray("field"));
                break;
            }
        }
    }

    /**
     * The root field of metadata given as {"response":{"data":root}}, {"data":root} or the root.
     */
    private JSONObject rootOf(JSONObject meta) {
        if (meta == null || meta.isEmpty()) {
            return null;
        }
        // response is checked first, then data, then field, so {"response":{"data":root}} resolves
        // to the inner root. Metadata with none of these gives null, and merge then returns meta
        // unchanged.
        if (meta.get("response") instanceof Map) {
            return rootOf(meta.getJSONObject("response"));
        }
        if (meta.get("data") instanceof Map) {
            return meta.getJSONObject("data");
        }
        return meta.containsKey("field") ? meta : null;
    }
}
