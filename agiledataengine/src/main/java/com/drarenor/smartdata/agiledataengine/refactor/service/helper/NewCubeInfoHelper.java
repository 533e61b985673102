package com.drarenor.smartdata.agiledataengine.refactor.service.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.smartdata.agiledataengine.pojo.CubeFieldMapping;
import com.drarenor.smartdata.agiledataengine.pojo.Dataset;
import com.drarenor.smartdata.agiledataengine.pojo.cube.CubeInfo;
import com.drarenor.smartdata.agiledataengine.pojo.cube.CubeLevelInfo;
import com.drarenor.smartdata.agiledataengine.refactor.context.ExecuteContext;
import com.drarenor.smartdata.agiledataengine.refactor.pojo.Step;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 新版本的 CubeInfo 构建辅助类
 * 负责根据 ExecuteContext 和 Step 构建 CubeInfo 列表
 */
public class NewCubeInfoHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger(NewCubeInfoHelper.class);

    /**
     * 构建 CubeInfo 列表
     * <p>
     * 该方法根据当前步骤的 alias、cubeId 以及 context 中的 cubeList 逐个构建 CubeInfo。
     * 每个选中的维度对应一个 CubeInfo 对象。
     * </p>
     *
     * @param context 執行上下文
     * @param step    當前步驟
     * @return CubeInfo 列表（如果前置条件不满足返回 null）
     */
    public static List<CubeInfo> buildCubeInfoList(ExecuteContext context, Step step) {
        // Returns null when a precondition fails (not a dataset step, no cubeList, cubeId not
        // found); returns an empty list when cubes exist but yield nothing. Callers must tell null
        // and empty apart.
        List<CubeInfo> result = new ArrayList<>();

        String alias = step.getAlias();
        String datasetType = step.getDataset().getDatasetType();
        if (!"dataset".equals(datasetType)) {
            LOGGER.debug("该步不是dataset类型，跳过构建CubeInfo. stepAlias: {}", alias);
            return null;
        }
        // 获取 cubeList
        JSONArray cubeListArray = context.getCubeList(alias);
        if (CollectionUtils.isEmpty(cubeListArray)) {
            LOGGER.debug("该步中返回的 cubeList 为空，需要排查是否是数据中台没有返回 cubeList， stepAlias: {}", alias);
            return null;
        }
        // 获取当前步的 cubeId
        String cubeId = step.getDataset().getCubeId();

        // 根据 cubeId 找到对应的 cube（如果有 cubeId），或使用所有 cube（如果没有 cubeId）
        List<JSONObject> targetCubes = new ArrayList<>();

        // An empty cubeId is treated like a missing one, so every cube in the list is used.
        if (cubeId != null && !cubeId.isEmpty()) {
            // 有 cubeId 的情况：只处理指定的 cube
            JSONObject targetCube = findCubeById(cubeListArray, cubeId);

            if (targetCube == null) {
                LOGGER.debug("数据中台返回的 cubeList 中没有找到该步中指定的 cubeId: {}, stepAlias: {}", cubeId, alias);
                return null;
            }
            targetCubes.add(targetCube);
        } else {
            // 没有 cubeId 的情况：使用所有 cube
            LOGGER.info("当前dataset步骤中没有 cubeId，将使用所有的 cubeListArray， stepAlias: {}", alias);
            for (int i = 0; i < cubeListArray.size(); i++) {
                targetCubes.add(cubeListArray.getJSONObject(i));
            }
        }

        // 遍历所有目标 cube（可能是一个或多个）
        for (JSONObject targetCube : targetCubes) {
            // The id is compared as text, so numeric id 12 equals cubeId "12". A cube with no id
            // yields the text "null".
            String currentCubeId = String.valueOf(targetCube.get("id"));

            // 获取 programme 和 dimensions
            JSONObject programme = targetCube.getJSONObject("programme");
            if (programme == null) {
                LOGGER.debug("Programme is null in cube: {} for alias: {}", currentCubeId, alias);
                continue;
            }

            JSONArray dimensions = programme.getJSONArray("dimensions");
            if (CollectionUtils.isEmpty(dimensions)) {
                LOGGER.debug("Dimensions is empty in cube: {} for alias: {}", currentCubeId, alias);
                continue;
            }

            // 遍历所有维度分组，为每个分组构建 CubeInfo
            for (int i = 0; i < dimensions.size(); i++) {
                JSONObject dimension = dimensions.getJSONObject(i);

                // 先判断当前维度组下是否存在选中维度
                if (!isValidDimension(dimension)) {
                    LOGGER.debug("当前维度分组 '{}' 不存在选中维度, 跳过构建 CubeInfo", dimension.getString("name"));
                    continue;
                }
                List<CubeInfo> cubeInfosForDimension = buildCubeInfosForDimension(dimension, currentCubeId, context, step, alias);
                if (!CollectionUtils.isEmpty(cubeInfosForDimension)) {
                    result.addAll(cubeInfosForDimension);
                }
            }
        }
        LOGGER.info("Successfully built {} CubeInfo(s) for alias: {}, cubeId: {}", result.size(), alias, cubeId);
        return result;
    }

    /**
     * 根据 cubeId 查找对应的 cube
     */
    private static JSONObject findCubeById(JSONArray cubeListArray, String cubeId) {
        for (int i = 0; i < cubeListArray.size(); i++) {
            JSONObject cube = cubeListArray.getJSONObject(i);
            String id = String.valueOf(cube.get("id"));
            if (cubeId != null && cubeId.equals(id)) {
                return cube;
            }
        }

        return null;
    }

    /**
     * 判断当前维度组下是否存在选中维度
     */
    private static boolean isValidDimension(JSONObject dimension) {
        JSONArray levels = dimension.getJSONArray("levels");
        if (CollectionUtils.isEmpty(levels)) {
            return false;
        }

        // 检查是否有 isChoose=true 的 level
        for (int i = 0; i < levels.size(); i++) {
            JSONObject level = levels.getJSONObject(i);
            Boolean isChoose = level.getBoolean("isChoose");
            if (Boolean.TRUE.equals(isChoose)) {
                return true;
            }
        }

        return false;
    }

    /**
     * 为单个维度分组构建 CubeInfo 列表（每个选中的维度都生成一个 CubeInfo）
     *
     * @param dimension 维度分组 JSON 对象
     * @param cubeId    当前 cube ID
     * @param context   执行上下文
     * @param step      当前步骤
     * @param alias     步骤 alias
     * @return CubeInfo 列表（如果没有选中维度返回空列表）
     */
    private static List<CubeInfo> buildCubeInfosForDimension(
            JSONObject dimension, String cubeId,
            ExecuteContext context, Step step, String alias) {
        List<CubeInfo> result = new ArrayList<>();

        String dimensionName = dimension.getString("name");
        JSONArray levels = dimension.getJSONArray("levels");

        if (CollectionUtils.isEmpty(levels)) {
            return result;
        }

        // 1. 从 dimension 的 levels 中提取 CubeLevelInfo 列表
        List<CubeLevelInfo> allLevels = extractLevelsFromDimension(context, step, levels);

        if (CollectionUtils.isEmpty(allLevels)) {
            LOGGER.debug("No levels found in dimension group: {}", dimensionName);
            return result;
        }

        // 2. 找出所有 isChoose = true 的选中维度
        List<CubeLevelInfo> chosenLevels = findAllChosenLevels(levels);

        if (CollectionUtils.isEmpty(chosenLevels)) {
            LOGGER.debug("No chosen levels (isChoose=true) found in dimension group: {}", dimensionName);
            return result;
        }

        LOGGER.debug("Found {} chosen level(s) in dimension group '{}': {}",
                chosenLevels.size(),
                dimensionName,
                chosenLevels.stream().map(CubeLevelInfo::getField).collect(java.util.stream.Collectors.toList()));

        // 3. 为每个选中的维度构建一个 CubeInfo
        for (CubeLevelInfo chosenLevel : chosenLevels) {
            CubeInfo cubeInfo = new CubeInfo();
            cubeInfo.setCubeId(cubeId);
            cubeInfo.setCurrentLevel(chosenLevel);

            // 4. 计算 rollUp 和 drillDown（基于当前维度的 sort）
            cubeInfo.setRollUp(calculateRollUp(allLevels, chosenLevel));
            cubeInfo.setDrillDown(calculateDrillDown(allLevels, chosenLevel));

            result.add(cubeInfo);

            LOGGER.debug("Created CubeInfo for dimension '{}', currentLevel='{}', sort={}, rollUp size={}, drillDown size={}",
                    dimensionName,
                    chosenLevel.getField(),
                    chosenLevel.getSort(),
                    cubeInfo.getRollUp().size(),
                    cubeInfo.getDrillDown().size());
        }

        return result;
    }

    /**
     * 从维度的 levels 中提取 CubeLevelInfo 列表
     * <p>
     * 只提取在 datasetMapping 的 mappingFields 中存在的字段。
     * 如果 mappingFields 为空或 null，直接返回空列表。
     * </p>
     *
     * @param context 执行上下文（用于获取 datasetMapping）
     * @param step    当前步骤（用于获取 datasetId）
     * @param levels  levels 数组
     * @return CubeLevelInfo 列表（如果 mappingFields 为空或 null，直接返回空列表）
     */
    private static List<CubeLevelInfo> extractLevelsFromDimension(ExecuteContext context, Step step, JSONArray levels) {

        // DATASET_MAPPING is keyed by datasetId. An unknown dataset or empty mappingFields gives
        // no levels, and the whole dimension group then produces no CubeInfo.
        Dataset dataset = context.getDATASET_MAPPING().get(step.getDataset().getDatasetId());
        JSONObject mappingFields = dataset == null ? null : dataset.getMappingFields();

        // 直接从 mappingFields 的 keySet 获取有效字段集合
        // 如果 mappingFields 为空或 null，直接返回空列表
        if (mappingFields == null || mappingFields.isEmpty()) {
            return Collections.emptyList();
        }

        // 获取 mappingFields 的所有字段名
        Set<String> mappingKeys = mappingFields.keySet();

        List<CubeLevelInfo> levelInfos = new ArrayList<>();
        for (int i = 0; i < levels.size(); i++) {
            JSONObject levelJson = levels.getJSONObject(i);

            // 只提取存在于 mappingFields 中的字段
            String field = levelJson.getString("field");
            if (field != null) {
                field = field.trim();
                // The field is trimmed only for this lookup, so " a " matches key "a", while
                // createCubeLevelInfo keeps the untrimmed value.
                if (mappingKeys.contains(field)) {
                    CubeLevelInfo levelInfo = createCubeLevelInfo(levelJson);
                    levelInfos.add(levelInfo);
                }
            }
        }

        // 按照 sort 升序排序，sort 为空的排在最后
        levelInfos.sort((a, b) -> {
            if (a.getSort() == null)
                return 1;
            if (b.getSort() == null)
                return -1;
            return a.getSort().compareTo(b.getSort());
        });

        return levelInfos;
    }


    /**
     * 找出所有 isChoose = true 的维度
     *
     * @param levels levels 数组
     * @return 所有选中的维度列表（可能为空）
     */
    private static List<CubeLevelInfo> findAllChosenLevels(JSONArray levels) {
        List<CubeLevelInfo> chosenLevels = new ArrayList<>();

        for (int i = 0; i < levels.size(); i++) {
            JSONObject levelJson = levels.getJSONObject(i);
            Boolean isChoose = levelJson.getBoolean("isChoose");

            if (Boolean.TRUE.equals(isChoose)) {
                CubeLevelInfo levelInfo = createCubeLevelInfo(levelJson);
                chosenLevels.add(levelInfo);
            }
        }

        return chosenLevels;
    }

    /**
     * 创建 CubeLevelInfo 对象
     */
    private static CubeLevelInfo createCubeLevelInfo(JSONObject levelJson) {
        CubeLevelInfo levelInfo = new CubeLevelInfo();
        levelInfo.setField(levelJson.getString("field"));
        levelInfo.setFieldName(levelJson.getString("fieldName"));
        // Defaults to "" so dateGranularity is never null. The matching below treats blank as "no
        // date matching".
        levelInfo.setDateGranularity(Optional.ofNullable(levelJson.getString("dateGranularity")).orElse(""));
        levelInfo.setSort(levelJson.getInteger("sort"));
        levelInfo.setName(levelJson.getString("name"));
        return levelInfo;
    }

    /**
     * 计算 rollUp 维度列表（上卷）
     * 规则：选中的维度 sort - 1 对应的维度就是 rollUp
     * <p>
     * 示例：维度层级为 passportDate(sort=1) > period(sort=2) > region(sort=3)
     * - 如果 currentLevel = period (sort=2)，rollUp = [passportDate (sort=1)]
     * - 如果 currentLevel = region (sort=3)，rollUp = [period (sort=2)]
     * - 如果 currentLevel = passportDate (sort=1)，rollUp = [] (没有更上层)
     * </p>
     *
     * @param allLevels     所有层级列表（已按 sort 排序）
     * @param currentLevel 当前选中的层级
     * @return 上卷维度列表（选中的层级 sort - 1 对应的维度，如果存在）
     */
    private static List<CubeLevelInfo> calculateRollUp(List<CubeLevelInfo> allLevels,
            CubeLevelInfo currentLevel) {

        if (currentLevel == null || currentLevel.getSort() == null) {
            return new ArrayList<>();
        }

        // A level with sort 1 looks for sort 0, which matches only if some level has sort 0.
        int targetSort = currentLevel.getSort() - 1;

        return allLevels.stream()
                .filter(level ->
                        level.getSort() != null && level.getSort() == targetSort)
                .collect(Collectors.toList());

    }

    /**
     * 计算 drillDown 维度列表（下钻）
     * 规则：选中的维度 sort + 1 对应的维度就是 drillDown
     * <p>
     * 示例：维度层级为 passportDate(sort=1) > period(sort=2) > region(sort=3)
     * - 如果 currentLevel = passportDate (sort=1)，drillDown = [period (sort=2)]
     * - 如果 currentLevel = period (sort=2)，drillDown = [region (sort=3)]
     * - 如果 currentLevel = region (sort=3)，drillDown = [] (没有更下层)
     * </p>
     *
     * @param allLevels     所有层级列表（已按 sort 排序）
     * @param currentLevel 当前选中的层级
     * @return 下钻维度列表（选中的层级 sort + 1 对应的维度，如果存在）
     */
    private static List<CubeLevelInfo> calculateDrillDown(List<CubeLevelInfo> allLevels,
            CubeLevelInfo currentLevel) {

        if (currentLevel == null || currentLevel.getSort() == null) {
            return new ArrayList<>();
        }

        int targetSort = currentLevel.getSort() + 1;

        return allLevels.stream()
                .filter(level -> level.getSort() != null && level.getSort() == targetSort)
                .collect(Collectors.toList());
    }

    /**
     * 批量匹配所有 CubeInfo 的 originalName
     * 遍历 CubeInfoList 中的每一个 CubeInfo，对其 currentLevel 在各步骤中匹配并设置 originalName 值，
     * 匹配过程中调整了 dateGranularity 时同步更新
     *
     * @param cubeInfoList CubeInfo 列表（需要设置 originalName 的列表）
     * @param steps        所有步骤列表（用于遍历匹配）
     */
    public static void matchAllOriginalNames(List<CubeInfo> cubeInfoList, List<Step> steps) {
        if (CollectionUtils.isEmpty(cubeInfoList) || CollectionUtils.isEmpty(steps)) {
            LOGGER.debug("传入的CubeInfoList或steps为空，跳过匹配所有 originalNames");
            return;
        }

        for (CubeInfo cubeInfo : cubeInfoList) {
            if (cubeInfo == null || cubeInfo.getCurrentLevel() == null) {
                continue;
            }

            CubeLevelInfo currentLevel = cubeInfo.getCurrentLevel();
            String fieldToMatch = currentLevel.getField();
            if (fieldToMatch == null || fieldToMatch.trim().isEmpty()) {
                continue;
            }


            // Matching starts from the trimmed current-level field, with no last-step field yet.
            CubeFieldMapping mapping = new CubeFieldMapping(fieldToMatch.trim(), null);
            // 传入 dateGranularity 以便在解析 calculate 时匹配
            matchMappingThroughSteps(mapping, steps, currentLevel.getDateGranularity());
            // On no match originalName is left as it was, not cleared.
            if (mapping.getLastStepCubeField() != null && !mapping.getLastStepCubeField().isEmpty()) {
                currentLevel.setOriginalName(mapping.getLastStepCubeField());
                LOGGER.debug("Successfully matched originalName for field '{}': '{}'", fieldToMatch,
                        mapping.getLastStepCubeField());
            } else {
                LOGGER.debug("Failed to match originalName for field '{}', originalName remains null", fieldToMatch);
            }

            // 如果匹配过程中调整了 dateGranularity，同步更新 CubeLevelInfo
            if (mapping.getAdjustedDateGranularity() != null) {
                currentLevel.setDateGranularity(mapping.getAdjustedDateGranularity());
                LOGGER.debug("Adjusted dateGranularity for field '{}' to '{}'", fieldToMatch,
                        mapping.getAdjustedDateGranularity());
            }
        }

    }


    /**
     * 遍歷步驟，將 originCubeField/lastStepCubeField 在步驟中匹配到的字段名（originalName）設置到 mapping.lastStepCubeField 中
     * <p>
     * 匹配規則（兩種情況，滿足任意一種即可）：
     * 情況1：直接比較 select 中 dataObject 的 content 和 compareValue
     * 情況2：當 contentType 是 calculate 時，在 computeList 中查找 calculateFieldName 對應的 params，
     * 獲取 contentType 為 "field" 的 content，然後將這個 content 的值和 compareValue 比較
     * 注意：如果 dateGranularity 不為空，則匹配 params 中 contentType 為 "dateFormat" 的 content 是否與 dateGranularity 對應，
     * 為 true 時才繼續匹配 content
     *
     * @param mapping         字段映射對象，contains originCubeField 和 lastStepCubeField
     * @param steps           步骤列表
     * @param dateGranularity 日期粒度（可选，用于匹配 calculate 类型的 dateFormat）
     */
    private static void matchMappingThroughSteps(CubeFieldMapping mapping, List<Step> steps, String dateGranularity) {
        for (int i = 0; i < steps.size(); i++) {
            Step step = steps.get(i);
            JSONObject originalSchema = step.getOriginalSchema();

            // Every step must have an originalSchema, and each select below must have a
            // dataObject.
            JSONArray selects = originalSchema.getJSONArray("select");
            if (CollectionUtils.isEmpty(selects)) {
                continue;
            }

            JSONObject computeList = originalSchema.getJSONObject("computeList");
            // Step 0 compares against the original cube field; each later step compares against
            // the alias matched so far, so the name is chained through the steps. Example: "amt" →
            // step 0 select content "amt", alias "a1" → step 1 content "a1", alias "a2" gives
            // originalName "a2". If step 0 is skipped, lastStepCubeField is still null and every
            // later step is skipped too.
            String compareValue = (i == 0)
                    ? mapping.getOriginCubeField()
                    : mapping.getLastStepCubeField();
            if (compareValue == null || compareValue.trim().isEmpty()) {
                // A step that matches nothing leaves lastStepCubeField as it was, so the next step
                // compares against the older alias.
                continue;
            }

            // 调用辅助方法进行匹配
            boolean matched = matchLevelOriginalName(selects, computeList, mapping, compareValue, dateGranularity);
            if (matched) {
                LOGGER.debug("Step {}: Matched '{}' -> '{}'", i + 1, compareValue, mapping.getLastStepCubeField());
            }

        }
    }


    /**
     * 匹配 LevelInfo 的 originalName（辅助方法，用于批量匹配）
     * <p>
     * 匹配规则（两种情况，滿足任意一種即可）：
     * 情况1：直接比較 select 中 dataObject 的 content 和 compareValue
     * 情況2：當 contentType 是 calculate 時，在 computeList 中查找 calculateFieldName 對應的 params，
     * 獲取 contentType 为 "field" 的 content，然後將這個 content 的值和 compareValue 比較
     * 注意：如果 dateGranularity 不为空，则在解析 calculate 时匹配 params 中 contentType 为 "dateFormat" 的 content 是否与 dateGranularity 对应，
     * 为 true 时才继续匹配 content
     *
     * @param selects         select 数组
     * @param computeList     computeList 对象
     * @param mapping         字段映射对象，contains originCubeField and lastStepCubeField
     * @param compareValue   要比较的值
     * @param dateGranularity 日期粒度（可选，用于匹配 calculate 類型的 dateFormat）
     * @return 是否匹配成功
     */
    private static boolean matchLevelOriginalName(JSONArray selects,
            JSONObject computeList,
            CubeFieldMapping mapping,
            String compareValue, String dateGranularity) {
        String fieldToMatch = compareValue.trim();

        for (int i = 0; i < selects.size(); i++) {
            JSONObject select = selects.getJSONObject(i);
            JSONObject dataObject = select.getJSONObject("dataObject");

            String content = dataObject.getString("content");
            String alias = dataObject.getString("alias");
            String contentType = dataObject.getString("contentType");

            // A select without alias is skipped even if its content matches, because the alias is
            // what gets recorded.
            if (content == null || alias == null) {
                continue;
            }

            String actualFieldName = content.trim();
            // 情況1：直接比較 content 和 compareValue
            if (fieldToMatch.equalsIgnoreCase(actualFieldName)) {
                mapping.setLastStepCubeField(alias);
                LOGGER.debug("Matched by direct match: compareValue='{}', content='{}', alias='{}'",
                        fieldToMatch, actualFieldName, alias);
                return true;
            }

            // 情況2：contentType 是 calculate 时，需要进一步匹配
            if ("calculate".equalsIgnoreCase(contentType) && computeList != null) {
                String previousAdjusted = mapping.getAdjustedDateGranularity();
                String resolvedField = resolveFieldFromComputeList(dateGranularity, content, computeList, mapping);
                if (resolvedField != null && !resolvedField.trim().isEmpty()) {
                    String resolvedFieldTrimmed = resolvedField.trim();
                    if (fieldToMatch.equalsIgnoreCase(resolvedFieldTrimmed)) {
                        mapping.setLastStepCubeField(alias);
                        LOGGER.debug("Matched by calculate type: compareValue='{}', resolvedField='{}', alias='{}'",
                                fieldToMatch, resolvedFieldTrimmed, alias);
                        return true;
                    }
                }
                mapping.setAdjustedDateGranularity(previousAdjusted);
            }
        }

        LOGGER.debug("Failed to match compareValue '{}' in {} select items", fieldToMatch, selects.size());
        return false;
    }

    /**
     * 從 computeList 中根據 calculateFieldName 解析出原始字段名
     * 支持 dateGranularity 与 dateFormat 的简化对应匹配
     *
     * @param dateGranularity      日期粒度（用于匹配 dateFormat）
     * @param calculateFieldName   计算字段名（calculate 类型的 content）
     * @param computeList          computeList 对象
     * @param mapping              CubeFieldMapping 对象，如果匹配过程中调整了 dateGranularity，会更新到 mapping 中
     * @return 解析出的原始字段名（contentType="field" 的 params.content），如果无法解析则返回 null
     */
    private static String resolveFieldFromComputeList(String dateGranularity, String calculateFieldName,
            JSONObject computeList, CubeFieldMapping mapping) {
        JSONArray computeArray = computeList.getJSONArray(calculateFieldName);
        if (computeArray == null || computeArray.isEmpty()) {
            return null;
        }

        // 取第一个 compute 对象
        JSONObject compute = computeArray.getJSONObject(0);
        // params must be present for the loops below.
        JSONArray params = compute.getJSONArray("params");

        // 如果 dateGranularity 不为空，先進行 dateFormat 匹配
        boolean needMatchDateGranularity = dateGranularity != null && !dateGranularity.trim().isEmpty();
        // When the level has a granularity, a compute with no dateFormat param leaves
        // dateFormatContent null, nothing matches, and the calculate field never resolves.
        if (needMatchDateGranularity) {
            String dateFormatContent = null;
            for (int i = 0; i < params.size(); i++) {
                JSONObject param = params.getJSONObject(i);
                String paramContentType = param.getString("contentType");
                if ("dateFormat".equalsIgnoreCase(paramContentType)) {
                    dateFormatContent = param.getString("content");
                    break;
                }
            }
            // 先尝试直接匹配
            boolean isMatch = dateGranularity.equals(dateFormatContent);
            
            // 如果直接匹配失败，按简化格式进行对应匹配
            if (!isMatch) {
                // Shorthand correspondence between a level's granularity and the compute's
                // dateFormat. For example, level "y_M" matches dateFormat "M", and the mapping
                // then carries "M" as the adjusted granularity.
                boolean isSimplifiedMatch = ("M".equals(dateFormatContent) && "y_M".equals(dateGranularity)) ||
                        ("Q".equals(dateFormatContent) && "y_Q".equals(dateGranularity)) ||
                        ("d".equals(dateFormatContent) && "y_M_d".equals(dateGranularity)) ||
                        ("W".equals(dateFormatContent) && "y_W".equals(dateGranularity));
                if (isSimplifiedMatch) {
                    isMatch = true;
                    // 使用 dateFormat 值替换 dateGranularity，并保存到 mapping 中
                    dateGranularity = dateFormatContent;
                    // This is stored before the field itself is compared; the caller restores the
                    // previous value when the field then does not match.
                    mapping.setAdjustedDateGranularity(dateGranularity);
                }
            }
            
            // 如果 dateGranularity 与 dateFormatContent 不匹配，跳过这个字段
            if (!isMatch) {
                LOGGER.debug("DateGranularity '{}' does not match dateFormat '{}' for field '{}'",
                        dateGranularity, dateFormatContent, calculateFieldName);
                return null;
            }
        }

        // 遍历 params，找到 contentType="field" 的 content
        for (int i = 0; i < params.size(); i++) {
            JSONObject param = params.getJSONObject(i);
            String paramContentType = param.getString("contentType");
            if ("field".equalsIgnoreCase(paramContentType)) {
                String originalField = param.getString("content");
                if (originalField != null && !originalField.trim().isEmpty()) {
                    // Returned untrimmed; the caller trims before comparing.
                    return originalField;
                }
            }
        }

        // 如果找不到 contentType="field" 的 params，则返回 null
        LOGGER.debug("No field-type param found in compute params for field '{}'", calculateFieldName);
        return null;
    }

}
