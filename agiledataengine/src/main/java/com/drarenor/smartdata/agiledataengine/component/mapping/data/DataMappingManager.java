/*
 * Turns raw action responses (maps and lists) into cached trees of DataNode objects and hands out
 * a DataMappingHandler for each request/response action pair. getDatMappingHandler calls getPack,
 * which calls createPack; createPack builds the response's node collection once through
 * generateCollection and analiyzeData, then stores a per-pair copy called a pack. Four maps shared
 * across calls hold the state: node collections, packs, handlers and per-response locks.
 * setReadContextHolder should be called before handlers are requested, because each handler takes
 * the holder's value at the moment it is created.
 */
package com.drarenor.smartdata.agiledataengine.component.mapping.data;

import com.drarenor.smartdata.agiledataengine.core.holder.ReadContextHolder;
import com.drarenor.smartdata.agiledataengine.model.input.ExecutionInputParamModule;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections.CollectionUtils;

public class DataMappingManager {

    /**
     * Node collections keyed by response action id; after generation the entry is replaced by the
     * handler's own collection.
     */
    private Map<String, HashMap<String, DataNode>> dataCollection;

    /**
     * Packs keyed by "request-response"; each is a shallow copy of the response's node map, so
     * packs for the same response share DataNode objects.
     */
    private Map<String, HashMap<String, DataNode>> dataPackCollection;

    /**
     * Raw responses keyed by action id; the first constructor replaces this default map with the
     * caller's, while the second writes into the default.
     */
    private Map<String, Object> actionResponseMap = new HashMap<>();

    private ExecutionInputParamModule inputParam;

    /**
     * Holds handlers under two kinds of key: the bare response action id (used while parsing) and
     * the pack key (returned to callers).
     */
    private Map<String, DataMappingHandler> handlerCollection;

    private ReadContextHolder readContextHolder;

    /**
     * One monitor object per response action id, so only one thread generates a given node
     * collection.
     */
    private final ConcurrentHashMap<String, Object> lockMap = new ConcurrentHashMap<>();


    public DataMappingManager(Map<String, Object> actionResponseMap, ExecutionInputParamModule inputParam) {
        this.dataCollection = new ConcurrentHashMap<>();
        this.handlerCollection = new ConcurrentHashMap<>();
        this.dataPackCollection = new ConcurrentHashMap<>();
        this.actionResponseMap = actionResponseMap;
        this.inputParam = inputParam;
    }

    /**
     * Wraps a single payload as the "ExecutionParam" action: a Map becomes param and a List
     * becomes paras. Any other type sets neither, so later generation finds no data and leaves the
     * collection empty.
     */
    public DataMappingManager(Object data) {
        this.dataCollection = new ConcurrentHashMap<>();
        this.handlerCollection = new ConcurrentHashMap<>();
        this.dataPackCollection = new ConcurrentHashMap<>();
        // Build execution parameter
        this.inputParam = new ExecutionInputParamModule();
        this.inputParam.setActionId("ExecutionParam");

        if (data != null) {
            if (data instanceof Map) {
                this.inputParam.setParam((Map) data);
            } else if (data instanceof List) {
                this.inputParam.setParas((List) data);
            }
        }

        this.inputParam.setTenantId("");
        // Storing the raw payload here means a lookup of "ExecutionParam" in actionResponseMap
        // returns it, as it would for any other action.
        this.actionResponseMap.put("ExecutionParam", data);
    }

    /**
     * Init data buffer.
     * @param actionId
     * @return
     */
    private HashMap<String, DataNode> addNewCollection(String actionId) {
        HashMap<String, DataNode> data = new HashMap<>();
        dataCollection.put(actionId, data);
        if(!dataCollection.containsKey(actionId)){
            dataCollection.put(actionId, data);
        }
        return dataCollection.get(actionId);
    }

    private void createPackHandler(String dataPackKey, HashMap<String, DataNode> pack) {
        handlerCollection.put(dataPackKey, new DataMappingHandler(pack, this.readContextHolder));
    }

    public String getDataPackKey(String requestActionId, String responseActionId) {
        return requestActionId + "-" + responseActionId;
    }

    /**
     * The containsKey check sits inside the lock, so a thread that waited finds the collection
     * already built and skips regenerating it. If generation returned early because the response
     * was null, the collection is the empty map from addNewCollection and the pack is empty too.
     */
    private HashMap<String, DataNode> createPack(String requestActionId, String reqonseActionId) {

        // Generate data node cache
        Object lock = lockMap.computeIfAbsent(reqonseActionId, k -> new Object());
        synchronized (lock) {
            if (!dataCollection.containsKey((reqonseActionId))){
                generateCollection(reqonseActionId, addNewCollection(reqonseActionId));
            }
        }

        String dataPackKey = getDataPackKey(requestActionId, reqonseActionId);
        if (dataPackCollection.containsKey(dataPackKey)){
            return dataPackCollection.get(dataPackKey);
        }
        HashMap<String, DataNode> pack = new HashMap<>();
        pack.putAll(dataCollection.get(reqonseActionId));
        dataPackCollection.put(dataPackKey, pack);
        return pack;
    }

    /**
     * On the first request for a pair, builds the pack and wraps it in a new handler stored under
     * the pack key; later calls return the cached pack.
     */
    private HashMap<String, DataNode> getPack(String requestActionId, String reqonseActionId) {
        String dataPackKey =  getDataPackKey(requestActionId, reqonseActionId);
        if (!dataPackCollection.containsKey(dataPackKey)) {
            createPackHandler(dataPackKey, createPack(requestActionId, reqonseActionId));
        }
        return dataPackCollection.get(dataPackKey);
    }

    /**
     * getPack is called for its side effect of creating the pack and its handler; the result is
     * the handler stored under the pack key, e.g. "A","B" gives key "A-B".
     */
    public DataMappingHandler getDatMappingHandler(String requestActionId, String responseActionId) {
        if (getPack(requestActionId, responseActionId) == null) {}
        return handlerCollection.get(getDataPackKey(requestActionId, responseActionId));
    }

    /**
     * Convert data to data node format
     * @param reqonseActionId
     * @param data
     */
    private void generateCollection(String reqonseActionId, HashMap<String, DataNode> data) {
        // Picks the source data by id: "ExecutionParam" uses param, or paras when param is null;
        // "ExecutionSysParam" uses sysParam; any other id reads actionResponseMap.
        Object responseData = null;
        if("ExecutionParam".equals(reqonseActionId)) {
            responseData = (this.inputParam.getParam() == null) ?
                    this.inputParam.getParas() : this.inputParam.getParam();
        } else if ("ExecutionSysParam".equals(reqonseActionId)) {
            responseData = this.inputParam.getSysParam();
        } else {
            responseData = this.actionResponseMap.get(reqonseActionId);
        }

        if(responseData == null) {
            return;
        }

        // Registered under the bare response id before parsing, because analiyzeData looks the
        // handler up by that id.
        DataMappingHandler handler = new DataMappingHandler(data, this.readContextHolder);
        handlerCollection.put(reqonseActionId, handler);

        // Get the root node
        boolean isRootNode = true;
        String nodeName = ".ROOT";
        String parentNodeId = null;
        int totalCnt = 1;
        String lastCollectionNode = null;
        boolean isArrayAsObject = false;
        // Check the data type is array or object
        String pathTemplate = "$";
        // The root path template is "$" for a map and "$[*]" for a list, while the param path
        // stays "$" in both cases.
        if(responseData instanceof List) {
            pathTemplate += "[*]";
        }
        String paramPath = "$";

        boolean isObject = false;
        boolean isArray = false;
        // Check the root type is array or object
        if(responseData instanceof List) {
            isArray = true;
            isObject = checkElementIsObject((List)responseData);
        }
        if(responseData instanceof Map) {
            isObject = true;
        }

        DataNode rootNode = handler.createNode(isRootNode, nodeName,
                parentNodeId, lastCollectionNode, totalCnt, isObject, isArray,
                isArrayAsObject, pathTemplate, paramPath);

        // Initial root path
        String concreteJsonPath = "$";

        // calculate total amount of root node
        int zoneSize = handler.calcZoneSize(rootNode, responseData, reqonseActionId, concreteJsonPath);
        // At the root, the concrete path "$" serves as both the node's own path and its parent
        // path.
        handler.setZone(concreteJsonPath, concreteJsonPath, rootNode, zoneSize);

        // for root, total amount is size
        handler.appendTotalCnt(rootNode, zoneSize);
        // Analyze action-responseData
        analiyzeData(reqonseActionId, responseData, responseData, rootNode, concreteJsonPath);

        // Add the result of finish to map
        dataCollection.put(reqonseActionId, handler.getDataCollection());
    }

    /**
     * Returns true if any non-null element is a Map: [null,"x",{}] gives true, while an empty or
     * null list gives false.
     */
    private boolean checkElementIsObject(List responseData) {
        if(CollectionUtils.isEmpty(responseData)) {
            return false;
        }

        for(Object element : responseData) {
            if(element == null) {
                continue;
            }
            if(element instanceof Map) {
                return true;
            }
        }

        return false;
    }

    /**
     * Parse data to data node
     * @param reqonseActionId
     * @param data
     * @param originData
     * @param parentDataNode
     * @param parentConcretePath
     */
    private void analiyzeData(String reqonseActionId, Object data, Object originData,
                              DataNode parentDataNode, String parentConcretePath){
        if(!handlerCollection.containsKey(reqonseActionId)){
        }

        // Nodes are keyed by param path, which has no list indices, while zones use the concrete
        // path, which does.
        DataMappingHandler nodeHandler = handlerCollection.get(reqonseActionId);

        if(data instanceof Map) {
            // Analyze Map type data
            Map<String, Object> mapData = (Map<String, Object>) data;
            // An empty map gets a marker on its parent node and no children.
            if(mapData.size() <= 0){
                // Create empty map node (won't output as null value if don't need sub map field)
                nodeHandler.setEmptyMapNode(parentDataNode);
                return;
            }
            String parentParamPath = nodeHandler.getParamPath(parentDataNode);

            for(Map.Entry<String, Object> subField: mapData.entrySet()){
                String subFieldParamPath = parentParamPath + "." + subField.getKey();
                // For [{a:1},{a:2}], both elements reach the same param path for "a", with
                // concrete paths "$[0].a" and "$[1].a"; the second lookup finds the node made by
                // the first, so one node gets a zone and a count for each occurrence.
                DataNode dataNode = nodeHandler.getDataNodeByParamPath(subFieldParamPath);
                if (dataNode == null) {
                    dataNode = nodeHandler.createNode(subField.getKey(), subField.getValue(),
                            parentDataNode, subFieldParamPath,
                            actionResponseMap.get(reqonseActionId));
                }

                //  Update object attribute
                updateIsObject(subField.getValue(), dataNode);

                // calculate total amount of the node
                String concreteJsonPath = parentConcretePath + "." + subField.getKey();
                // The zone size is computed against the whole response (originData) at the
                // concrete path, not against the current subtree.
                int zoneSize = nodeHandler.calcZoneSize(dataNode, originData, reqonseActionId, concreteJsonPath);
                nodeHandler.setZone(concreteJsonPath, parentConcretePath, dataNode, zoneSize);

                nodeHandler.appendTotalCnt(dataNode, zoneSize);
                // Make dataNode child of parent
                nodeHandler.addChildNode(parentDataNode, dataNode);

                analiyzeData(reqonseActionId, subField.getValue(), originData, dataNode, concreteJsonPath);
            }
        } else if (data instanceof List) {
            // Analyze array type
            List<Object> listData = (List<Object>)data;
            if(listData.size() <= 0){
                return;
            }

            int listIndex = 0;
            // List elements get no node of their own: the same parent is passed down and only the
            // concrete path gains an index, e.g. "$.items" becomes "$.items[0]" and "$.items[1]".
            for (Object subData : listData) {
                String concreteJsonPath = parentConcretePath + "[" + listIndex + "]";
                // Look into sub collection
                analiyzeData(reqonseActionId, subData, originData, parentDataNode, concreteJsonPath);
                listIndex ++;
            }
        }
    }

    /**
     * Inspects only the first element, unlike checkElementIsObject: ["x",{}] leaves the flag as it
     * was. This method never clears the flag.
     */
    private void updateIsObject(Object jsonDataPart, DataNode dataNode){
        // It's already known that it's an array with object items,
        // so doing nothing
        if(dataNode.isArray() && dataNode.isObject()){
            return;
        }
        // Otherwise, the kind of dataNode can not be defined directly from the definition.
        // Therefore, need to check the return value to determine its kind,
        // if its items are objects, it should be set as object
        if(jsonDataPart instanceof List){
            List subCollection = (List) jsonDataPart;
            if(subCollection.size() > 0 && subCollection.get(0) instanceof Map){
                dataNode.setObject(true);
            }
        }

    }

    /**
     * Affects only handlers created after this call.
     */
    public void setReadContextHolder(ReadContextHolder readContextHolder) {
        this.readContextHolder = readContextHolder;
    }

    /**
     * Drops the pack "source-current", its handler, the handler under currentKey and currentKey's
     * node collection, so the next request for currentKey rebuilds from actionResponseMap. Lock
     * objects and other packs for the same response stay.
     */
    public void release(String sourceKey, String currentKey){
        String key = sourceKey + "-" + currentKey;
        handlerCollection.remove(key);
        handlerCollection.remove(currentKey);
        dataPackCollection.remove(key);
        dataCollection.remove(currentKey);
    }

}
