/*
 * Holds the result of comparing schedules: a map from JSON keys to ScheduleDetailModel, a list of
 * TriggerReq to add and a list of existing ScheduleDetailModel. All three fields are null until
 * their setters are called, and each setter stores the collection it receives.
 */
package com.drarenor.smartdata.agiledataengine.dto;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.smartdata.agiledataengine.pojo.request.ScheduleDetailModel;
import com.drarenor.smartdata.agiledataengine.pojo.request.TriggerReq;

import java.util.List;
import java.util.Map;

public class ScheduleCompareDto {
    /**
     * The keys are fastjson JSONObjects, which act as maps, so equality and hashing follow their
     * contents; changing a key after it is inserted can make its entry unreachable by lookup.
     */
    private Map<JSONObject, ScheduleDetailModel> sourceScheduleMap;
    private List<TriggerReq> addSchedules;
    private List<ScheduleDetailModel> existsSchedules;

    public Map<JSONObject, ScheduleDetailModel> getSourceScheduleMap() {
        return sourceScheduleMap;
    }

    public void setSourceScheduleMap(Map<JSONObject, ScheduleDetailModel> sourceScheduleMap) {
        this.sourceScheduleMap = sourceScheduleMap;
    }

    public List<TriggerReq> getAddSchedules() {
        return addSchedules;
    }

    public void setAddSchedules(List<TriggerReq> addSchedules) {
        this.addSchedules = addSchedules;
    }

    public List<ScheduleDetailModel> getExistsSchedules() {
        return existsSchedules;
    }

    public void setExistsSchedules(List<ScheduleDetailModel> existsSchedules) {
        this.existsSchedules = existsSchedules;
    }
}
