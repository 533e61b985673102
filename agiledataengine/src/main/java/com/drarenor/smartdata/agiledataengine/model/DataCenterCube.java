/*
 * Serializable description of one roll-up or drill-down step on a queried cube: its id, the
 * direction string and the two levels involved.
 */
package com.drarenor.smartdata.agiledataengine.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class DataCenterCube implements Serializable {
    /**
     * Fixed so the serialized form does not depend on a computed class hash.
     */
    private static final long serialVersionUID = -3556936107778169431L;
    private String cubeId; // cubeId 立方体查询返回的id
    private String direction; // direction : up - 上卷，down - 下钻
    private CubeLevel currentLevel; // currentLevel 当前的粒度层次
    private CubeLevel changeLevel; // changeLevel 当前选中的粒度层次，与direction一起使用，计算需要上卷、下钻到的粒度层次
}
