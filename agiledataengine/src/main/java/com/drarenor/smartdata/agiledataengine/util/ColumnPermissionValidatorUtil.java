/*
 * Checks whether the current user may read every column that a query plan touches across the
 * requested datasets, and writes a localized refusal code and message when they may not. Both
 * public validators fetch one IAM permission map per dataset ID, block at once when the first map
 * is empty, and skip all checks when that first map marks a super admin or disabled column
 * control. Otherwise the allowed columns are compared with the columns the plan selects, or for a
 * final detail query with the unauthorized filter, group-by, having and join columns gathered by
 * SolutionStepPermissionValidatorUtil. Forbidden columns are then given dataset and field display
 * names from the dataset list and metric metadata. A third entry point returns the allowed columns
 * of the single dataset one step uses.
 */
package com.drarenor.smartdata.agiledataengine.util;

import com.alibaba.fastjson.JSON;
import com.drarenor.smartdata.agiledataengine.metric.model.ColDataPermissionField;
import com.drarenor.smartdata.agiledataengine.metric.model.DataObject;
import com.drarenor.smartdata.agiledataengine.metric.model.DatasetListItem;
import com.drarenor.smartdata.agiledataengine.metric.model.FieldSchemaItem;
import com.drarenor.smartdata.agiledataengine.metric.model.KMMetricData;
import com.drarenor.smartdata.agiledataengine.metric.model.SelectItem;
import com.drarenor.smartdata.agiledataengine.metric.model.SolutionStepItem;
import com.drarenor.smartdata.agiledataengine.model.AttributionDimensionResponse;
import com.drarenor.smartdata.agiledataengine.model.Context;
import com.drarenor.smartdata.agiledataengine.model.DimensionSolutionStep;
import com.drarenor.smartdata.agiledataengine.model.IAMColPermission;
import com.drarenor.smartdata.agiledataengine.model.MetaDataResponseData;
import com.drarenor.smartdata.agiledataengine.model.Snapshot;
import com.drarenor.smartdata.agiledataengine.model.StructureModel;
import com.drarenor.smartdata.agiledataengine.pojo.BizParams;
import com.drarenor.smartdata.agiledataengine.service.IamService;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 列权限校验工具类
 */
public class ColumnPermissionValidatorUtil {

    /**
     * 校验不同场景下的列权限
     * @param ctx 服务上下文
     * @param kmMetricDataList 数据集元数据列表
     * @param bizParams 业务参数
     */
    public static void validateColumnPermissions(IamService iamService, Context ctx, List<KMMetricData> kmMetricDataList,
                                                 BizParams bizParams, List<SolutionStepItem> solutionStepItems, Snapshot snapshot) {
        // 1. 提取并获取权限
        List<String> datasetIds = bizParams.getDatasetIds();
        // One IAM call per dataset ID, in the order of bizParams.getDatasetIds(), so the list size
        // always equals the ID count; later emptiness and admin checks read only the first map.
        List<Map<String, Object>> permissionInfoList = datasetIds.stream()
                .map(datasetId -> getColumnPermissions(iamService, bizParams, datasetId))
                .collect(Collectors.toCollection(() -> new ArrayList<>(datasetIds.size())));

        // 2. 权限为空或未开启 -> 直接阻断
        if (CollectionUtils.isEmpty(permissionInfoList) || permissionInfoList.get(0).isEmpty()) {
            // Passing an empty list makes handleNoPermission name every dataset in the request
            // rather than a subset.
            handleNoPermission(ctx, snapshot, new ArrayList<>());
            return;
        }

        // 3. 如果是管理员，跳过所有权限校验
        if (isSuperAdmin(permissionInfoList.get(0))) {
            // Returning without touching ctx or snapshot is how a pass is reported; only failures
            // set a code.
            return;
        }

        // 4. 用户权限校验
        validateUserPermissions(ctx, bizParams, kmMetricDataList, solutionStepItems, snapshot, permissionInfoList);
    }

    /**
     * 校验AI数据分析场景下的列权限
     * @param iamService IAM服务
     * @param bizParams 业务参数
     * @param attributionDimensionResponse 响应对象
     * @param solutionStepItemsGroup 解决方案步骤组
     * @param kmDataSetDataList 数据集元数据
     */
    public static void validateColumnPermissionsByAnalysis(IamService iamService, BizParams bizParams, AttributionDimensionResponse attributionDimensionResponse,
                                                 List<DimensionSolutionStep> solutionStepItemsGroup, List<KMMetricData> kmDataSetDataList) {
        // 2. 提取并获取权限
        List<String> datasetIds = bizParams.getDatasetIds();
        // Same per-dataset lookup as validateColumnPermissions, but failures are written to the
        // analysis response instead of a Context and Snapshot.
        List<Map<String, Object>> permissionInfoList = datasetIds.stream()
                .map(datasetId -> getColumnPermissions(iamService, bizParams, datasetId))
                .collect(Collectors.toCollection(() -> new ArrayList<>(datasetIds.size())));

        // 3. 权限为空或未开启 -> 直接阻断
        if (CollectionUtils.isEmpty(permissionInfoList) || permissionInfoList.get(0).isEmpty()) {
            // Empty list again means every requested dataset is named in the refusal message.
            handleNoPermissionByAnalysis(bizParams, attributionDimensionResponse, new ArrayList<>());
            return;
        }

        // 4. 如果是管理员，跳过所有权限校验
        if (isSuperAdmin(permissionInfoList.get(0))) {
            return;
        }

        // 5. 用户权限校验
        validateUserPermissionsByAnalysis(bizParams, solutionStepItemsGroup, attributionDimensionResponse, permissionInfoList, kmDataSetDataList);
    }

    /**
     * 获取列权限
     */
    private static Map<String, Object> getColumnPermissions(IamService iamService, BizParams bizParams, String datasetId) {
        // The resource type is fixed to "dataset", so each call asks about exactly one dataset by
        // its ID.
        return iamService.queryColDataPermission(bizParams.getUserToken(), bizParams.getLocale(), bizParams.getTenantId(), bizParams.getUserId(),
                bizParams.getAppCode(), "dataset", datasetId, false);
    }

    /**
     * 处理无权限情况
     */
    private static void handleNoPermission(Context ctx, Snapshot snapshot, List<IAMColPermission> iamColPermissions) {
        // The refusal names come from bizParams.getDatasetList(), not from the IAM response, so a
        // dataset absent from that list can never appear in the message.
        BizParams bizParams = ctx.getBizParams();
        List<DatasetListItem> datasets = parseDatasets(bizParams);

        ctx.setCode("dataset_col_beyond");
        List<String> patternArguments = new ArrayList<>();
        List<String> datasetNames = new ArrayList<>();

        // With a non-empty list only datasets whose ID equals an entry's table are named; if two
        // entries share a table the name appears twice.
        if (!CollectionUtils.isEmpty(iamColPermissions)) {
            for (IAMColPermission iamColPermission : iamColPermissions) {
                for (DatasetListItem datasetListItem : datasets) {
                    if (iamColPermission.getTable().equals(datasetListItem.getDatasetId())) {
                        datasetNames.add(datasetListItem.getDatasetNameLang(bizParams.getLocale()));
                    }
                }
            }
        } else {
            // Example: datasets d1 "Sales" and d2 "Orders" with an empty list give the single
            // pattern argument "Sales/Orders".
            for (DatasetListItem datasetListItem : datasets) {
                datasetNames.add(datasetListItem.getDatasetNameLang(bizParams.getLocale()));
            }
        }

        patternArguments.add(String.join("/", datasetNames));
        ctx.setPatternArguments(patternArguments);
        // The snapshot receives the same ctx, so the refusal code and arguments travel with it.
        snapshot.setContext(ctx);
    }

    /**
     * 处理AI数据分析场景的无权限情况
     */
    private static void handleNoPermissionByAnalysis(BizParams bizParams, AttributionDimensionResponse attributionDimensionResponse,
                                                     List<IAMColPermission> iamColPermissions) {
        // Mirrors handleNoPermission but writes the code and arguments to the response object and
        // keeps no snapshot.
        List<DatasetListItem> datasets = parseDatasets(bizParams);

        attributionDimensionResponse.setCode("dataset_col_beyond");
        List<String> patternArguments = new ArrayList<>();
        List<String> datasetNames = new ArrayList<>();

        if (!CollectionUtils.isEmpty(iamColPermissions)) {
            for (IAMColPermission iamColPermission : iamColPermissions) {
                for (DatasetListItem datasetListItem : datasets) {
                    if (iamColPermission.getTable().equals(datasetListItem.getDatasetId())) {
                        datasetNames.add(datasetListItem.getDatasetNameLang(bizParams.getLocale()));
                    }
                }
            }
        } else {
            for (DatasetListItem datasetListItem : datasets) {
                datasetNames.add(datasetListItem.getDatasetNameLang(bizParams.getLocale()));
            }
        }

        // All names go into one slash-joined string, so the response always carries exactly one
        // pattern argument.
        patternArguments.add(String.join("/", datasetNames));
        attributionDimensionResponse.setPatternArguments(patternArguments);
    }

    /**
     * 判断是否为超级管理员
     */
    private static boolean isSuperAdmin(Map<String, Object> permissionInfo) {
        // Missing keys default to superadmin=false and colEnabled=true, so a map with neither key
        // is checked normally. Example: {superadmin:false, colEnabled:false} returns true, meaning
        // column control is off and the whole check is skipped like an admin.
        return (Boolean) permissionInfo.getOrDefault("superadmin", false) ||
                !(Boolean) permissionInfo.getOrDefault("colEnabled", true);
    }

    /**
     * 校验用户权限
     */
    @SuppressWarnings("unchecked")
    private static void validateUserPermissions(Context ctx, BizParams bizParams,
                                                List<KMMetricData> kmMetricDataList, List<SolutionStepItem> solutionStepItems,
                                                Snapshot snapshot, List<Map<String, Object>> permissionInfoList) {
        // 1. 提取允许字段
        List<IAMColPermission> allowedFields = extractAllowedFields(permissionInfoList);

        // No permission entries at all across every dataset blocks the request for all datasets.
        if (CollectionUtils.isEmpty(allowedFields)) {
            handleNoPermission(ctx, snapshot, new ArrayList<>());
            return;
        }

        // iamColPermission.fields为空直接阻断
        List<IAMColPermission> errorIamColPermissionList = new ArrayList<>();
        // An entry whose fields list is empty grants nothing on that table, so it is collected to
        // block and name just those datasets.
        for (IAMColPermission iamColPermission : allowedFields) {
            if (CollectionUtils.isEmpty(iamColPermission.getFields())) {
                errorIamColPermissionList.add(iamColPermission);
            }
        }
        if (CollectionUtils.isNotEmpty(errorIamColPermissionList)) {
            handleNoPermission(ctx, snapshot, errorIamColPermissionList);
            return;
        }

        // Detail versus aggregate decides which columns count as used: detail queries check the
        // clause-level unauthorized maps, aggregate queries check the selected columns.
        boolean isDetail = isFinalDetailQuery(solutionStepItems);
        List<ColDataPermissionField> forbiddenFields = new ArrayList<>();

        if (isDetail) {
            // 明细场景
            // 分离出可用维度度量&&可用参数&&不可用的维度度量&&不可用参数
            SolutionStepPermissionValidatorUtil.PreparedForValidation prep =
                    SolutionStepPermissionValidatorUtil.prepareForColumnPermissionValidation(bizParams, solutionStepItems, allowedFields);

            // The list is filled in place, so the returned value is not needed here; duplicates
            // across the four maps collapse into one datasetId and field pair.
            mergeUnauthorizedMaps(
                    forbiddenFields,
                    prep.unauthorizedFilterFields,
                    prep.unauthorizedGroupByFields,
                    prep.unauthorizedHavingFields,
                    prep.unauthorizedJoinFields
            );
        } else {
            // 聚合场景
            // 2. 获取选中字段
            List<ColDataPermissionField> selectedFields = collectSelectedFields(solutionStepItems);
            // 3. 过滤禁用字段
            forbiddenFields = filterForbiddenFields(selectedFields, allowedFields);
        }
        // An empty forbidden list leaves ctx unchanged, which callers read as allowed.
        if (CollectionUtils.isNotEmpty(forbiddenFields)) {
            // 4. 补充字段元数据
            enrichFieldMetadata(forbiddenFields, bizParams, kmMetricDataList);
            // 5. 生成错误消息
            buildErrorMessage(ctx, forbiddenFields, bizParams.getLocale());
            // Metadata must be enriched before buildErrorMessage, because the message prints
            // datasetName and fieldName and would show "null" without them.
            snapshot.setContext(ctx);
        }
    }

    /**
     * 校验用户权限，返回指定数据集的允许字段
     */
    @SuppressWarnings("unchecked")
    private static List<ColDataPermissionField> validateUserPermissions(List<Map<String, Object>> permissionInfoList,
                                                                        String datasetId) {
        // 1. 提取允许字段
        List<IAMColPermission> allowedFields = extractAllowedFields(permissionInfoList);

        // Returns only what IAM grants; the entries carry dataset ID and field code but no display
        // name.
        if (CollectionUtils.isEmpty(allowedFields)) {
            return Collections.emptyList();
        }
        List<ColDataPermissionField> colDataPermissionFieldResult = new ArrayList<>();
        for (IAMColPermission allowedField : allowedFields) {
            // Entries for other tables are skipped, so the result holds only columns of the
            // requested dataset, possibly repeated if IAM lists the same table more than once.
            if (datasetId.equals(allowedField.getTable())) {
                for (String field : allowedField.getFields()) {
                    ColDataPermissionField colDataPermissionField = new ColDataPermissionField();
                    colDataPermissionField.setField(field);
                    colDataPermissionField.setDatasetId(datasetId);
                    colDataPermissionFieldResult.add(colDataPermissionField);
                }
            }
        }
        return colDataPermissionFieldResult;
    }

    /**
     * 校验AI数据分析场景的用户权限
     */
    @SuppressWarnings("unchecked")
    private static void validateUserPermissionsByAnalysis(BizParams bizParams, List<DimensionSolutionStep> solutionStepItems,
                                              AttributionDimensionResponse attributionDimensionResponse,
                                              List<Map<String, Object>> permissionInfoList, List<KMMetricData> kmDataSetDataList) {
        // 1. 提取允许字段
        List<IAMColPermission> allowedFields = extractAllowedFields(permissionInfoList);

        // No entries at all blocks every dataset on the analysis response.
        if (CollectionUtils.isEmpty(allowedFields)) {
            handleNoPermissionByAnalysis(bizParams, attributionDimensionResponse, new ArrayList<>());
            return;
        }

        // iamColPermission.fields为空直接阻断
        List<IAMColPermission> errorIamColPermissionList = new ArrayList<>();
        // Same empty-fields rule as the Context variant: such entries block and name only their
        // own datasets.
        for (IAMColPermission iamColPermission : allowedFields) {
            if (CollectionUtils.isEmpty(iamColPermission.getFields())) {
                errorIamColPermissionList.add(iamColPermission);
            }
        }
        if (CollectionUtils.isNotEmpty(errorIamColPermissionList)) {
            handleNoPermissionByAnalysis(bizParams, attributionDimensionResponse, errorIamColPermissionList);
            return;
        }

        // 2. 汇总所有步骤
        List<SolutionStepItem> stepItems = new ArrayList<>(solutionStepItems.size());
        // Steps from every dimension group's forward plan are flattened so one check covers the
        // whole analysis; no detail-query branch exists on this path.
        for (DimensionSolutionStep solutionStep : solutionStepItems) {
            stepItems.addAll(solutionStep.getForward().getSolutionStep());
        }

        // 3. 获取选中字段
        List<ColDataPermissionField> selectedFields = collectSelectedFields(stepItems);

        // 4. 过滤禁用字段
        List<ColDataPermissionField> forbiddenFields = filterForbiddenFields(selectedFields, allowedFields);
        // Without forbidden columns the response keeps whatever code it already had.
        if (CollectionUtils.isNotEmpty(forbiddenFields)) {
            // 4. 补充字段元数据
            enrichFieldMetadata(forbiddenFields, bizParams, kmDataSetDataList);
            // 5. 生成错误消息
            buildErrorMessage(attributionDimensionResponse, forbiddenFields, bizParams.getLocale());
        }
    }

    /**
     * 从权限信息中提取允许字段
     */
    @SuppressWarnings("unchecked")
    private static List<IAMColPermission> extractAllowedFields(List<Map<String, Object>> permissionInfoList) {
        // Allowed entries of all datasets are merged into one list; each IAMColPermission's table
        // says which dataset it belongs to.
        List<IAMColPermission> iamColPermissions = new ArrayList<>();
        for (Map<String, Object> permissionInfoMap : permissionInfoList) {
            // The "colPermission" value is expected to be a list of maps that JsonUtil turns into
            // IAMColPermission objects.
            List<IAMColPermission> iamColPermissionsList = JsonUtil.listMapToListT((List<Map<String, Object>>) permissionInfoMap.get("colPermission"),
                    IAMColPermission.class);
            iamColPermissions.addAll(iamColPermissionsList);
        }
        return iamColPermissions;
    }

    /**
     * Appends map entries to forbiddenFields as new datasetId and field pairs, skipping blank
     * keys, blank fields and pairs already present. Example: existing d1|a plus map {d1:[a,b]}
     * adds only d1|b; the same list is mutated and returned.
     */
    private static List<ColDataPermissionField> fromUnauthorizedMap(
            List<ColDataPermissionField> forbiddenFields,
            Map<String, Set<String>> map) {

        if (map == null || map.isEmpty()) return forbiddenFields;

        // 已存在的 datasetId|field
        Set<String> seen = new LinkedHashSet<>();
        for (ColDataPermissionField f : forbiddenFields) {
            if (f == null || f.getDatasetId() == null || f.getField() == null) continue;
            // The "|" joined key is the identity used for duplicate detection; entries missing
            // either part are ignored.
            seen.add(f.getDatasetId() + '|' + f.getField());
        }

        for (Map.Entry<String, Set<String>> e : map.entrySet()) {
            String datasetId = e.getKey();
            if (StringUtils.isBlank(datasetId) || CollectionUtils.isEmpty(e.getValue())) {
                continue;
            }
            for (String field : e.getValue()) {
                if (StringUtils.isBlank(field)) continue;

                String key = datasetId + '|' + field;
                if (seen.add(key)) {
                    ColDataPermissionField f = new ColDataPermissionField();
                    f.setDatasetId(datasetId);
                    f.setField(field);
                    forbiddenFields.add(f);
                }
            }
        }
        return forbiddenFields;
    }

    /**
     * Merges any number of datasetId to field-set maps into out without duplicates, keeping
     * first-seen order. Example: {d1:[a]}, {d1:[a,b]}, {d2:[c]} with empty out yields d1|a, d1|b,
     * d2|c.
     */
    @SafeVarargs
    private static List<ColDataPermissionField> mergeUnauthorizedMaps(
            List<ColDataPermissionField> out,
            Map<String, Set<String>>... maps) {

        if (maps == null || maps.length == 0) return out;

        // 1) 合并所有 map，按 datasetId 聚合字段（保持稳定顺序）
        Map<String, LinkedHashSet<String>> agg = new LinkedHashMap<>();
        for (Map<String, Set<String>> map : maps) {
            if (map == null || map.isEmpty()) continue;

            for (Map.Entry<String, Set<String>> e : map.entrySet()) {
                String datasetId = e.getKey();
                if (StringUtils.isBlank(datasetId) || CollectionUtils.isEmpty(e.getValue())) continue;

                // Grouping by dataset first keeps all fields of one dataset together in the
                // output, whichever map they came from.
                LinkedHashSet<String> set = agg.computeIfAbsent(datasetId, k -> new LinkedHashSet<>());
                for (String field : e.getValue()) {
                    if (StringUtils.isNotBlank(field)) {
                        set.add(field);
                    }
                }
            }
        }

        // 2) 扫描已存在 out，构建 seen（datasetId|field）
        Set<String> seen = new LinkedHashSet<>();
        // Pairs already in out are recorded so a second merge into the same list adds nothing
        // twice.
        for (ColDataPermissionField f : out) {
            if (f == null || f.getDatasetId() == null || f.getField() == null) continue;
            seen.add(f.getDatasetId() + '|' + f.getField());
        }

        // 3) 把聚合后的字段逐个补入 out（按 agg 的稳定顺序）
        for (Map.Entry<String, LinkedHashSet<String>> e : agg.entrySet()) {
            String datasetId = e.getKey();
            for (String field : e.getValue()) {
                String key = datasetId + '|' + field;
                if (seen.add(key)) {
                    ColDataPermissionField f = new ColDataPermissionField();
                    f.setDatasetId(datasetId);
                    f.setField(field);
                    out.add(f);
                }
            }
        }

        return out;
    }

    /**
     * 收集所有选中的字段
     */
    private static List<ColDataPermissionField> collectSelectedFields(List<SolutionStepItem> steps) {
        // Only steps whose dataset type matches the DATASET or METRIC_DATASET model, ignoring
        // case, are inspected; other step types contribute no columns.
        return steps.stream()
                .filter(step -> StructureModel.DATASET.getModel().equalsIgnoreCase(step.getDatasetObject().getDatasetType()) ||
                        StructureModel.METRIC_DATASET.getModel().equalsIgnoreCase(step.getDatasetObject().getDatasetType()))
                .flatMap(step -> processStepSelectItems(step).stream())
                .collect(Collectors.collectingAndThen(Collectors.toList(), ColumnPermissionValidatorUtil::dedupSelectedFields));
    }

    /**
     * Drops null entries and entries without a dataset ID or field, then keeps the first
     * occurrence of each datasetId|field pair. A calculate column whose compute has no params has
     * a null field and is dropped here.
     */
    private static List<ColDataPermissionField> dedupSelectedFields(List<ColDataPermissionField> fields) {
        if (CollectionUtils.isEmpty(fields)) {
            return Collections.emptyList();
        }

        // key = datasetId|field
        Map<String, ColDataPermissionField> map = new LinkedHashMap<>();
        for (ColDataPermissionField f : fields) {
            if (f == null || f.getDatasetId() == null || f.getField() == null) {
                continue;
            }
            String key = f.getDatasetId() + "|" + f.getField();
            map.putIfAbsent(key, f);
        }

        // 保留首次出现顺序
        return new ArrayList<>(map.values());
    }

    /**
     * 处理单个步骤中的字段项
     */
    private static List<ColDataPermissionField> processStepSelectItems(SolutionStepItem step) {
        // A step with a null select list contributes nothing rather than failing.
        return Optional.ofNullable(step.getSelect())
                .orElseGet(Collections::emptyList)
                .stream()
                .map(selectItem -> buildPermissionField(step, selectItem))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * 构建权限字段对象
     */
    private static ColDataPermissionField buildPermissionField(SolutionStepItem step, SelectItem selectItem) {
        // Items without a content type or content yield null and are removed by the caller's
        // nonNull filter.
        DataObject dataObject = selectItem.getDataObject();
        if (dataObject == null || !isValidContent(dataObject)) {
            return null;
        }

        ColDataPermissionField field = new ColDataPermissionField();
        // The dataset ID of every column is the step's metric, not anything on the select item.
        field.setDatasetId(step.getDatasetObject().getMetric());

        // A calculate item's content is an alias into computeList; the real column is looked up
        // there, while any other type names the column directly.
        if ("calculate".equals(dataObject.getContentType())) {
            processCalculateField(step, dataObject.getContent(), field);
        } else {
            field.setField(dataObject.getContent());
        }

        return field;
    }

    /**
     * 验证内容有效性
     */
    private static boolean isValidContent(DataObject dataObject) {
        // Both values must be non-empty; an empty string counts the same as null.
        return StringUtils.isNotEmpty(dataObject.getContentType()) &&
                StringUtils.isNotEmpty(dataObject.getContent());
    }

    /**
     * 处理计算字段
     */
    @SuppressWarnings("unchecked")
    private static void processCalculateField(SolutionStepItem step, String content, ColDataPermissionField field) {
        // Takes the first param across all compute maps listed under the alias. Example: content
        // "c1" with computeList {c1:[{params:[{content:"amount"}]}]} sets field "amount"; later
        // params are not checked, and no params leaves field null.
        Optional.ofNullable(step.getComputeList())
                .map(map -> (List<Map<String, Object>>) map.get(content))
                .orElseGet(Collections::emptyList)
                .stream()
                .flatMap(computeMap -> getParamsFromCompute(computeMap).stream())
                .findFirst()
                .ifPresent(param -> field.setField((String) param.get("content")));
    }

    /**
     * 获取计算参数列表
     */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> getParamsFromCompute(Map<String, Object> computeMap) {
        // A compute map without "params" yields an empty list so the stream simply finds nothing.
        return Optional.ofNullable((List<Map<String, Object>>) computeMap.get("params"))
                .orElseGet(Collections::emptyList);
    }

    /**
     * 过滤禁用字段
     */
    private static List<ColDataPermissionField> filterForbiddenFields(List<ColDataPermissionField> selected,
                                                                     List<IAMColPermission> allowedFields) {
        // A selected column is forbidden only when its dataset has a permission entry whose fields
        // lack it. Example: allowed d1:[a,b], selected d1|c is forbidden, d1|a passes, and d3|x
        // passes because d3 has no entry.
        List<ColDataPermissionField> colDataPermissionFieldResult = new ArrayList<>();
        for (ColDataPermissionField colDataPermissionField : selected) {
            for (IAMColPermission allowedField : allowedFields) {
                if (colDataPermissionField.getDatasetId().equals(allowedField.getTable())) {
                    if (!allowedField.getFields().contains(colDataPermissionField.getField())) {
                        colDataPermissionFieldResult.add(colDataPermissionField);
                    }
                }
            }
        }
        return colDataPermissionFieldResult;
    }

    /**
     * 补充字段元数据
     */
    private static void enrichFieldMetadata(List<ColDataPermissionField> fields, BizParams bizParams,
                                            List<KMMetricData> kmDataList) {
        // Datasets are parsed once and reused for every field.
        List<DatasetListItem> datasets = parseDatasets(bizParams);

        fields.forEach(field -> {
            setDatasetName(field, datasets, bizParams.getLocale());
            setFieldName(field, kmDataList, bizParams);
        });
    }

    /**
     * 解析数据集列表
     */
    private static List<DatasetListItem> parseDatasets(BizParams bizParams) {
        // Serializing and reparsing with fastjson converts the untyped dataset list into
        // DatasetListItem objects.
        return JSON.parseArray(JSON.toJSONString(bizParams.getDatasetList()), DatasetListItem.class);
    }

    /**
     * 设置数据集名称
     */
    private static void setDatasetName(ColDataPermissionField field, List<DatasetListItem> datasets, String locale) {
        // The first dataset with an equal ID supplies the name in the given locale; no match
        // leaves datasetName null.
        datasets.stream()
                .filter(ds -> ds.getDatasetId().equals(field.getDatasetId()))
                .findFirst()
                .ifPresent(ds -> field.setDatasetName(ds.getDatasetNameLang(locale)));
    }

    /**
     * 设置字段名称
     */
    private static void setFieldName(ColDataPermissionField field, List<KMMetricData> kmDataList, BizParams bizParams) {
        // Without metadata fieldName stays null and the message prints "null".
        if (CollectionUtils.isEmpty(kmDataList)) return;

        String locale = bizParams.getLocale();
        // 处理版本2数据
        if (bizParams.isDataSetV2()) {
            // Dimensions are searched before measures by data_name; the loop stops at the first
            // metadata entry that produced a non-blank name.
            for (KMMetricData kmData : kmDataList) {
                Optional.ofNullable(kmData)
                        .flatMap(data -> Stream.concat(data.getDimensions().stream(), data.getMeasures().stream())
                                .filter(d -> d.getData_name().equals(field.getField()))
                                .findFirst())
                        .ifPresent(d -> field.setFieldName(getLocalizedName(d, locale)));
                if (StringUtils.isNotBlank(field.getFieldName())) {
                    break;
                }
            }
        }

        // 处理版本1数据
        if (bizParams.isDataSetV1()) {
            // Within one metadata entry the last matching schema item wins; the next entry is
            // tried only while the name is still blank.
            for (KMMetricData kmData : kmDataList) {
                for (FieldSchemaItem fieldSchemaItem : kmData.getFieldSchema()) {
                    if (field.getField().equals(fieldSchemaItem.getName())) {
                        field.setFieldName(fieldSchemaItem.getLanguageByLocale(locale));
                    }
                }
                // Both version flags are checked independently, so when both are true a version 1
                // match overwrites the version 2 name.
                if (StringUtils.isNotBlank(field.getFieldName())) {
                    break;
                }
            }
        }
    }

    /**
     * 获取本地化名称
     */
    private static String getLocalizedName(MetaDataResponseData data, String locale) {
        // Falls back to the plain name when there is no lang object or it gives null for the
        // locale.
        return Optional.ofNullable(data.getLang())
                .map(lang -> lang.getLangByLocale(locale))
                .orElse(data.getName());
    }

    /**
     * 构造单个字段的错误信息
     */
    private static String formatFieldError(ColDataPermissionField field, String locale) {
        // Example: dataset "Sales", field "Amount", locale other than zh_TW gives
        // "【Sales】数据集的【Amount】字段权限".
        String[] terms = getLocalizationTerms(locale);
        return "【" + field.getDatasetName() + "】" + terms[0] + "【" + field.getFieldName() + "】" + terms[1];
    }

    /**
     * 获取本地化术语
     */
    private static String[] getLocalizationTerms(String locale) {
        // Only the exact string "zh_TW" selects traditional wording; every other locale, including
        // null, gets simplified wording.
        return "zh_TW".equals(locale)
                ? new String[]{"數據集的", "欄位權限"}
                : new String[]{"数据集的", "字段权限"};
    }

    /**
     * 格式化最终错误信息
     */
    private static String formatErrorMessage(List<String> parts) {
        // Example: ["A","B","C"] becomes "A，B，及C"; one part is returned as is and none gives "".
        if (parts.isEmpty()) return "";
        if (parts.size() == 1) return parts.get(0);
        return String.join("，", parts.subList(0, parts.size() - 1)) + "，及" + parts.get(parts.size() - 1);
    }

    /**
     * 构建完整错误消息
     */
    private static void buildErrorMessage(Context ctx, List<ColDataPermissionField> forbiddenFields, String locale) {
        // One part per forbidden column, in list order, joined into a single pattern argument.
        List<String> errorParts = forbiddenFields.stream()
                .map(field -> formatFieldError(field, locale))
                .collect(Collectors.toList());

        String message = formatErrorMessage(errorParts);
        // Sets the code on the caller's ctx and replaces its pattern arguments; the caller is the
        // one that stores ctx on the snapshot.
        ctx.setCode("user_col_beyond");
        List<String> patternArguments = Lists.newArrayList();
        patternArguments.add(message);
        ctx.setPatternArguments(patternArguments);
    }

    /**
     * 构建完整错误消息
     */
    private static void buildErrorMessage(AttributionDimensionResponse attributionDimensionResponse, List<ColDataPermissionField> forbiddenFields, String locale) {
        // Same message building as the Context variant, written to the analysis response.
        List<String> errorParts = forbiddenFields.stream()
                .map(field -> formatFieldError(field, locale))
                .collect(Collectors.toList());

        String message = formatErrorMessage(errorParts);
        attributionDimensionResponse.setCode("user_col_beyond");
        List<String> patternArguments = Lists.newArrayList();
        patternArguments.add(message);
        attributionDimensionResponse.setPatternArguments(patternArguments);
    }

    /**
     * 获取步骤所用数据集的可用字段；管理员返回该数据集的全部度量与维度
     */
    public static List<ColDataPermissionField> getColumnPermissionsByDataset(IamService iamService,
                                                                             BizParams bizParams,
                                                                             SolutionStepItem stepItem,
                                                                             List<KMMetricData> kmMetricData) {
        // Checks a single dataset, the step's metric; an empty IAM result returns an empty list,
        // the same as a user granted nothing.
        List<ColDataPermissionField> fieldList = new ArrayList<>(16);
        // 2. 提取并获取权限
        List<String> datasetIds = new ArrayList<>(1);
        String id = stepItem.getDatasetObject().getMetric();
        datasetIds.add(id);
        List<Map<String, Object>> permissionInfoList = datasetIds.stream()
                .map(datasetId -> getColumnPermissions(iamService, bizParams, datasetId))
                .collect(Collectors.toCollection(() -> new ArrayList<>(datasetIds.size())));

        // 3. 权限为空或未开启 -> 直接阻断
        if (CollectionUtils.isEmpty(permissionInfoList) || permissionInfoList.get(0).isEmpty()) {
            // 返回空
            return fieldList;
        }

        // 4. 非管理员按权限返回，管理员返回全部字段
        if (!isSuperAdmin(permissionInfoList.get(0))) {
            // Non-admin results carry field codes only, without display names.
            fieldList = validateUserPermissions(permissionInfoList, id);
        } else {
            // The metadata list must hold an entry whose indicatorId equals the step's dataset ID,
            // since get(0) throws otherwise.
            KMMetricData kmData = kmMetricData.stream().filter(data -> data.getIndicatorId().equals(id))
                    .collect(Collectors.toList()).get(0);
            // Measures are listed before dimensions, each using the unlocalized name as fieldName.
            for (MetaDataResponseData responseData : kmData.getMeasures()) {
                ColDataPermissionField field = new ColDataPermissionField();
                field.setDatasetId(id);
                field.setField(responseData.getData_name());
                field.setFieldName(responseData.getName());
                fieldList.add(field);
            }
            for (MetaDataResponseData responseData : kmData.getDimensions()) {
                ColDataPermissionField field = new ColDataPermissionField();
                field.setDatasetId(id);
                field.setField(responseData.getData_name());
                field.setFieldName(responseData.getName());
                fieldList.add(field);
            }
        }
        return fieldList;
    }

    // ====== util: 常量与判定 ======
    private static final Set<String> AGG_FUNCS = Stream.of("AVG","SUM","COUNT","MAX","MIN","STDDEV")
            .collect(Collectors.toSet());

    /**
     * Finds the last step whose dataset type is not "step" and reports true only for a plain
     * detail query: no group-by, a non-empty select, and every calculate column resolving through
     * computeList to calls with no function from AGG_FUNCS. Any case that cannot be decided
     * returns false, which sends validation down the aggregate path.
     */
    private static boolean isFinalDetailQuery(List<SolutionStepItem> steps) {
        if (CollectionUtils.isEmpty(steps)) return false;

        // 0) 找末端的实际查询步骤（跳过 datasetType=step 的步骤）
        SolutionStepItem s = null;
        // Scanning backwards means the last real query step decides, even when helper steps follow
        // it.
        for (int i = steps.size() - 1; i >= 0; i--) {
            SolutionStepItem cur = steps.get(i);
            if (cur == null || cur.getDatasetObject() == null) continue;
            String dtype = cur.getDatasetObject().getDatasetType();
            if ("step".equalsIgnoreCase(dtype)) continue;
            s = cur;
            break;
        }
        if (s == null) return false; // 没有有效的实际查询步骤

        // 1) 有分组 => 非明细
        if (!CollectionUtils.isEmpty(s.getGroupby())) return false;

        // 2) 读取 select，若为空则不判；若无 calculate => 明细
        List<SelectItem> selects = s.getSelect();
        if (CollectionUtils.isEmpty(selects)) return false;

        boolean hasCalculate = false;
        for (SelectItem sel : selects) {
            if (sel == null || sel.getDataObject() == null) continue;
            String ct = sel.getDataObject().getContentType();
            if (ct != null && "calculate".equalsIgnoreCase(ct.trim())) {
                hasCalculate = true;
                break;
            }
        }
        // A select with no calculate columns reads raw fields only, so it is a detail query.
        if (!hasCalculate) return true;

        // 3) 有 calculate：检查 computeList[alias] 的 calFunction 是否“聚合函数”
        Map<String, Object> computeList = s.getComputeList();
        if (computeList == null || computeList.isEmpty()) return false; // 无法判定，按非明细处理

        for (SelectItem sel : selects) {
            if (sel == null || sel.getDataObject() == null) continue;
            String ct = sel.getDataObject().getContentType();
            if (ct == null || !"calculate".equalsIgnoreCase(ct.trim())) continue;

            String alias = sel.getDataObject().getAlias();
            // Example: alias "x" with computeList {x:{calFunction:"sum"}} returns false because
            // "SUM" is in AGG_FUNCS; {x:{calFunction:"CONCAT"}} lets the loop continue.
            if (alias == null || alias.trim().isEmpty()) return false;

            Object branch = computeList.get(alias);
            if (branch == null) return false; // 无法确认，按非明细处理
            if (containsAggCalFunction(branch)) return false; // 含聚合 => 非明细
        }
        return true; // 所有 calculate 均为非聚合函数 => 明细
    }

    /**
     * Walks nested maps and collections depth-first and returns true at the first "calFunction"
     * value that, trimmed and uppercased, is in AGG_FUNCS; any other node type counts as no
     * aggregate.
     */
    private static boolean containsAggCalFunction(Object node) {
        if (node == null) return false;

        if (node instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) node;
            for (Map.Entry<?, ?> e : map.entrySet()) {
                Object k = e.getKey();
                Object v = e.getValue();
                if ("calFunction".equals(String.valueOf(k)) && v != null) {
                    // Locale.ROOT keeps the uppercase conversion independent of the server's
                    // default locale.
                    String fn = String.valueOf(v).trim().toUpperCase(Locale.ROOT);
                    if (AGG_FUNCS.contains(fn)) return true;
                }
                if (containsAggCalFunction(v)) return true;
            }
            return false;
        }

        if (node instanceof Collection) {
            for (Object item : (Collection<?>) node) {
                if (containsAggCalFunction(item)) return true;
            }
            return false;
        }
        return false;
    }
}
