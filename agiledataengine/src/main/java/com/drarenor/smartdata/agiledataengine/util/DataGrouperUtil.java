/*
 * Groups a list of map-shaped rows into a tree, one level per metadata field, in field-list order.
 * Each level splits rows by that field's value. Groups keep the order in which each value first
 * appears. Only leaf groups carry rows; inner groups carry children.
 */
package com.drarenor.smartdata.agiledataengine.util;

import com.drarenor.smartdata.agiledataengine.metric.model.MetadataItem;
import com.drarenor.smartdata.agiledataengine.model.GroupResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class DataGrouperUtil {
    public static <T> List<GroupResult<T>> group(List<T> data, List<MetadataItem.MetadataRespData> fields) {
        // The list is copied, and recursion works on subList views of the copy.
        return groupRecursive(data, new ArrayList<>(fields));
    }

    private static <T> List<GroupResult<T>> groupRecursive(
            List<T> data,
            List<MetadataItem.MetadataRespData> remainingFields) {

        // With no fields at all, the result is one unnamed group holding every row.
        if (remainingFields.isEmpty()) {
            return Collections.singletonList(
                    new GroupResult<>(null,null,null, data, null)
            );
        }

        MetadataItem.MetadataRespData currentField = remainingFields.get(0);
        List<MetadataItem.MetadataRespData> nextFields = remainingFields.subList(1, remainingFields.size());

        // Each item is cast to Map, so T must be a Map at runtime. A null value is mapped to ""
        // because groupingBy rejects null keys; as a result, null and "" fall into the same group.
        Map<Object, List<T>> grouped = data.stream()
                .collect(Collectors.groupingBy(
                        item -> null == ((Map)item).get(currentField.getData_name()) ? "" : ((Map)item).get(currentField.getData_name()),
                        LinkedHashMap::new,  // 保持原始排序
                        Collectors.toList()
                ));

        return grouped.entrySet().stream()
                .map(entry -> buildGroupResult(
                        currentField,
                        entry.getKey(),
                        entry.getValue(),
                        nextFields
                ))
                .collect(Collectors.toList());
    }

    private static <T> GroupResult<T> buildGroupResult(
            MetadataItem.MetadataRespData field,
            Object value,
            List<T> groupData,
            List<MetadataItem.MetadataRespData> nextFields) {

        // For fields [region, year], region groups have year children, and only the year groups
        // hold rows.
        List<GroupResult<T>> children = !nextFields.isEmpty()
                ? groupRecursive(groupData, nextFields)
                : null;

        return new GroupResult<>(
                field.getData_name(),
                field.getDescription(),
                value,
                nextFields.isEmpty() ? groupData : null,
                children
        );
    }


}
