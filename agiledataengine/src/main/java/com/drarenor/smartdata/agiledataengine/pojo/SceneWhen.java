/*
 * Holds the timing of a scene: a start time plus repeat settings such as interval, weekday and
 * month-day values, with Lombok generating accessors and constructors.
 */
package com.drarenor.smartdata.agiledataengine.pojo;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class SceneWhen implements Serializable {
    /**
     * An explicit ID keeps serialized instances readable after compatible class changes.
     */
    private static final long serialVersionUID = -4862055622698763629L;
    /**
     * 開始時間
     */
    private String start_time;

    /**
     * 重複類型
     */
    private Integer repeat_type;
    /**
     * 循環間隔
     */
    private Integer frequency;
    /**
     * 每星期第几天
     */
    private Integer weekly;
    /**
     * 時間點
     */
    private String byday;
    /**
     * 每月第幾天
     */
    private Integer monthly;
    /**
      * 指定每个月的几天(从1到31，或者-1到-31)
     */
    private Integer bymonthday;

    /**
     * 周
     */
    private Integer byWeeklyday;
}
