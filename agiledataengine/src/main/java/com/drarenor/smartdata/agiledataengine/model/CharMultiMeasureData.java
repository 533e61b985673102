/*
 * Carries multi-entity chart data as a list of row maps plus the metadata items for those fields;
 * Lombok generates accessors and both constructors.
 */
package com.drarenor.smartdata.agiledataengine.model;

import com.drarenor.smartdata.agiledataengine.metric.model.MetadataItem;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.Map;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class CharMultiMeasureData {
    private List<Map<String,Object>> tagMapList; // 多实体 字段名称列表
    private List<MetadataItem.MetadataRespData> metaMapList; // 多实体 字段名称和中文 映射列表
}
