package com.drarenor.smartdata.agiledataengine.refactor.pojo;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.smartdata.agiledataengine.refactor.service.holder.ExecuteContextHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Filter 组件的 Right 值适配器
 * 统一处理 right 元素中的 dataObject 与 datasetObject 两种格式
 */
public final class FilterRightValueAdapter {

    /** right 元素中 dataObject 的 key */
    private static final String DATA_OBJECT = "dataObject";

    /** right 元素中 datasetObject 的 key */
    private static final String DATASET_OBJECT = "datasetObject";

    /** 空字符串 */
    private static final String EMPTY_STRING = "";

    /** 逗号分隔符 */
    private static final String COMMA_SEPARATOR = ",";

    /** 私有构造，防止实例化 */
    private FilterRightValueAdapter() {
        // Thrown so that reflective construction also fails, not just a direct call.
        throw new UnsupportedOperationException("Utility class cannot be instantiated");
    }

    /**
     * 从 right 数组元素中提取 dataObject 或 datasetObject 内容
     *
     * @param rightElement right 数组中的一个元素
     * @return dataObject 或 datasetObject 部分，如果不存在返回空对象
     */
    public static JSONObject adaptRightValue(JSONObject rightElement) {
        if (rightElement == null) {
            return new JSONObject();
        }

        // 兼容：前端传入 dataObject
        if (rightElement.containsKey(DATA_OBJECT)) {
            // dataObject is checked first, so it wins when an element carries both keys.
            return rightElement.getJSONObject(DATA_OBJECT);
        }

        // 兼容：前端传入 datasetObject，直接返回其内容
        if (rightElement.containsKey(DATASET_OBJECT)) {
            return rightElement.getJSONObject(DATASET_OBJECT);
        }

        // 兜底：返回空对象
        return new JSONObject();
    }

    /**
     * 提取 contentType
     */
    public static String getContentType(JSONObject rightElement) {
        // The result is never null for a null element, but the key's own value may be absent,
        // giving a null contentType.
        return adaptRightValue(rightElement).getString("contentType");
    }

    /**
     * 提取 content
     */
    public static String getContent(JSONObject rightElement) {
        return adaptRightValue(rightElement).getString("content");
    }

    /**
     * 从 right 数组中提取所有元素的 content，拼接为逗号分隔的字符串
     *
     * @param rightArray right 数组（JSONArray）
     * @return 逗号分隔的 content 字符串，如果为空返回空字符串
     */
    public static String extractContentsAsString(JSONArray rightArray) {
        // A null or empty array yields "" rather than null.
        if (CollectionUtils.isEmpty(rightArray)) {
            return EMPTY_STRING;
        }

        // Null elements and elements without content are dropped, so [{A}, {}, {B}] joins to
        // "A,B"; an element that is not a JSONObject fails the cast.
        return rightArray.stream()
                .filter(Objects::nonNull)
                .map(item -> (JSONObject) item)
                .map(FilterRightValueAdapter::getContent)
                .filter(Objects::nonNull)
                .collect(Collectors.joining(COMMA_SEPARATOR));
    }

    /**
     * 从 datasetObject 引用的 step 结果中提取值并转换为字符串格式
     *
     * 流程：
     * 1. 从 datasetObject 获取 step 和 content 字段
     * 2. 从 executeContext 通过 step 获取该 step 的执行结果（JSONArray）
     * 3. 从该数组中提取 content 字段的值
     * 4. 将非空值以 "," 连接成字符串返回
     *
     * @param rightObj right 元素，包含 datasetObject 字段
     * @return 逗号分隔的值字符串；无法取得 step 结果时返回 null
     */
    public static String extractValuesFromStepData(JSONObject rightObj) {
        List<Object> values = extractValuesFromStepDataWithType(rightObj);

        // 取不到值时不拼字串
        if (values == null) {
            // Null means no step result and is passed through; an empty value list instead joins
            // to "". FilterPlan falls back to plain contents only on null.
            return null;
        }

        return values.stream()
                .filter(Objects::nonNull)
                .map(Object::toString)
                .collect(Collectors.joining(COMMA_SEPARATOR));
    }

    /**
     * 从 datasetObject 引用的 step 结果中提取值列表（保持原始类型）
     *
     * 流程类似 extractValuesFromStepData，但返回原始值列表而非字符串
     *
     * @param rightObj right 元素，包含 datasetObject 字段
     * @return 值的列表（保持原始类型）；无法取得 step 结果时返回 null
     */
    public static List<Object> extractValuesFromStepDataWithType(JSONObject rightObj) {
        // Unlike adaptRightValue, rightObj must be non-null here.
        JSONObject datasetObject = rightObj.getJSONObject(DATASET_OBJECT);
        if (datasetObject == null) {
            return null;
        }

        String step = datasetObject.getString("step");
        String contentKey = datasetObject.getString("content");

        if (step == null || contentKey == null) {
            return null;
        }

        // 从 executeContext 获取该 step 的执行结果
        Object dataObject = ExecuteContextHolder.getContext().getData(step);
        // A missing step result and a result of any other shape both yield null.
        if (!(dataObject instanceof JSONArray)) {
            return null;
        }

        JSONArray dataArray = (JSONArray) dataObject;

        // 从数组中提取该字段的所有值，保持原始类型
        return extractFieldValues(dataArray, contentKey);
    }

    /**
     * 从数据数组中提取指定字段的所有值
     *
     * @param dataArray 数据数组（JSONArray）
     * @param fieldName 字段名
     * @return 该字段的所有值，保持原始类型（不转换为字符串）; 无值返回空列表
     */
    private static List<Object> extractFieldValues(JSONArray dataArray, String fieldName) {
        // Items lacking the key are skipped, but a key present with a null value adds null, so
        // callers filter nulls themselves.
        List<Object> values = new ArrayList<>(dataArray.size());
        for (int i = 0; i < dataArray.size(); i++) {
            JSONObject item = dataArray.getJSONObject(i);
            if (item != null && item.containsKey(fieldName)) {
                values.add(item.get(fieldName));
            }
        }
        return values;
    }

    /**
     * 将 right 数组中的 datasetObject 转换为 dataObject，并返回所有 dataObject 的 content
     *
     * 流程：
     * 1. 从 datasetObject 提取值列表（保持原始类型），无值时返回空数组
     * 2. 为每个值创建新的 dataObject（contentType 为 "field" 时改为 "const"）
     * 3. 用这些 dataObject 替换原 right 数组中的元素
     * 4. 返回 right 数组中所有 dataObject 的 content
     *
     * 示例：
     * 输入: [{"datasetObject": {"step": "xxx", "content": "so_code", ...}}]
     * 查询结果: xxx = ["SO001", "SO002", "SO003"]
     * right 数组被改为: [{"dataObject": {"content": "SO001", "contentType": "const", ...}}, ...]
     * 返回: ["SO001", "SO002", "SO003"]
     *
     * @param rightArray right 数组，可能包含 datasetObject（会被修改）
     * @return content 值的数组
     */
    public static JSONArray extractAndConvertRightArray(JSONArray rightArray) {
        if (rightArray == null || rightArray.isEmpty()) {
            return new JSONArray();
        }

        // 提取第一个元素中的 datasetObject
        JSONObject rightElem = rightArray.getJSONObject(0);
        // Only the first element is inspected. If it holds datasetObject, every element of the
        // array is replaced by the expanded values, and any later elements are lost.
        if (rightElem != null && rightElem.containsKey(DATASET_OBJECT)) {
            // 从 datasetObject 提取原始的 contentType
            String contentType = getContentType(rightElem);

            // 从 datasetObject 提取值列表（保持原始类型）
            List<Object> values = extractValuesFromStepDataWithType(rightElem);

            // Returns before clearing, so with no values the caller's array stays unchanged.
            if (values == null || values.isEmpty()) {
                return new JSONArray();
            }

            // 将 field 转换为 const（因为这些是实际的值列表，不是字段引用）
            if ("field".equals(contentType)) {
                contentType = "const";
            }

            // 清空原 right 数组
            rightArray.clear();

            // 将每个值转换为单独的 dataObject
            for (Object value : values) {
                // Null values are skipped, so the rebuilt array can be shorter than values.
                if (value == null) continue;

                // 根据值的类型设置 dataType
                String dataType = determineDataType(value);

                JSONObject newDataObject = new JSONObject();
                newDataObject.put("dataType", dataType);
                newDataObject.put("contentType", contentType);
                newDataObject.put("content", value);

                JSONObject newRightElem = new JSONObject();
                newRightElem.put(DATA_OBJECT, newDataObject);
                rightArray.add(newRightElem);
            }
        }
        JSONArray result = new JSONArray();
        // Elements without dataObject contribute nothing; elements that are not JSONObjects fail
        // the cast.
        rightArray.forEach(rightItem -> {
            JSONObject dataObject = ((JSONObject) rightItem).getJSONObject(DATA_OBJECT);
            if (dataObject != null) {
                result.add(dataObject.get("content"));
            }
        });
        return result;
    }

    /**
     * 根据值的类型确定 dataType
     * 支持的类型：number, boolean, string
     */
    private static String determineDataType(Object value) {
        // Number covers Integer, Long, BigDecimal and the like; dates, nested objects and
        // everything else become "string".
        if (value instanceof Number) {
            return "number";
        } else if (value instanceof Boolean) {
            return "boolean";
        } else {
            // 默认为 string（包括 String 类型和其他所有类型）
            return "string";
        }
    }
}
