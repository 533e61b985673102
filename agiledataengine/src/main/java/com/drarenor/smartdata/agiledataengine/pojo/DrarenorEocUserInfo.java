/*
 * Holds the departments an EOC user belongs to, each as a loose map; the no-arg constructor starts
 * the list empty, while the all-args constructor keeps whatever list it is given.
 */
package com.drarenor.smartdata.agiledataengine.pojo;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * EOC用户信息
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DrarenorEocUserInfo implements Serializable {
    private static final long serialVersionUID = -7426066532315911683L;
    /**
     * 用户所属部门，每项含 corpId、corpName
     */
    private List<Map<String, Object>> depts = new ArrayList<>(2);
}
