/*
 * Groups filter items; the no-arg constructor starts the group with an empty list.
 */
package com.drarenor.smartdata.agiledataengine.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 筛选条件组
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DataFilter implements Serializable {

    private static final long serialVersionUID = -6710873420584365722L;

    /**
     * Only the no-arg constructor keeps this empty default; the all-args constructor stores
     * whatever list it is given, including null.
     */
    private List<DataFilterItem> children = new ArrayList<>(4);
}
