package com.drarenor.smartdata.agiledataengine.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 下拉选项
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class OptionItem implements Serializable {

    private static final long serialVersionUID = -7797170745935009917L;

    private String label;

    private String value;

    private Boolean isSelect;

    /**
     * A selected option: build("asc", "升序") gives label 升序, value asc, selected.
     */
    public static OptionItem build(String value, String label) {
        return new OptionItem(label, value, true);
    }
}
