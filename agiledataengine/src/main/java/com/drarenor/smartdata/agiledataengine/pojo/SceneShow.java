package com.drarenor.smartdata.agiledataengine.pojo;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * fieldsOrder starts empty with the no-arg constructor, while aliasGrain and dimensionInterval
 * stay null until set. Unlike Scene, this class is not Serializable.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SceneShow {

    /**
     * 看板标题
     */
    private String title;
    /**
     * 看板图示类型
     */
    private String showType;
    /**
     * 图示样式
     */
    private String userGraph;
    /**
     * 字段名排序
     */
    private List<String> fieldsOrder = new ArrayList<>(4);
    /**
     * 也就是所谓的Cube_Grain 格式：<data_model_name>.<cube_name>.<grain_name>
     * 場景別名，簡化使用者在field_verbnoun辨認內容 (必填)
     */
    private List<Object> aliasGrain;
    /**
     * 時區參數，month, quarter, year 三種值可指定，代表時間區間 (當grain時間欄位為yyyy-MM-dd格式時才有作用。如果為yyyy-MM 或 yyyy 則忽略)。 未填寫時，預設為month (非必填)
     */
    private Map<String, Object> dimensionInterval;
}
