package com.drarenor.smartdata.agiledataengine.model;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 一个sheet的导出数据
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ExcelPullingResonseModel implements Serializable {

    private static final long serialVersionUID = 5371530818244718930L;

    private String actionId;

    /**
     * 作为sheet名称
     */
    private String actionName;

    private List<Map<String, Object>> data;

    private List<Map<String, Object>> metadata;

    /**
     * Takes the name as read from a dataset map, where it is typed Object; a non-null value is
     * kept as its text.
     */
    public void setActionName(Object actionName) {
        this.actionName = actionName == null ? null : String.valueOf(actionName);
    }
}
