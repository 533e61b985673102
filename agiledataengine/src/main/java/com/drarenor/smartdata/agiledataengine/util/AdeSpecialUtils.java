/*
 * Adapts data-tag parameters and sample rows into the display and metadata structures used for ADE
 * integration. buildDataTagParamByAnalysis wraps a list of tag maps as a dataDisplay object with
 * renamed keys. buildGptMetadata takes such an object plus one sample row and builds a
 * MetadataItem with one field per tagged name and per extra sample key. It then passes the item to
 * applyDataTagToMetadata, which sets business type, display format, time and main-dimension flags
 * and corrects data types. handleExcelShowDefine separately copies the first chart definition into
 * BizParams.
 */
package com.drarenor.smartdata.agiledataengine.util;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.drarenor.smartdata.agiledataengine.constant.CommonConstant;
import com.drarenor.smartdata.agiledataengine.metric.model.MetadataItem;
import com.drarenor.smartdata.agiledataengine.model.BusinessTypeEnum;
import com.drarenor.smartdata.agiledataengine.pojo.BizParams;
import com.drarenor.smartdata.agiledataengine.pojo.SceneShow;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;

/**
 * 该工具类专用于与 ADE 集成时的特殊处理逻辑。
 * 除非需要适配 ADE 特定的数据格式或展示要求，否则请勿调用此工具方法。
 */
public class AdeSpecialUtils {

    /**
     * Renames applied to tag map keys only; values pass through unchanged, and keys absent here
     * are kept as they are. The "alias" to "field" entry is why later code reads "field" first and
     * falls back to "alias".
     */
    private static final Map<String,String> TRANS_MAP = new HashMap<>(8);

    static {
        TRANS_MAP.put("eocCompanyId", "eoc_company_id");
        TRANS_MAP.put("eocSiteId", "eoc_site_id");
        TRANS_MAP.put("number","numeric");
        TRANS_MAP.put("none","");
        TRANS_MAP.put("alias","field");
    }

    // 将数据标签参数转换为 dataDisplay 结构：去掉空值，并按 TRANS_MAP 转换键名
    @SuppressWarnings("unchecked")
    public static Map<String,Object> buildDataTagParamByAnalysis(Object dataTagParams) {
        Map<String,Object> dataTagParam = new HashMap<>();
        dataTagParam.put("name","dataDisplay");
        // Each tag map first loses its null-valued entries, which must happen before toMap because
        // toMap rejects null values, and then its keys are renamed. For example, {alias:"amt",
        // number:null, businessType:"amount"} becomes {field:"amt", businessType:"amount"}. A map
        // holding both "alias" and "field" yields two "field" keys, and toMap then throws
        // IllegalStateException. A null argument gives an empty list.
        dataTagParam.put("fields",Optional.ofNullable(dataTagParams).map(m-> (List<Map<String,Object>>)((List<Map<String,Object>>) m).stream().
                map(mp->mp.keySet().stream().filter(key->Objects.nonNull(mp.get(key))).
                map(key->new AbstractMap.SimpleEntry<>(TRANS_MAP.getOrDefault(key, key),mp.get(key))).
                collect(Collectors.toMap(AbstractMap.SimpleEntry::getKey,Map.Entry::getValue))
        ).collect(Collectors.toList())).orElse(new ArrayList<>(1)));
        dataTagParam.put("type", "show");
        return dataTagParam;
    }

    /**
     * Tagged names become string fields first, and then each untagged sample key is added with a
     * type inferred from its value. applyDataTagToMetadata retypes them later, so the types set
     * here are only starting points.
     */
    @SuppressWarnings("unchecked")
    public static Object buildGptMetadata(String actionId, Map<String,Object> dataTagParam, Map<String, Object> sampleData) {
        // 构造元数据结构，再复用 applyDataTagToMetadata 逻辑进行业务标签与时间处理
        List<MetadataItem.MetadataRespData> newFields = new ArrayList<>();
        // Stops a sample key from duplicating a field already created from a tag.
        Set<String> processedFields = new HashSet<>();

        // 来自 dataTagParams 的字段
        List<Map<String,Object>> tagFields = (List<Map<String, Object>>) dataTagParam.get("fields");
        if (!CollectionUtils.isEmpty(tagFields)) {
            for (Map<String, Object> tag : tagFields) {
                // Prefers "field" even when its value is null, so a tag with field:null and a
                // non-empty alias is skipped rather than falling back to the alias.
                String name = (String) (tag.containsKey("field") ? tag.get("field") : tag.get("alias"));
                if (!StringUtils.hasLength(name)) {
                    continue;
                }
                MetadataItem.MetadataRespData nf = new MetadataItem.MetadataRespData();
                nf.setData_name(name);
                nf.setDescription(name);
                nf.setData_type("string");
                newFields.add(nf);
                processedFields.add(name);
            }
        }

        // 对上面不存在的字段处理
        if (sampleData != null) {
            // Sample values are only inspected for their type. For example, {"qty": 5, "region":
            // "N"} adds qty as numeric with thousand display and region as string. The values
            // themselves are not put into the metadata.
            for (String key : sampleData.keySet()) {
                if (!processedFields.contains(key)) {
                    MetadataItem.MetadataRespData nf = new MetadataItem.MetadataRespData();
                    nf.setData_name(key);
                    nf.setDescription(key);
                    Object val = sampleData.get(key);
                    if (val instanceof Number) {
                        nf.setData_type("numeric");
                        nf.setPercent("thousand");
                    } else {
                        nf.setData_type("string");
                    }
                    newFields.add(nf);
                }
            }
        }

        // 构造 response.data
        MetadataItem.MetadataRespData root = new MetadataItem.MetadataRespData();
        // The fields sit under a single object node named data, which is the path
        // response.data.field that applyDataTagToMetadata navigates.
        root.setData_name("data");
        root.setData_type("object");
        root.setField(newFields);

        MetadataItem.MetadataResp resp = new MetadataItem.MetadataResp();
        resp.setData(root);

        MetadataItem item = new MetadataItem();
        item.setResponse(resp);
        // actionId 通过参数传入
        item.setActionId(actionId);

        // 复用业务标签处理逻辑
        return applyDataTagToMetadata(item, dataTagParam);
    }

    /**
     * 应用数据标签到元数据
     *
     * @param metadata 元数据对象
     * @param dataTagMap 数据标签映射
     * @return 应用数据标签后的元数据对象
     */
    @SuppressWarnings("unchecked")
    private static Object applyDataTagToMetadata(Object metadata, Map<String, Object> dataTagMap) {
        // With either input empty there is nothing to apply, and the metadata is returned
        // untouched.
        if (ObjectUtils.isEmpty(metadata) || CollectionUtils.isEmpty(dataTagMap)) {
            return metadata;
        }

        // An argument that is not a MetadataItem fails the cast and lands in the catch, which
        // returns the argument as given. Changes made before any exception stay on the shared
        // objects.
        try {
            // 尝试获取字段列表并应用标签
            MetadataItem item = (MetadataItem) metadata;
            if (item.getResponse() == null ||
                    item.getResponse().getData() == null ||
                    CollectionUtils.isEmpty(item.getResponse().getData().getField())) {
                return metadata;
            }

            List<MetadataItem.MetadataRespData> fields = item.getResponse().getData().getField();
            if (!dataTagMap.containsKey("fields")) {
                return metadata;
            }

            List<Map<String, Object>> tagFields = (List<Map<String, Object>>) dataTagMap.get("fields");
            if (CollectionUtils.isEmpty(tagFields)) {
                // A "fields" key holding an empty list returns the item without the type
                // correction below.
                return item;
            }

            // 建立字段名到字段的映射，方便快速查找
            Map<String, MetadataItem.MetadataRespData> fieldMap = fields.stream()
                    .collect(Collectors.toMap(MetadataItem.MetadataRespData::getData_name, f -> f, (a, b) -> a));

            // 记录需要强制为 numeric 的字段
            Set<String> measureSet = new HashSet<>();
            // fieldMap keeps the first field when names repeat, so a tag updates only that first
            // one. The correction loop below matches by name and still retypes every duplicate.
            for (Map<String, Object> tag : tagFields) {
                String name = (String) (tag.containsKey("field") ? tag.get("field") : tag.get("alias"));
                if (!StringUtils.hasLength(name)) {
                    continue;
                }

                MetadataItem.MetadataRespData f = fieldMap.get(name);
                if (f == null) {
                    continue;
                }

                // 设置业务类型与展示规则
                if (tag.containsKey("businessType")) {
                    Object bt = tag.get("businessType");
                    if (bt != null) {
                        // Any non-null value is stringified, so a tag value of 1 is stored as "1"
                        // and compared against the enum methods below.
                        String businessType = String.valueOf(bt);
                        f.setBusinessType(businessType);

                        // An empty business type is still stored on the field, but it does not
                        // make the field a measure or set display settings.
                        if (StringUtils.hasLength(businessType)) {
                            // 命中业务类型即为数值（度量）
                            measureSet.add(name);

                            // 不同业务类型给默认展示配置
                            String showType;
                            Integer decimal;
                            String decimalRule;
                            String unit;
                            // Matching ignores case. Amount and any unrecognised type get thousand
                            // display, INT_TWO decimals, the round rule and unit "0". Rate gets
                            // percent display with a null unit. Quantity gets thousand display
                            // with INT_MINUS_ONE decimals and an empty rule and unit.
                            if (BusinessTypeEnum.AMOUNT.getMethod().equalsIgnoreCase(businessType)) {
                                showType = "thousand";
                                decimal = CommonConstant.INT_TWO;
                                decimalRule = "round";
                                unit = "0";
                            } else if (BusinessTypeEnum.RATE.getMethod().equalsIgnoreCase(businessType)) {
                                showType = "percent";
                                decimal = CommonConstant.INT_TWO;
                                decimalRule = "round";
                                unit = null;
                            } else if (BusinessTypeEnum.QUANTITY.getMethod().equalsIgnoreCase(businessType)) {
                                showType = "thousand";
                                decimal = CommonConstant.INT_MINUS_ONE;
                                decimalRule = "";
                                unit = "";
                            } else {
                                showType = "thousand";
                                decimal = CommonConstant.INT_TWO;
                                decimalRule = "round";
                                unit = "0";
                            }

                            f.setPercent(showType);
                            f.setDecimal(decimal);
                            // decimalRule and dataUnit are written back into the caller's tag map
                            // rather than onto the field, so the dataTagParam passed in is
                            // modified.
                            tag.put("decimalRule", decimalRule);
                            tag.put("dataUnit", unit);
                        }
                    }
                }

                // 设置时间标识
                if (tag.containsKey("isTime")) {
                    Object it = tag.get("isTime");
                    // Parsing the string form accepts Boolean true or any casing of "true"; a null
                    // value becomes "null" and so false.
                    f.setIsTime(Boolean.parseBoolean(String.valueOf(it)));
                    // Only string fields become date. A numeric time field stays numeric, and the
                    // correction loop also leaves it alone.
                    if (Boolean.TRUE.equals(f.getIsTime()) && "string".equals(f.getData_type())) {
                        f.setData_type("date");
                    }
                }

                // 设置主维度
                if (tag.containsKey("isMainDimension")) {
                    Object imd = tag.get("isMainDimension");
                    f.setIsMainDimension(Boolean.parseBoolean(String.valueOf(imd)));
                }
            }

            // 对业务定义纠偏：命中业务类型的字段一律为 numeric
            for (MetadataItem.MetadataRespData f : fields) {
                // Runs over all fields, not just tagged ones. Measures become numeric, and any
                // other numeric field not flagged as time becomes string. For example, an untagged
                // sample value 5 ends up string while keeping its thousand display.
                if (measureSet.contains(f.getData_name())) {
                    f.setData_type("numeric");
                } else if (!Boolean.TRUE.equals(f.getIsTime()) && "numeric".equals(f.getData_type())) {
                    // 仅当未标记为时间字段时，才将非业务类型字段纠偏为 string
                    f.setData_type("string");
                }
            }

            return item;

        } catch (Exception e) {
            // 如果应用失败，返回原始数据
            return metadata;
        }
    }

    /**
     * 将维度粒度、图表配置、展示类型相关参数写入 bizParams。
     * <p>
     * 该方法从 dataMap 的 "show" 字段中解析出图表定义相关配置，
     * 并将其转换为统一格式存储到 bizParams 的 showDefine 属性中，
     * 同时设置 dimensionCnt 和 dimensionInterval 属性。
     * </p>
     *
     * @param dataMap    包含预览答案所有数据的 Map 对象
     * @param actionId   行动标识
     * @param bizParams  业务参数对象，用于存储图表定义和维度信息
     */
    public static void handleExcelShowDefine(Map<String, Object> dataMap, String actionId, BizParams bizParams) {
        // The "show" entry is converted through JSON into SceneShow objects, and only the first
        // one is used. An empty list throws IndexOutOfBoundsException.
        List<SceneShow> sceneShowList = JsonUtil.parseObject(JsonUtil.getJsonString(dataMap.get("show")), new TypeReference<List<SceneShow>>() {});
        SceneShow sceneShow = sceneShowList.get(0);

        // showDefine takes the shape {aliasGrain, showType:[{actionId, type:[{value, title,
        // userGraph}]}]}, with exactly one entry in each list.
        JSONObject typeVo = new JSONObject();
        typeVo.put("actionId", actionId);
        JSONObject showType = new JSONObject();
        showType.put("value", sceneShow.getShowType());
        showType.put("title", sceneShow.getTitle());
        showType.put("userGraph", sceneShow.getUserGraph());
        typeVo.put("type", Collections.singletonList(showType));
        HashMap<String, Object> map = new HashMap<>();
        map.put("aliasGrain", sceneShow.getAliasGrain());
        map.put("showType", Collections.singletonList(typeVo));
        bizParams.setShowDefine(map);
        // String.valueOf turns a missing dimensionCnt into the text "null" rather than a null
        // reference.
        bizParams.setDimensionCnt(String.valueOf(dataMap.get("dimensionCnt")));
        bizParams.setDimensionInterval(sceneShow.getDimensionInterval());
    }
}
