/*
 * One sheet's content. The three-argument constructor fixes the action and metadata, and data is
 * attached afterwards through setData. The no-argument constructor leaves all four fields null.
 */
package com.drarenor.smartdata.agiledataengine.dto;

import java.util.List;

/**
 * @Description 导出数据dto类：一个action的数据与元数据，对应一个sheet
 */
public class ExportDataDto {
    private String actionId;
    private String actionName;
    private List<Object> metadata;
    /**
     * Stays null until setData is called.
     */
    private List<Object> data;

    public ExportDataDto() {

    }

    /**
     * Stores the caller's metadata list itself, so later changes to that list appear in the
     * export.
     */
    public ExportDataDto(String actionId, String actionName, List<Object> metadata) {
        this.actionId = actionId;
        this.actionName = actionName;
        this.metadata = metadata;
    }

    public String getActionId() {
        return actionId;
    }

    public void setActionId(String actionId) {
        this.actionId = actionId;
    }

    public String getActionName() {
        return actionName;
    }

    public void setActionName(String actionName) {
        this.actionName = actionName;
    }

    public List<Object> getMetadata() {
        return metadata;
    }

    public void setMetadata(List<Object> metadata) {
        this.metadata = metadata;
    }

    public List<Object> getData() {
        return data;
    }

    public void setData(List<Object> data) {
        this.data = data;
    }
}
