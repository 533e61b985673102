/*
 * Fills in empty or absent cell values of tabular pull data, using the field list from its parsed
 * metadata. compensateTableAgileData takes the rows from the data, rebuilds each row in metadata
 * field order and puts a placeholder wherever a value is missing. The placeholder comes from the
 * field's nullStyle and permission flag, or defaults to 0 for numeric fields and "-" otherwise.
 * compensateData writes the rebuilt rows back under the data map's "data" key, but only when at
 * least one placeholder was used.
 */
package com.drarenor.smartdata.agiledataengine.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.baomidou.mybatisplus.core.toolkit.CollectionUtils;
import com.drarenor.smartdata.agiledataengine.metric.model.MetadataItem;
import com.drarenor.smartdata.agiledataengine.pojo.PullData;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.BooleanUtils;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;

public class ChartConvertDataCompletionUtil {

    /**
     * Any exception along the way, including a data object that is a List rather than a Map, is
     * caught here. The write-back is the last step, so pullData is then left unchanged.
     */
    public static void compensateData(PullData pullData) {
        try {
            if (ObjectUtils.isEmpty(pullData)) return;
        Map<String,Object> compensatedTableAgileData = compensateTableAgileData(pullData);
        // An empty map means either nothing could be parsed or no value needed filling, so the
        // original rows stay.
        if (ObjectUtils.isEmpty(compensatedTableAgileData)) return;
        Map<String, Object> data = (Map<String, Object>) pullData.getData();
        data.put("data", compensatedTableAgileData.get("data"));
        } catch (Exception e) {
            LogUtils.buildAgileDataEngineLog("completeData", "U.ADE.501.2013", "", "补全数据失败", "请联系系统管理员处理");
        }
    }

    /**
     * 补全数据
     *
     * @param pullData
     */
    public static Map<String, Object> compensateTableAgileData(PullData pullData) {
        // Stays empty unless at least one row needed a placeholder; callers treat emptiness as "no
        // change".
        Map<String, Object> compensateMap = Maps.newHashMap();
        /**
         * 获取metadata字段
         */
        Object metadata = pullData.getMetadata();
        if (ObjectUtils.isEmpty(metadata)) return compensateMap;
        /**
         * 解析metadata数据
         */
        MetadataItem metadataDataDTO = ChartConvertUtil.parseMetadata(metadata);
        // The chained getters assume the parsed metadata has a response with data. A null link
        // throws, and compensateData's catch absorbs it.
        MetadataItem.MetadataRespData metadataRespData = metadataDataDTO.getResponse().getData();
        List<MetadataItem.MetadataRespData> metadataFieldList = metadataRespData.getField();
        if (CollectionUtils.isEmpty(metadataFieldList)) return compensateMap;
        /**
         * 最外层数据集合
         */
        List<LinkedHashMap<String, Object>> dataList = parseDataList(pullData.getData());
        // Rebuilt rows hold only metadata fields and their original fields. Any other key in an
        // input row is dropped from the new row.
        if (CollectionUtils.isNotEmpty(dataList)) {
            List<LinkedHashMap<String, Object>> newDataList = Lists.newArrayList();
            // One flag covers the whole table: if a single cell in any row is filled, every
            // rebuilt row replaces the original list.
            boolean needCompensateData = false;
            for (LinkedHashMap<String, Object> dataMap : dataList) {
                LinkedHashMap<String, Object> newMap = Maps.newLinkedHashMap();
                for (MetadataItem.MetadataRespData field : metadataFieldList) {
                    if (dataMap.containsKey(field.getData_name())) {
                        Object value = dataMap.get(field.getData_name());
                        // Spring's isEmpty treats null, empty strings and empty collections, maps
                        // or arrays as empty. A numeric 0 is kept as a real value.
                        if (ObjectUtils.isEmpty(value)) {
                            if (StringUtils.hasText(field.getNullStyle())) {
                                // A field with detailed permissions always shows "-", whatever its
                                // nullStyle.
                                if (BooleanUtils.isTrue(field.getIsDetailedPermissions())) {
                                    newMap.put(field.getData_name(), "-");
                                } else {
                                    setNewMap(newMap, field);
                                }
                            } else {
                                // Without a nullStyle, a numeric field gets 0 and any other type
                                // gets "-". For example, a numeric amount of null becomes 0.
                                // data_type must be non-null here.
                                newMap.put(field.getData_name(), field.getData_type().equals("numeric") ? 0 : "-");
                            }
                            /**
                             * 表示需要补全数据
                             */
                            needCompensateData = true;
                        } else {
                            newMap.put(field.getData_name(), value);
                        }
                        /**
                         * 目的是为了判定字段属性
                         */
                        if (CollectionUtils.isNotEmpty(field.getOriginalFields())) {
                            for (MetadataItem.MetadataRespData originalField : field.getOriginalFields()) {
                                // Original fields are copied from the same row as they are. A key
                                // absent from the row yields null.
                                newMap.put(originalField.getData_name(), dataMap.get(originalField.getData_name()));
                            }
                        }
                    } else { // 补全数据
                        if (StringUtils.hasText(field.getNullStyle())) {
                            if (BooleanUtils.isTrue(field.getIsDetailedPermissions())) {
                                newMap.put(field.getData_name(), "-");
                            } else {
                                setNewMap(newMap, field);
                            }
                        } else {
                            //验证是否使用原字段
                            if(CollectionUtils.isNotEmpty(field.getOriginalFields())) {
                                for (MetadataItem.MetadataRespData originalField : field.getOriginalFields()) {
                                    Object value = null;
                                    for (LinkedHashMap<String, Object> dataItem : dataList) {
                                        if (!dataItem.containsKey(originalField.getData_name())) {
                                            continue;
                                        }
                                        if (originalField.getData_type().equals("numeric")) {
                                            value = 0;
                                        }
                                        if (!originalField.getData_type().equals("numeric")) {
                                            value = dataItem.get(originalField.getData_name());
                                        }
                                        break;
                                    }
                                    newMap.put(originalField.getData_name(), value);
                                }
                            }
                            newMap.put(field.getData_name(), field.getData_type().equals("numeric") ? 0 : "-");
                        }
                        /**
                         * 表示需要补全数据
                         */
                        needCompensateData = true;
                    }
                }
                // The new row is added even if nothing in it changed, so the output has the same
                // row count and order as the input.
                newDataList.add(newMap);
            }
            /**
             * 表示需要补全数据
             */
            if (needCompensateData) {
                compensateMap.put("data", newDataList);
            }
        }
        return compensateMap;
    }

    /**
     * Maps nullStyle to a placeholder. "null" and "-" are stored as those literal strings, "empty"
     * becomes "空", "none" becomes an empty string, and any other text falls back to "-".
     */
    private static void setNewMap(LinkedHashMap<String, Object> newMap, MetadataItem.MetadataRespData field) {
        if ("null".equals(field.getNullStyle()) || "-".equals(field.getNullStyle())) {
            newMap.put(field.getData_name(), field.getNullStyle());
        } else if ("empty".equals(field.getNullStyle())) {
            newMap.put(field.getData_name(), "空");
        }else if ("none".equals(field.getNullStyle())){
            newMap.put(field.getData_name(), "");
        }else {
            newMap.put(field.getData_name(), "-");
        }
    }

    /**
     * Accepts either a map whose "data" entry is the row list, or the row list itself. Any other
     * shape, or a non-list "data" entry, gives an empty immutable list.
     */
    private static List<LinkedHashMap<String, Object>> parseDataList(Object dataObj) {
        if (dataObj == null) {
            return Collections.emptyList();
        }
        if (dataObj instanceof Map) {
            Map<String, Object> dataMap = (Map<String, Object>) dataObj;
            Object dataListObj = dataMap.get("data");
            if (dataListObj == null) {
                return Collections.emptyList();
            }
            if (dataListObj instanceof List) {
                return convertToList((List<?>) dataListObj);
            }
        } else if (dataObj instanceof List) {
            return convertToList((List<?>) dataObj);
        }
        return Collections.emptyList();
    }

    /**
     * Elements that are not maps are skipped silently, so the result can be shorter than the
     * input.
     */
    private static List<LinkedHashMap<String, Object>> convertToList(List<?> list) {
        List<LinkedHashMap<String, Object>> result = new ArrayList<>();
        for (Object obj : list) {
            // LinkedHashMap rows are added as the same instance, not copied.
            if (obj instanceof LinkedHashMap) {
                // 如果本身是 LinkedHashMap 直接添加
                LinkedHashMap<String, Object> map = (LinkedHashMap<String, Object>) obj;
                result.add(map);
            } else if (obj instanceof JSONObject) {
                // 如果是 JSONObject，转换为 LinkedHashMap
                JSONObject jsonObject = (JSONObject) obj;
                // The JSONObject check must come before the generic Map branch, because JSONObject
                // is itself a Map. Here it is round-tripped through a JSON string into a
                // LinkedHashMap.
                LinkedHashMap<String, Object> map = JSON.parseObject(
                        jsonObject.toJSONString(),
                        new TypeReference<LinkedHashMap<String, Object>>() {},
                        new Feature[0]
                );
                result.add(map);
            } else if (obj instanceof Map) {
                // 如果是普通 Map，也可以处理（但会失去顺序性）
                Map<String, Object> map = (Map<String, Object>) obj;
                // The copy keeps whatever iteration order the source map has, which for a HashMap
                // is not insertion order.
                LinkedHashMap<String, Object> linkedMap = new LinkedHashMap<>(map);
                result.add(linkedMap);
            }
        }
        return result;
    }

}
