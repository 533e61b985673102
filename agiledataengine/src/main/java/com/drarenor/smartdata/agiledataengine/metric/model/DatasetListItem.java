/*
 * Holds one dataset entry of a list, with Lombok generating accessors and both constructors, and
 * resolves a localized dataset name from its lang map.
 */
package com.drarenor.smartdata.agiledataengine.metric.model;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.springframework.util.ObjectUtils;

/**
 * <pre>
 *      資料集列表項目
 * </pre>
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class DatasetListItem {
    private String modelId;
    /**
     * 立方體代號
     */
    private String modelCode;
    /**
     * 0 (1:明細模式)查詢模式
     */
    private Integer queryMode;
    /**
     * 資料集代號
     */
    private String datasetId;
    /**
     * 資料集名稱
     */
    private String datasetName;
    /**
     * 應用系統
     */
    private String applicationCode;
    /**
     * 應用系統名稱
     */
    private String applicationName;
    /**
     * 版本
     */
    private String version;
    /**
     * 多語言
     */
    private Map<String, JSONObject> lang;
    private Object mappingFields;
    /**
     * 欄位的Schema屬性資訊
     */
    private List<FieldSchemaItem> fieldSchema;
    /**
     * cube id
     */
    private String cubeId;

    /**
     * Returns the text for the given locale from lang's datasetName entry, or from its name entry
     * when datasetName is absent or maps to null; a null or empty lang, or an empty chosen entry,
     * yields null. Example: lang {name: {en: Sales}} with locale en returns Sales.
     */
    public String getDatasetNameLang(final String locale) {
        if (!ObjectUtils.isEmpty(lang)) {
            JSONObject jsonObject = null == this.lang.get("datasetName") ? this.lang.get("name") : this.lang.get("datasetName"); //沒有datasetName的屬性時改用name
            if (!ObjectUtils.isEmpty(jsonObject)) {
                // A locale missing from the entry gives null.
                return jsonObject.getString(locale);
            }
        }
        return null;
    }

}
