/*
 * Gathers everything the execution engine needs for one action run: the action and tenant, the
 * time window, internal and external parameters, EOC data, roles, system parameters, a data
 * description and mock data. Instances are filled either field by field, through the no-arg
 * constructor and the setters, or in one step from an ExecutionInputParamModuleBuilder. toString
 * renders the whole object as fastjson JSON.
 */
package com.drarenor.smartdata.agiledataengine.model.input;

import com.alibaba.fastjson.JSON;
import com.drarenor.smartdata.agiledataengine.pojo.trans.DataDescription;
import java.util.List;
import java.util.Map;

/**
 * Request of the execution engine: sent as JSON to its execute and queryMetric endpoints.
 */
public class ExecutionInputParamModule {

    private String actionId;
    private String tenantId; // 所属租戶
    /**
     * datetime_s and datetime_e stay plain strings; nothing here checks their format or that the
     * start comes before the end.
     */
    private String datetime_s; // 系統時間參數，格式yyyy-MM-dd HH:mm:ss
    private String datetime_e; // 系統時間參數，格式yyyy-MM-dd HH:mm:ss
    /**
     * param is a single map of internal parameters, while paras is a list of externally supplied
     * ones; the two are kept apart and never merged here.
     */
    private Map<String, Object> param; // 系統通信內部參數
    private List<Map<String, Object>> paras; // 外部傳入參數資訊
    /**
     * eocMap has String values and fits a single EOC record; eocMaps holds several records with
     * Object values.
     */
    private Map<String, String> eocMap; // EOC
    private List<Map<String, Object>> eocMaps; // EOC 多筆資料集
    private List<String> roles; // 獲取数据角色的编码
    private Map<String, Object> sysParam;
    private DataDescription dataDescription;
    private Map<String, Object> mockData;

    public ExecutionInputParamModule() {
    }

    /**
     * Takes each of the twelve fields from the builder getter of the same name; a field the
     * builder leaves unset arrives as whatever that getter returns.
     */
    public ExecutionInputParamModule(ExecutionInputParamModuleBuilder builder) {
        this.actionId = builder.getActionId();
        this.tenantId = builder.getTenantId();
        this.datetime_s = builder.getDatetime_s();
        this.datetime_e = builder.getDatetime_e();
        this.param = builder.getParam();
        this.paras = builder.getParas();
        this.eocMap = builder.getEocMap();
        this.eocMaps = builder.getEocMaps();
        this.roles = builder.getRoles();
        this.sysParam = builder.getSysParam();
        this.dataDescription = builder.getDataDescription();
        this.mockData = builder.getMockData();
    }

    /**
     * fastjson serializes through the public getters, so renaming a getter renames its key in the
     * output, and under fastjson's default settings null fields are left out.
     */
    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }

    public String getActionId() {
        return actionId;
    }

    public void setActionId(String actionId) {
        this.actionId = actionId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getDatetime_s() {
        return datetime_s;
    }

    public void setDatetime_s(String datetime_s) {
        this.datetime_s = datetime_s;
    }

    public String getDatetime_e() {
        return datetime_e;
    }

    public void setDatetime_e(String datetime_e) {
        this.datetime_e = datetime_e;
    }

    public Map<String, Object> getParam() {
        return param;
    }

    public void setParam(Map<String, Object> param) {
        this.param = param;
    }

    public List<Map<String, Object>> getParas() {
        return paras;
    }

    public void setParas(List<Map<String, Object>> paras) {
        this.paras = paras;
    }

    public Map<String, String> getEocMap() {
        return eocMap;
    }

    public void setEocMap(Map<String, String> eocMap) {
        this.eocMap = eocMap;
    }

    public List<Map<String, Object>> getEocMaps() {
        return eocMaps;
    }

    public void setEocMaps(List<Map<String, Object>> eocMaps) {
        this.eocMaps = eocMaps;
    }

    public List<String> getRoles() {
        return roles;
    }

    public void setRoles(List<String> roles) {
        this.roles = roles;
    }

    public Map<String, Object> getSysParam() {
        return sysParam;
    }

    public void setSysParam(Map<String, Object> sysParam) {
        this.sysParam = sysParam;
    }

    public DataDescription getDataDescription() {
        return dataDescription;
    }

    public void setDataDescription(DataDescription dataDescription) {
        this.dataDescription = dataDescription;
    }

    public Map<String, Object> getMockData() {
        return mockData;
    }

    public void setMockData(Map<String, Object> mockData) {
        this.mockData = mockData;
    }

}
