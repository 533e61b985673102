/*
 * Describes a report scene: its code, fields, pulling conditions keyed by string to lists of
 * PullingParam, metric dimensions and measures, and a multilingual title. Lombok generates
 * accessors and constructors. The no-arg constructor starts useRecast as true and recast,
 * incrementalPatch, dimensions and measures as empty collections, while the all-args constructor
 * sets every field from its arguments. getLangByLocale picks one title translation from lang by
 * locale.
 */
package com.drarenor.smartdata.agiledataengine.model;

import com.drarenor.smartdata.agiledataengine.metric.model.FieldSchemaItem;
import com.drarenor.smartdata.agiledataengine.metric.model.KMMetricData;
import com.drarenor.smartdata.agiledataengine.metric.model.LangItem;
import com.drarenor.smartdata.agiledataengine.pojo.Scene;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ReportScene implements Serializable {

    /** 序列化Id **/
    private static final long serialVersionUID = 4526972772063876902L;

    /** 编号 **/
    private String code;

    /** 描述 **/
    private String description;

    /** 字段列表 **/
    private List<FieldSchemaItem> fieldSchema;

    /** 拉取条件 **/
    private Map<String, List<PullingParam>> actionParamDefine;

    /** 意图列表 **/
    private List<Object> intentions;

    /** 显示项 **/
    private List<Object> show;

    /** 语言 **/
    private Object language;

    /** 版本 **/
    private String version;

    /** 场景 **/
    private Scene scene;

    /** 场景名称 **/
    private String sceneTitle;

    /** 意图识别后需复写(默认true) **/
    private Boolean useRecast = true;

    /** 意图识别复写参数 **/
    private Map<String, Object> recast = new HashMap<>(2);

    /** 文档增量表达式 **/
    private List<IncrementalDefinition> incrementalPatch = new ArrayList<>(4);

    /** push拉取参数 **/
    private String actionId;

    /** 业务类型 **/
    private List<KMMetricData.BusinessType> businessType;

    /** 指标类型 **/
    private List<Object> showType;

    /** action编排 **/
    private List<Object> actionRelation;

    /** 数据源 **/
    private String dataSource;

    /** APP 应用编码 **/
    private String appCode;

    /** 知识地图 - 分类标识  **/
    private Map classification;

    /** 维度场景metrics **/
    private List<MetaDataResponseData> dimensions = new ArrayList<>(4);

    /** 领域度量metrics **/
    private List<MetaDataResponseData> measures = new ArrayList<>(4);

    /** 多语言翻译 **/
    private LangItem lang;


    /**
     * 根据语言进行翻译
     *
     * @param locale 语言环境
     * @return String
     */
    public String getLangByLocale(String locale) {
        // Needs lang and its title to be set; a null lang throws NullPointerException here.
        LangItem.TitleItem titleItem = lang.getTitle();
        // Locale must match exactly, so only zh_CN or zh_TW pick Chinese; "zh-CN" or "ZH_CN" fall
        // through to English.
        if ("zh_CN".equals(locale)) {
            return titleItem.getZh_CN();
        } else if ("zh_TW".equals(locale)) {
            return titleItem.getZh_TW();
        } else {
            // Any other locale, null included, gets the en_US title; for example "fr_FR" returns
            // getEn_US().
            return titleItem.getEn_US();
        }
    }

}
