/*
 * Gathers the inputs of one execution through setters that each store the value given and return
 * this same builder, so calls can be chained in any order before build. The fields fall into three
 * groups. System values are the action, the tenant, a start and an end time string, and internal
 * parameters. Data covers external parameter rows, one EOC map or a list of them, role codes and
 * system parameters. Data pulling holds a data description and mock data. build passes the builder
 * itself to the ExecutionInputParamModule constructor, and any field never set is read there as
 * null.
 */
package com.drarenor.smartdata.agiledataengine.model.input;

import com.drarenor.smartdata.agiledataengine.pojo.trans.DataDescription;

import java.util.List;
import java.util.Map;

public class ExecutionInputParamModuleBuilder {
    // system parameters
    private String actionId;
    private String tenantId; // 所属租戶
    private String datetime_s;  //系統時間參數，工作流透過input傳入，格式yyyy-MM-dd HH:mm:ss
    private String datetime_e;  //系統時間參數，工作流透過input傳入，格式yyyy-MM-dd HH:mm:ss
    private Map<String, Object> param; // 系統通信內部參數

    // data
    private List<Map<String, Object>> paras; // 外部傳入參數資訊
    /**
     * Holds a single EOC entry with String values, while eocMaps holds several entries with Object
     * values; the two are independent fields, and setting one leaves the other untouched.
     */
    private Map<String, String> eocMap; // EOC
    private List<Map<String, Object>> eocMaps; // EOC 多筆資料集
    private List<String> roles; //  獲取数据角色的编码
    private Map<String, Object> sysParam;
    // data pulling
    private DataDescription dataDescription;
    private Map<String, Object> mockData;

    public List<String> getRoles() {
        return roles;
    }

    public ExecutionInputParamModuleBuilder setRoles(List<String> roles) {
        this.roles = roles;
        return this;
    }

    public Map<String, Object> getMockData() {
        return mockData;
    }

    public ExecutionInputParamModuleBuilder setMockData(Map<String, Object> mockData) {
        this.mockData = mockData;
        return this;
    }

    public String getActionId() {
        return actionId;
    }

    public ExecutionInputParamModuleBuilder setActionId(String actionId) {
        this.actionId = actionId;
        return this;
    }

    public String getTenantId() {
        return tenantId;
    }

    public ExecutionInputParamModuleBuilder setTenantId(String tenantId) {
        this.tenantId = tenantId;
        return this;
    }

    public String getDatetime_s() {
        return datetime_s;
    }

    /**
     * Stores the string as given with no parsing or format check, so a value outside the expected
     * format passes through unchanged; setDatetime_e behaves the same way.
     */
    public ExecutionInputParamModuleBuilder setDatetime_s(String datetime_s) {
        this.datetime_s = datetime_s;
        return this;
    }

    public String getDatetime_e() {
        return datetime_e;
    }

    public ExecutionInputParamModuleBuilder setDatetime_e(String datetime_e) {
        this.datetime_e = datetime_e;
        return this;
    }

    public Map<String, Object> getParam() {
        return param;
    }

    public ExecutionInputParamModuleBuilder setParam(Map<String, Object> param) {
        this.param = param;
        return this;
    }

    public List<Map<String, Object>> getParas() {
        return paras;
    }

    public ExecutionInputParamModuleBuilder setParas(List<Map<String, Object>> paras) {
        this.paras = paras;
        return this;
    }

    public List<Map<String, Object>> getEocMaps() {
        return eocMaps;
    }

    public ExecutionInputParamModuleBuilder setEocMaps(List<Map<String, Object>> eocMaps) {
        this.eocMaps = eocMaps;
        return this;
    }

    public Map<String, String> getEocMap() {
        return eocMap;
    }

    public ExecutionInputParamModuleBuilder setEocMap(Map<String, String> eocMap) {
        this.eocMap = eocMap;
        return this;
    }

    public Map<String, Object> getSysParam() {
        return sysParam;
    }

    public ExecutionInputParamModuleBuilder setSysParam(Map<String, Object> sysParam) {
        this.sysParam = sysParam;
        return this;
    }

    public DataDescription getDataDescription() {
        return dataDescription;
    }

    public ExecutionInputParamModuleBuilder setDataDescription(DataDescription dataDescription) {
        this.dataDescription = dataDescription;
        return this;
    }

    /**
     * Creates a new module on each call from the builder's current fields, so the builder can be
     * changed and built again.
     */
    public ExecutionInputParamModule build() {
        return new ExecutionInputParamModule(this);
    }
}
