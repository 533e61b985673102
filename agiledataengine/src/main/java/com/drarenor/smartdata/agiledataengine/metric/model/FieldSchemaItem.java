package com.drarenor.smartdata.agiledataengine.metric.model;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 欄位的Schema屬性
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class FieldSchemaItem implements Serializable {

    private static final long serialVersionUID = -2093520947133016431L;

    /**
     * 字段名
     */
    private String name;

    /**
     * 显示名称
     */
    private String title;

    /**
     * 字段类型
     */
    private String dataType;

    /**
     * 汇总方式（业务类型）
     */
    private String businessType;

    /**
     * 时间粒度
     */
    private String dateGranularity;

    /**
     * 多语言
     */
    private LangItem language;

    /**
     * 枚举值
     */
    private List<DataEnum> enums;

    /**
     * The title for the locale from language, or the plain title when there is none.
     */
    public String getLanguageByLocale(String locale) {
        String localeTitle = language == null ? null : language.getLangByLocale(locale);
        return localeTitle == null ? title : localeTitle;
    }
}
