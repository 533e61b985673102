package com.drarenor.smartdata.agiledataengine.metric.model;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 取数结果的元数据：response.data 为根字段（data_name "data"），其 field 为各列
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class MetadataItem implements Serializable {

    private static final long serialVersionUID = -6652216406290737862L;

    private String actionId;

    /**
     * Starts with an empty data object, which the metadata builders fill with the columns.
     */
    private MetadataResp response = new MetadataResp();

    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class MetadataResp implements Serializable {

        private static final long serialVersionUID = 2911946105737435612L;

        private MetadataRespData data = new MetadataRespData();
    }

    /**
     * One column, or the root object whose field list holds the columns. Field names follow the
     * snake-case keys of the metadata JSON (data_name, data_type).
     */
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class MetadataRespData implements Serializable {

        private static final long serialVersionUID = -1921383447012651808L;

        /**
         * 字段名
         */
        private String data_name;

        /**
         * 字段类型：string/numeric/date/datetime/object
         */
        private String data_type;

        /**
         * 字段描述（显示名称）
         */
        private String description;

        /**
         * 小数位数
         */
        private Integer decimal;

        /**
         * 显示方式，如 thousand、percent
         */
        private String percent;

        /**
         * 排序方向 asc/desc
         */
        private String sort;

        /**
         * 空值显示方式
         */
        private String nullStyle;

        /**
         * 是否时间字段
         */
        private Boolean isTime;

        /**
         * 是否主维度
         */
        private Boolean isMainDimension;

        /**
         * 汇总方式（业务类型）
         */
        private String businessType;

        /**
         * 是否有明细权限
         */
        private Boolean isDetailedPermissions;

        /**
         * 原始字段名
         */
        private String originalName;

        /**
         * 原始数据
         */
        private Object originalData;

        /**
         * 原始字段
         */
        private List<MetadataRespData> originalFields;

        /**
         * 子字段
         */
        private List<MetadataRespData> field;
    }
}
