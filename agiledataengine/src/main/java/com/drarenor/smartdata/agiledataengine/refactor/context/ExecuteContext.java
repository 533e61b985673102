/*
 * Holds per-request state shared across execution steps: tenant, token, EOC maps, parameters,
 * download flag, field mapping, permissions, roles and product line info. It also holds a
 * string-keyed data store, dataset and dictionary maps, per-key cube lists and a growing list of
 * cube infos. The final collections are created once and returned by reference, so callers fill
 * them directly through the getters. The other fields are plain references that stay null until
 * their setters run, except download, which defaults to false. Apart from the AtomicInteger,
 * nothing here is synchronized.
 */
package com.drarenor.smartdata.agiledataengine.refactor.context;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.smartdata.agiledataengine.pojo.Dataset;
import com.drarenor.smartdata.agiledataengine.pojo.cube.CubeInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * @description: 请求参数聚合上下文
 */
public class ExecuteContext {

    private String tenantId;
    private String token;
    private List<Map<String, String>> eocMaps;
    private Map<String, String> eocMap;
    private Map<String, Object> param;
    private boolean download = false;
    /**
     * A free-form store behind getData and setData: a missing key reads as null, and setting an
     * existing key overwrites it.
     */
    private final Map<String, Object> data = new HashMap<>();
    private JSONObject fieldMapping;//目标字段编码-原始字段编码映射
    private JSONArray permissions;
    /**
     * Starts at 0, and the getter returns this same instance, so every increment is shared by all
     * holders of this context.
     */
    private final AtomicInteger atomicInteger = new AtomicInteger(0);
    private List<String> roles;
    private JSONArray productLineInfo;
    /**
     * There is no setter; entries are added through the live map that getDatasetDictionaryMapping
     * returns.
     */
    private final Map<String, JSONArray> DATASET_DICTIONARY_MAPPING = new HashMap<>();

    /**
     * Returns the live map rather than a copy, so callers populate it in place.
     */
    public Map<String, Dataset> getDATASET_MAPPING() {
        return DATASET_MAPPING;
    }

    private final Map<String, Dataset> DATASET_MAPPING = new HashMap<>();

    /**
     * setCubeList replaces the array stored under a key, and getCubeList returns null for a key
     * never set.
     */
    private final Map<String, JSONArray> cubeList = new HashMap<>();

    private final List<CubeInfo> cubeInfoList = new ArrayList<>();

    public List<String> getRoles() {
        return roles;
    }

    public void setRoles(List<String> roles) {
        this.roles = roles;
    }

    public JSONArray getProductLineInfo() {
        return productLineInfo;
    }

    public void setProductLineInfo(JSONArray productLineInfo) {
        this.productLineInfo = productLineInfo;
    }

    public Map<String, Object> getParam() {
        return param;
    }

    public void setParam(Map<String, Object> param) {
        this.param = param;
    }

    public Map<String, String> getEocMap() {
        return eocMap;
    }

    public void setEocMap(Map<String, String> eocMap) {
        this.eocMap = eocMap;
    }

    public AtomicInteger getAtomicInteger() {
        return atomicInteger;
    }

    public JSONObject getFieldMapping() {
        return fieldMapping;
    }

    public void setFieldMapping(JSONObject fieldMapping) {
        this.fieldMapping = fieldMapping;
    }

    public JSONArray getPermissions() {
        return permissions;
    }

    public void setPermissions(JSONArray permissions) {
        this.permissions = permissions;
    }

    public Object getData(String key) {
        return this.data.get(key);
    }

    public void setData(String key, Object data) {
        this.data.put(key, data);
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public List<Map<String, String>> getEocMaps() {
        return eocMaps;
    }

    public void setEocMaps(List<Map<String, String>> eocMaps) {
        this.eocMaps = eocMaps;
    }

    public boolean isDownload() {
        return download;
    }

    public void setDownload(boolean download) {
        this.download = download;
    }

    public Map<String, JSONArray> getDatasetDictionaryMapping() {
        return this.DATASET_DICTIONARY_MAPPING;
    }

    public JSONArray getCubeList(String key) {
        return cubeList.get(key);
    }

    public void setCubeList(String key, JSONArray cubeList) {
        this.cubeList.put(key, cubeList);
    }

    /**
     * A null or empty argument is ignored. Otherwise the items are appended with duplicates kept,
     * and since no method clears the list, it only grows.
     */
    public void addAllCubeInfos(List<CubeInfo> cubeInfos) {
        if (cubeInfos != null && !cubeInfos.isEmpty()) {
            this.cubeInfoList.addAll(cubeInfos);
        }
    }

    public List<CubeInfo> getCubeInfoList() {
        return cubeInfoList;
    }
}
