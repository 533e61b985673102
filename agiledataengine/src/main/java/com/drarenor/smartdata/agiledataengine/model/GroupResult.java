/*
 * Forms one node of a grouping tree: the group field, its description and the value the node
 * groups by; children nests the next level and data holds rows of type T.
 */
package com.drarenor.smartdata.agiledataengine.model;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 按字段逐层分组的结果：内层只带children，最后一层带数据
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class GroupResult<T> implements Serializable {

    /**
     * Changing this ID stops instances serialized under the old ID from deserializing.
     */
    private static final long serialVersionUID = -1138575296640135287L;

    /**
     * 分组字段
     */
    private String groupField;

    /**
     * 分组字段描述
     */
    private String description;

    /**
     * 分组值
     */
    private Object groupValue;

    /**
     * 最后一层的数据
     */
    private List<T> data;

    /**
     * 下一层分组
     */
    private List<GroupResult<T>> children;
}
