package com.drarenor.smartdata.agiledataengine.metric.model;

import com.drarenor.smartdata.agiledataengine.model.MetaDataResponseData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 知识中台返回的指标/数据集数据
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class KMMetricData implements Serializable {

    private static final long serialVersionUID = 2635740826553407361L;

    /**
     * 指标或数据集ID
     */
    private String indicatorId;

    /**
     * 分类
     */
    private Map<String, Object> classification;

    /**
     * 数据来源
     */
    private String dataSource;

    /**
     * 欄位的Schema屬性資訊
     */
    private List<FieldSchemaItem> fieldSchema;

    /**
     * 维度
     */
    private List<MetaDataResponseData> dimensions;

    /**
     * 度量
     */
    private List<MetaDataResponseData> measures;

    /**
     * 数据集的全部字段：fieldSchema加上由维度、度量转换的字段
     */
    private List<FieldSchemaItem> datasetFieldSchema;

    /**
     * Builds datasetFieldSchema from fieldSchema followed by the dimensions and measures, each
     * field name once; the first occurrence wins. A dimension or measure becomes a schema item
     * named by its data_name, titled by its name (description when there is none), with its
     * type, date format and language.
     */
    public void setDatasetFieldSchema() {
        Map<String, FieldSchemaItem> fields = new LinkedHashMap<>();
        if (fieldSchema != null) {
            for (FieldSchemaItem item : fieldSchema) {
                if (item != null && item.getName() != null) {
                    fields.putIfAbsent(item.getName(), item);
                }
            }
        }
        Stream.concat(dimensions == null ? Stream.empty() : dimensions.stream(),
                        measures == null ? Stream.empty() : measures.stream())
                .filter(data -> data != null && data.getData_name() != null)
                .forEach(data -> fields.computeIfAbsent(data.getData_name(), name -> {
                    FieldSchemaItem item = new FieldSchemaItem();
                    item.setName(name);
                    item.setTitle(data.getName() != null ? data.getName() : data.getDescription());
                    item.setDataType(data.getData_type());
                    item.setDateGranularity(data.getDateFormat());
                    item.setLanguage(data.getLang());
                    return item;
                }));
        this.datasetFieldSchema = new ArrayList<>(fields.values());
    }

    /**
     * 业务类型（汇总方式）定义. No key is read through this type; the definition is kept as the
     * JSON object it came in as, so every key travels on unchanged.
     */
    public static class BusinessType extends LinkedHashMap<String, Object> {

        private static final long serialVersionUID = -520830183931627040L;
    }
}
