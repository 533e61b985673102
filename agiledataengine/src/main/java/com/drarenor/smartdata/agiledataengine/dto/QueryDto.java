/*
 * Parameter bundle carrying a tenant id, a list of string maps, a system parameter map, an
 * extension JSON object, dimension and direction strings, a solution-step JSON array and a
 * DWServiceContext. Only the implicit no-argument constructor exists, so every field is null until
 * its setter is called, and each setter stores the reference it receives.
 */
package com.drarenor.smartdata.agiledataengine.dto;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.app.service.DWServiceContext;

import java.util.List;
import java.util.Map;

/**
 * @Description Schema转SpExcution时所需的参数类
 */
public class QueryDto {
    //租户id
    private String tenantId;
    //eocMap列表
    private List<Map<String, String>> eocMaps;
    //系统参数
    private Map<String, Object> sysParam;
    //不是必备的每次查询所需要的条件或参数，如tenantId
    private JSONObject extension;
    /**
     * dimension and direction are free strings; no allowed values are checked here.
     */
    private String dimension;
    private String direction;
    //解析时动作splist需要执行的轨迹
    private JSONArray solutionStep;
    /**
     * Held by reference; this class neither creates nor checks the context.
     */
    private DWServiceContext dwServiceContext;

    public DWServiceContext getDwServiceContext() {
        return dwServiceContext;
    }

    public void setDwServiceContext(DWServiceContext dwServiceContext) {
        this.dwServiceContext = dwServiceContext;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    /**
     * Returns the stored list itself, so a caller that modifies it changes this object's state.
     */
    public List<Map<String, String>> getEocMaps() {
        return eocMaps;
    }

    public void setEocMaps(List<Map<String, String>> eocMaps) {
        this.eocMaps = eocMaps;
    }

    public Map<String, Object> getSysParam() {
        return sysParam;
    }

    public void setSysParam(Map<String, Object> sysParam) {
        this.sysParam = sysParam;
    }

    public JSONObject getExtension() {
        return extension;
    }

    public void setExtension(JSONObject extension) {
        this.extension = extension;
    }

    public String getDimension() {
        return dimension;
    }

    public void setDimension(String dimension) {
        this.dimension = dimension;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    /**
     * The same JSONArray passed to setSolutionStep is returned, so edits to the steps are shared.
     */
    public JSONArray getSolutionStep() {
        return solutionStep;
    }

    public void setSolutionStep(JSONArray solutionStep) {
        this.solutionStep = solutionStep;
    }
}
