/*
 * Holds a scene definition, which here is only its title; Lombok generates the accessors, equality
 * and both constructors.
 */
package com.drarenor.smartdata.agiledataengine.pojo;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * 场景定义
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SceneDefine implements Serializable {
    private static final long serialVersionUID = -4585230466924405310L;
    /**
     * 场景标题
     */
    private String sceneTitle;
}
