/*
 * Plain bean for a dimension-attribution query. Every field is null until set. Setters keep the
 * given reference and getters return it, so edits to a returned list or JSON object change this
 * DTO.
 */
package com.drarenor.smartdata.agiledataengine.dto;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

/**
 * @Description 维度归因查询参数：每个分组含 dimension、forward.solutionStep、reverse.solutionStep
 */
public class AttributeInquirerDto {
    //租户id
    private String tenantId;
    //eocMap列表
    private List<Map<String, String>> eocMaps;
    //系统参数
    private Map<String, Object> sysParam;
    //权限、数据集等扩展参数
    private JSONObject extension;
    //按维度分组的解题步骤
    private JSONArray groupedSolutionSteps;

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    /**
     * Holds String-valued maps, while SolutionStepContext holds Object-valued ones, so passing
     * these across needs conversion.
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

    public JSONArray getGroupedSolutionSteps() {
        return groupedSolutionSteps;
    }

    public void setGroupedSolutionSteps(JSONArray groupedSolutionSteps) {
        this.groupedSolutionSteps = groupedSolutionSteps;
    }
}
