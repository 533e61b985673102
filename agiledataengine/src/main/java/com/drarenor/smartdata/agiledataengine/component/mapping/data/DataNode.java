package com.drarenor.smartdata.agiledataengine.component.mapping.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One field of an action's data, identified by its param path (list levels carry no index), with
 * its kind, data type, child fields and the size of each concrete occurrence (zone).
 */
public class DataNode {

    private String nodeId; // param path of the node
    private String nodeName; // field name, ".ROOT" for the root
    private String parentNodeId;
    private boolean rootNode;
    private String lastCollectionNode; // nearest enclosing array node
    private int totalCnt; // items over all occurrences
    private boolean object; // value (or array item) is an object
    private boolean array; // value is an array
    private boolean arrayAsObject;
    private boolean emptyMap; // value is an empty object
    private String pathTemplate; // e.g. $.items[*].qty
    private String paramPath; // e.g. $.items.qty
    private String dataType; // object/string/numeric/boolean/date/datetime
    private List<DataNode> children = new ArrayList<>();
    private Map<String, Integer> zones = new HashMap<>(); // concrete JSON path -> size at that occurrence

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public String getParentNodeId() {
        return parentNodeId;
    }

    public void setParentNodeId(String parentNodeId) {
        this.parentNodeId = parentNodeId;
    }

    public boolean isRootNode() {
        return rootNode;
    }

    public void setRootNode(boolean rootNode) {
        this.rootNode = rootNode;
    }

    public String getLastCollectionNode() {
        return lastCollectionNode;
    }

    public void setLastCollectionNode(String lastCollectionNode) {
        this.lastCollectionNode = lastCollectionNode;
    }

    public int getTotalCnt() {
        return totalCnt;
    }

    public void setTotalCnt(int totalCnt) {
        this.totalCnt = totalCnt;
    }

    public boolean isObject() {
        return object;
    }

    public void setObject(boolean object) {
        this.object = object;
    }

    public boolean isArray() {
        return array;
    }

    public void setArray(boolean array) {
        this.array = array;
    }

    public boolean isArrayAsObject() {
        return arrayAsObject;
    }

    public void setArrayAsObject(boolean arrayAsObject) {
        this.arrayAsObject = arrayAsObject;
    }

    public boolean isEmptyMap() {
        return emptyMap;
    }

    public void setEmptyMap(boolean emptyMap) {
        this.emptyMap = emptyMap;
    }

    public String getPathTemplate() {
        return pathTemplate;
    }

    public void setPathTemplate(String pathTemplate) {
        this.pathTemplate = pathTemplate;
    }

    public String getParamPath() {
        return paramPath;
    }

    public void setParamPath(String paramPath) {
        this.paramPath = paramPath;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public List<DataNode> getChildren() {
        return children;
    }

    public void setChildren(List<DataNode> children) {
        this.children = children;
    }

    public Map<String, Integer> getZones() {
        return zones;
    }

    public void setZones(Map<String, Integer> zones) {
        this.zones = zones;
    }

}
