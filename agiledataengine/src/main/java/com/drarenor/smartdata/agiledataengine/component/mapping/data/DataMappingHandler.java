package com.drarenor.smartdata.agiledataengine.component.mapping.data;

import com.drarenor.smartdata.agiledataengine.core.holder.ReadContextHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Holds the DataNode tree of one action's data, keyed by param path ("$", "$.items",
 * "$.items.qty": list levels carry no index), and the size of every concrete occurrence of a node
 * (its zone, keyed by concrete JSON path such as "$.items[2].qty").
 */
public class DataMappingHandler {

    private static final Pattern DATE = Pattern.compile("^\\d{4}-\\d{2}-\\d{2}$");
    private static final Pattern DATETIME = Pattern.compile("^\\d{4}-\\d{2}-\\d{2}[ T]\\d{2}:\\d{2}(:\\d{2}(\\.\\d+)?)?$");

    private final HashMap<String, DataNode> dataCollection;

    private final ReadContextHolder readContextHolder;

    public DataMappingHandler(HashMap<String, DataNode> dataCollection, ReadContextHolder readContextHolder) {
        this.dataCollection = dataCollection;
        this.readContextHolder = readContextHolder;
    }

    public HashMap<String, DataNode> getDataCollection() {
        return dataCollection;
    }

    /**
     * Creates the root node and registers it under its param path.
     */
    public DataNode createNode(boolean isRootNode, String nodeName, String parentNodeId, String lastCollectionNode,
                               int totalCnt, boolean isObject, boolean isArray, boolean isArrayAsObject,
                               String pathTemplate, String paramPath) {
        DataNode node = new DataNode();
        node.setNodeId(paramPath);
        node.setRootNode(isRootNode);
        node.setNodeName(nodeName);
        node.setParentNodeId(parentNodeId);
        node.setLastCollectionNode(lastCollectionNode);
        node.setTotalCnt(totalCnt);
        node.setObject(isObject);
        node.setArray(isArray);
        node.setArrayAsObject(isArrayAsObject);
        node.setPathTemplate(pathTemplate);
        node.setParamPath(paramPath);
        node.setDataType(isObject ? "object" : "string");
        dataCollection.put(paramPath, node);
        return node;
    }

    /**
     * Creates the node of field name under parentNode. Kind and data type come from value, or,
     * when value is null, from the first non-null value of the same param path in responseData.
     */
    public DataNode createNode(String name, Object value, DataNode parentNode, String paramPath, Object responseData) {
        Object sample = value != null ? value : firstValue(responseData, paramPath);
        boolean isArray = sample instanceof List;
        DataNode node = new DataNode();
        node.setNodeId(paramPath);
        node.setRootNode(false);
        node.setNodeName(name);
        node.setParentNodeId(parentNode.getNodeId());
        node.setLastCollectionNode(parentNode.isArray() ? parentNode.getNodeId() : parentNode.getLastCollectionNode());
        node.setTotalCnt(0);
        node.setArray(isArray);
        node.setObject(sample instanceof Map || (isArray && firstElement((List<?>) sample) instanceof Map));
        node.setArrayAsObject(false);
        node.setPathTemplate(parentNode.getPathTemplate() + "." + name + (isArray ? "[*]" : ""));
        node.setParamPath(paramPath);
        node.setDataType(dataType(isArray ? firstElement((List<?>) sample) : sample));
        dataCollection.put(paramPath, node);
        return node;
    }

    public DataNode getDataNodeByParamPath(String paramPath) {
        return dataCollection.get(paramPath);
    }

    public String getParamPath(DataNode dataNode) {
        return dataNode.getParamPath();
    }

    /**
     * Links child under parent once, however many list elements carry it.
     */
    public void addChildNode(DataNode parent, DataNode child) {
        boolean linked = parent.getChildren().stream().anyMatch(node -> node.getParamPath().equals(child.getParamPath()));
        if (!linked) {
            parent.getChildren().add(child);
        }
    }

    /**
     * Marks a node whose value is an empty map, so it is still described as an (empty) object.
     */
    public void setEmptyMapNode(DataNode dataNode) {
        dataNode.setEmptyMap(true);
        dataNode.setObject(true);
        dataNode.setDataType("object");
    }

    /**
     * Number of items the node has at one concrete occurrence: a list's size, 1 for any other
     * value, 0 when absent or null.
     */
    public int calcZoneSize(DataNode dataNode, Object originData, String actionId, String concreteJsonPath) {
        Object value = resolve(originData, concreteJsonPath);
        if (value == null) {
            return 0;
        }
        return value instanceof List ? ((List<?>) value).size() : 1;
    }

    /**
     * Records the zone of the node at one concrete occurrence (within the parent's occurrence).
     */
    public void setZone(String concreteJsonPath, String parentConcreteJsonPath, DataNode dataNode, int zoneSize) {
        dataNode.getZones().put(concreteJsonPath, zoneSize);
    }

    public void appendTotalCnt(DataNode dataNode, int cnt) {
        dataNode.setTotalCnt(dataNode.getTotalCnt() + cnt);
    }

    /**
     * Resolves a concrete path such as "$.items[2].qty". Keys are matched against the map's own
     * keys, so keys holding dots, brackets or spaces resolve too.
     */
    private Object resolve(Object data, String path) {
        Object current = data;
        String rest = path.startsWith("$") ? path.substring(1) : path;
        while (!rest.isEmpty()) {
            if (current == null) {
                return null;
            }
            if (rest.startsWith("[") && current instanceof List) {
                int end = rest.indexOf(']');
                int index = Integer.parseInt(rest.substring(1, end));
                List<?> list = (List<?>) current;
                current = index < list.size() ? list.get(index) : null;
                rest = rest.substring(end + 1);
            } else if (rest.startsWith(".") && current instanceof Map) {
                String key = matchKey((Map<?, ?>) current, rest.substring(1));
                if (key == null) {
                    return null;
                }
                current = ((Map<?, ?>) current).get(key);
                rest = rest.substring(1 + key.length());
            } else {
                return null;
            }
        }
        return current;
    }

    /**
     * The longest key of map that rest starts with and that ends at a path separator.
     */
    private String matchKey(Map<?, ?> map, String rest) {
        String found = null;
        for (Object key : map.keySet()) {
            String name = String.valueOf(key);
            if (rest.startsWith(name) && (rest.length() == name.length() || rest.charAt(name.length()) == '.'
                    || rest.charAt(name.length()) == '[') && (found == null || name.length() > found.length())) {
                found = name;
            }
        }
        return found;
    }

    /**
     * First non-null value at a param path (list levels walked through) of the data.
     */
    private Object firstValue(Object data, String paramPath) {
        List<Object> level = new ArrayList<>();
        level.add(data);
        String rest = paramPath.startsWith("$") ? paramPath.substring(1) : paramPath;
        while (!rest.isEmpty()) {
            List<Object> items = flatten(level);
            String tail = rest.substring(1);
            String key = items.stream().filter(item -> item instanceof Map)
                    .map(item -> matchKey((Map<?, ?>) item, tail)).filter(name -> name != null).findFirst().orElse(null);
            if (key == null) {
                return null;
            }
            level = new ArrayList<>();
            for (Object item : items) {
                if (item instanceof Map && ((Map<?, ?>) item).containsKey(key)) {
                    level.add(((Map<?, ?>) item).get(key));
                }
            }
            rest = tail.substring(key.length());
        }
        return level.stream().filter(value -> value != null).findFirst().orElse(null);
    }

    private List<Object> flatten(List<Object> values) {
        List<Object> items = new ArrayList<>();
        for (Object value : values) {
            if (value instanceof List) {
                items.addAll(flatten(new ArrayList<>((List<?>) value)));
            } else if (value != null) {
                items.add(value);
            }
        }
        return items;
    }

    private Object firstElement(List<?> list) {
        return list.stream().filter(item -> item != null).findFirst().orElse(null);
    }

    private String dataType(Object value) {
        if (value instanceof Map) {
            return "object";
        }
        if (value instanceof Number) {
            return "numeric";
        }
        if (value instanceof Boolean) {
            return "boolean";
        }
        if (value instanceof String && DATE.matcher((String) value).matches()) {
            return "date";
        }
        if (value instanceof String && DATETIME.matcher((String) value).matches()) {
            return "datetime";
        }
        return "string";
    }
}
