/*
 * Plain mutable holder for the outcome of one executed action: its id, record count, type
 * description, name and a list of query strings, each read and written through a getter and setter
 * with no checks.
 */
package com.drarenor.smartdata.agiledataengine.dto;

import java.util.List;

/**
 * @Description 算子执行dto类
 */
public class ActionExecutionDto {
    private String actionId;
    /**
     * A primitive int, so an object built with the no-argument constructor reports 0 rather than
     * null until setRecordCount is called.
     */
    private int recordCount;
    private String actionTypeDescription;
    private String actionName;
    /**
     * Neither constructor sets this, so getQuery returns null until setQuery is called; the list
     * passed in is kept as given, so later changes by the caller show through here.
     */
    private List<String> query;

    public List<String> getQuery() {
        return query;
    }

    public void setQuery(List<String> query) {
        this.query = query;
    }

    /**
     * Fills four of the five fields; query is left null.
     */
    public ActionExecutionDto(String actionId, int recordCount, String actionTypeDescription, String actionName) {
        this.actionId = actionId;
        this.recordCount = recordCount;
        this.actionTypeDescription = actionTypeDescription;
        this.actionName = actionName;
    }

    public ActionExecutionDto() {

    }

    public String getActionId() {
        return actionId;
    }

    public void setActionId(String actionId) {
        this.actionId = actionId;
    }

    public int getRecordCount() {
        return recordCount;
    }

    public void setRecordCount(int recordCount) {
        this.recordCount = recordCount;
    }

    public String getActionTypeDescription() {
        return actionTypeDescription;
    }

    public void setActionTypeDescription(String actionTypeDescription) {
        this.actionTypeDescription = actionTypeDescription;
    }

    public String getActionName() {
        return actionName;
    }

    public void setActionName(String actionName) {
        this.actionName = actionName;
    }
}
