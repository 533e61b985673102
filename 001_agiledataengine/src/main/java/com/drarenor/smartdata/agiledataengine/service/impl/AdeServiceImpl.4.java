package com.drarenor.smartdata.agiledataengine.service.impl;

import com.drarenor.app.common.DWApplicationPropertiesUtils;
import com.drarenor.app.service.DWServiceContext;
import com.drarenor.smartdata.agiledataengine.model.ActionParams;
import com.drarenor.smartdata.agiledataengine.model.Context;
import com.drarenor.smartdata.agiledataengine.model.ReportScene;
import com.drarenor.smartdata.agiledataengine.model.Snapshot;
import com.drarenor.smartdata.agiledataengine.model.StructureModel;
import com.drarenor.smartdata.agiledataengine.pojo.BizParams;
import com.drarenor.smartdata.agiledataengine.pojo.DrarenorEocCompanyInfo;
import com.drarenor.smartdata.agiledataengine.pojo.DrarenorEocUserInfo;
import com.drarenor.smartdata.agiledataengine.pojo.PullData;
import com.drarenor.smartdata.agiledataengine.pojo.Scene;
import com.drarenor.smartdata.agiledataengine.service.AdeService;
import com.drarenor.smartdata.agiledataengine.service.EdgeDataService;
import com.drarenor.smartdata.agiledataengine.service.EocService;
import com.drarenor.smartdata.agiledataengine.service.ExecuteEngineService;
import com.drarenor.smartdata.agiledataengine.service.IamService;
import com.drarenor.smartdata.agiledataengine.service.ThemeMapService;
import com.drarenor.smartdata.agiledataengine.util.CollectionUtil;
import com.drarenor.smartdata.agiledataengine.util.JsonUtil;
import com.drarenor.smartdata.agiledataengine.util.StringUtil;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Service("adeService")
public class AdeServiceImpl implements AdeService {

    private static final Logger LOGGER = LoggerFactory.getLogger(AdeServiceImpl.class);

    @Autowired
    private IamService iamService;

    @Autowired
    private ExecuteEngineService executeEngineService;

    @Autowired
    private ThemeMapService themeMapService;

    @Autowired
    private EocService eocService;

    @Autowired
    private EdgeDataService edgeDataService;

    private static final boolean SCENE_FN_SWITCH = Boolean.parseBoolean(DWApplicationPropertiesUtils.getProperty("application", "scene.fn.switch"));

    private static final Map<String, String> TRANS_MAP = new HashMap<>(2);

    /**
     * 根据actionId拉取数据
     */
    private Object getPullDataByActionId(String actionId, String senceCode, BizParams bizParams, ActionParams findActionParam, Map<String, Object> sysParam
            , Object defaultRecasts) {

        Map<String, Object> pullDataParams = new HashMap<>(5);
        pullDataParams.put("tenantId", bizParams.getTenantId());
        pullDataParams.put("actionId", actionId);
        Map<String, Object> pullingParams = new HashMap<>(2);

        //重铸
        if (!CollectionUtils.isEmpty(bizParams.getRecast())) {
            Map<String, Object> executionRecast = bizParams.getRecast();
            if (executionRecast.keySet().contains(senceCode) && executionRecast.get(senceCode) != null) {
                Map<String, Object> recastAndPullingParam = Context.buildParam(executionRecast.get(senceCode), bizParams.getParam(), findActionParam, defaultRecasts, bizParams, bizParams.getEocMaps());
                pullingParams = (Map<String, Object>) recastAndPullingParam.get("param");
                bizParams.setDataDescription((Map<String, Object>) recastAndPullingParam.get("dataDescription"));
                executionRecast.put(senceCode.concat(actionId), recastAndPullingParam.get("recast"));
            }
        }

        if (!CollectionUtils.isEmpty(bizParams.getDataDescription())) {
            pullDataParams.put("dataDescription", bizParams.getDataDescription());
        } else {
            pullDataParams.put("dataDescription", Maps.newHashMapWithExpectedSize(4));
        }

        //权限参数
        Map<Object, Object> permissionMap = new HashMap<>(4);
        permissionMap.put("rows", buildPermissionsParam(bizParams.getTenantId(), bizParams.getUserToken(), bizParams.getLocale(), "appData", actionId, bizParams.getSceneAppCode(), bizParams));
        ((Map<Object, Object>) pullDataParams.get("dataDescription")).put("permissions", permissionMap);
        ((Map<Object, Object>) pullDataParams.get("dataDescription")).put("productLineInfo", bizParams.getProductLineInfo());
        pullDataParams.put("sysParam", sysParam);
        pullDataParams.put("param", pullingParams);

        // 填补screen参数
        if (bizParams.isHasScreen()) {
            Map<String, Object> screen = bizParams.getScreen();
            if (!CollectionUtils.isEmpty(screen)) {
                Map<String, Object> merged = new HashMap<>(4);
                List<Map<String, Object>> eocMapsFromScreen = (List<Map<String, Object>>) screen.get("eocMaps");

                if (!CollectionUtils.isEmpty(eocMapsFromScreen)) {
                    for (Object element : eocMapsFromScreen) {
                        if (!(element instanceof Map)) {
                            continue;
                        } else {
                            Map<String, Object> source = (Map<String, Object>) element;
                            Map<String, Object> converted = new HashMap<>(source.size());
                            source.forEach((key, value) -> converted.put(TRANS_MAP.getOrDefault(key, key), value));

                            if (!converted.isEmpty()) {
                                merged.putAll(converted);
                                break;
                            }
                        }
                    }
                }

                Map<String, Object> fixedParams = (Map<String, Object>) screen.get("fixedParams");

                if (!CollectionUtils.isEmpty(fixedParams)) {
                    merged.putAll(fixedParams);
                }

                if (!merged.isEmpty()) {
                    pullingParams.putAll(merged);
                }
            }
        }

        pullDataParams.put("eocMaps", bizParams.getEocMaps() == null ? Collections.emptyMap() : bizParams.getEocMaps());

        pullDataParams.put("roles", bizParams.getRoles() == null ? Collections.emptyList() : bizParams.getRoles());

        if (bizParams != null && !MapUtils.isEmpty(bizParams.getParam()) && !MapUtils.isEmpty(pullingParams)) {
            bizParams.getParam().putAll(pullingParams);
        }

        return executeEngineService.getPullData(bizParams.getUserToken(), bizParams.getLocale(), bizParams.getTenantId(), bizParams.getMessageId(), pullDataParams);
    }

    /**
     * 权限校验
     */
    private void permissionCheck(BizParams bizParams) {
        CompletableFuture<Void> resultCompletableFuture =
                CompletableFuture.supplyAsync(() -> iamService.getRoleListByUser(bizParams.getTenantId(), bizParams.getLocale(), bizParams.getUserToken(),
                        bizParams.getUserId()))
                        .thenAcceptBoth(CompletableFuture.supplyAsync(() -> eocService.getUserInfoByIds(bizParams.getTenantId(), bizParams.getLocale(),
                                        bizParams.getUserToken(), Arrays.asList(bizParams.getUserId()))),
                                (r1, r2) -> {
                                    List<String> roleIds = r1.stream().peek(e1 -> {
                                        if ("superadmin".equals(e1.getId())) {
                                            bizParams.setSuperAdmin(true);

                                        }
                                        if (StringUtil.isBlank(bizParams.getTenantSid()) && StringUtil.isNotBlank(e1.getTenantSid())) {
                                            bizParams.setTenantSid(e1.getTenantSid());
                                        }
                                    }).map(m -> m.getId()).collect(Collectors.toList());

                                    List<String> iamUserCompanyIds = new ArrayList<>();
                                    List<Map<String, Object>> iamEocMaps = r2.stream()
                                            .map(DrarenorEocUserInfo::getDepts)
                                            .flatMap(Collection::stream)
                                            .peek(i -> {
                                                if (Objects.nonNull(i.get("corpId"))) {
                                                    iamUserCompanyIds.add((String) i.get("corpId"));
                                                }
                                            })
                                            .map(m -> {
                                                Map<String, Object> newMap = new HashMap<>(4);
                                                newMap.put("eocCompanyId", m.get("corpId"));
                                                newMap.put("eocCompanyName", m.get("corpName"));
                                                return newMap;
                                            }).collect(Collectors.toList());

                                    if (bizParams.isSuperAdmin()) {
                                        List<DrarenorEocCompanyInfo> compInfos =
                                                eocService.getCompInfoBySuperAdmin(bizParams.getTenantId(), bizParams.getLocale(), bizParams.getUserToken());

                                        iamEocMaps.clear();
                                        iamUserCompanyIds.clear();
                                        compInfos.stream().forEach(e1 -> {
                                            Map<String, Object> newMap = new HashMap<>(4);
                                            newMap.put("eocCompanyId", e1.getId());
                                            newMap.put("eocCompanyName", e1.getName());

                                            iamEocMaps.add(newMap);
                                            iamUserCompanyIds.add(e1.getId());
                                        });
                                    }

                                    if (!bizParams.isDataSetV2()) {
                                        List<Map<String, Object>> edgeDBTypeInfo = edgeDataService.getEdgeDBTypeInfo(bizParams.getTenantId(),
                                                bizParams.getLocale(), bizParams.getUserToken(), bizParams.getTenantSid());
                                        bizParams.setEdgeInfo(edgeDBTypeInfo);
                                        if (!CollectionUtils.isEmpty(edgeDBTypeInfo)) {
                                            edgeDBTypeInfo.stream().findAny()
                                                    .ifPresent(info -> {
                                                        if (!"single".equalsIgnoreCase((String) info.get("chatBIMode"))) {
                                                            bizParams.setMultiDataSource(true);
                                                        }
                                                    });
                                        }
                                    }

                                    LOGGER.info("AdeServiceImpl#fillRoleAndEocMaps remote response eocMaps ：{}", iamEocMaps);
                                    bizParams.setRoles(roleIds);
                                    if (!CollectionUtil.isEmpty(bizParams.getEocMaps())) {
                                        List<Map<String, Object>> intersectionMaps = bizParams.getEocMaps().stream()
                                                .filter(m -> iamUserCompanyIds.contains(m.get("eocCompanyId")))
                                                .collect(Collectors.toList());
                                        bizParams.setEocMaps(intersectionMaps);
                                    } else {
                                        bizParams.setEocMaps(iamEocMaps);
                                    }
                                    LOGGER.info("AdeServiceImpl#fillRoleAndEocMaps roles :{}, eocMaps ：{}", roleIds, bizParams.getEocMaps());
                                }).thenRunAsync(() -> {
                            if (!bizParams.isDataSetV2()) {
                                fillProductLineInfo(bizParams);

                                if ((bizParams.isMultiDataSource() && CollectionUtil.isEmpty(bizParams.getEocMaps()))
                                        || bizParams.isSuperAdmin() || !SCENE_FN_SWITCH) {
                                    return;
                                }
                            } else {
                                if (bizParams.isSuperAdmin() || !SCENE_FN_SWITCH) {
                                    return;
                                }
                            }


                            List<Map<String, Object>> resultL = themeMapService.queryPermissionSceneByCode(bizParams.getTenantId(),
                                    bizParams.getUserToken(),
                                    bizParams.getLocale(),
                                    (List) StructureModel.handleQueryPermissionParam(bizParams),
                                    bizParams.getUserId());
                            LOGGER.info("AdeServiceImpl#fillRoleAndEocMaps km scene permission reulst：{}", resultL);

                            resultL.stream().forEach(m -> {
                                if (Objects.nonNull(bizParams.getSceneCode()) && bizParams.getSceneCode().equalsIgnoreCase((String) m.get("code"))
                                        || Objects.nonNull(bizParams.getMetricIds()) && bizParams.getMetricIds().contains((String) m.get("code"))
                                        || Objects.nonNull(bizParams.getDatasetIds()) && bizParams.getDatasetIds().contains((String) m.get("code"))) {

                                    bizParams.setHasAuthorized((Boolean) m.get("isAuthorized"));
                                    bizParams.setPatternArguments(Arrays.asList(Optional.ofNullable((Map<String, Object>) m.get("language"))
                                            .map(item -> (Map<String, Object>) item.get("sceneTitle"))
                                            .map(p -> (String) p.get(bizParams.getLocale()))
                                            .orElse(null != m.get("sceneTitle") ? String.valueOf(m.get("sceneTitle")) : "")));
                                }
                            });
                        });
        try {
            resultCompletableFuture.get(12, TimeUnit.SECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            LOGGER.error("AdeServiceImpl#fillRoleAndEocMaps overtime");
        }
    }

    /**
     * 新增产品线信息
     */
    private void fillProductLineInfo(BizParams bizParams) {
        if (CollectionUtils.isEmpty(bizParams.getEdgeInfo())) {
            bizParams.setProductLineInfo(null);
            LOGGER.error("地端无产品信息");
            return;
        }
        // 没有产品线信息就默认为erp
        if (CollectionUtils.isEmpty(bizParams.getProductLineInfo())) {
            Map<String, Object> productLineInfo = Maps.newHashMap();
            productLineInfo.put("productLine", "ERP");
            bizParams.setProductLineInfo(Lists.newArrayList(productLineInfo));
        }
        AtomicReference<Boolean> isHasProductLine = new AtomicReference<>(true);
        // 组装 地端根据产品线组装产品线信息
        Map<String, List<Map<String, Object>>> productCodes = bizParams.getEdgeInfo().stream()
                .collect(Collectors.groupingBy(map -> MapUtils.getString(map, "chatBIProductLine", "")));
        List<String> companyList = Lists.newArrayList();
        if (!CollectionUtils.isEmpty(bizParams.getEocMaps())) {
            companyList = bizParams.getEocMaps().stream().map(map -> MapUtils.getString(map, "eocCompanyId")).collect(Collectors.toList());
        }
        List<String> missingProductLineInfos = Lists.newArrayList();
        List<Map<String, Object>> hasProductLineInfos = Lists.newArrayList();
        List<String> finalCompanyList = companyList;
        bizParams.getProductLineInfo().stream().forEach(productLineInfo -> {
            String productCodeLine = MapUtils.getString(productLineInfo, "productLine");
            List<Map<String, Object>> productLineInfoList = productCodes.get(productCodeLine);
            if (CollectionUtils.isEmpty(productLineInfoList)) {
                isHasProductLine.set(false);
                missingProductLineInfos.add(productCodeLine);
            } else {
                // 中心多源需要判断公司
                if (bizParams.isMultiDataSource()) {
                    boolean isNotExist = productLineInfoList.stream().anyMatch(product -> finalCompanyList.contains(MapUtils.getString(product, "chatBIEocCompanyId")));
                    if (!isNotExist) {
                        isHasProductLine.set(false);
                        missingProductLineInfos.add(productCodeLine);
                        LOGGER.error("地端无此公司信息");
                        return;
                    }
                }
                productLineInfoList.stream().forEach(item -> {
                    Map<String, Object> productLineInfoMap = Maps.newHashMap();
                    productLineInfoMap.put("productLine", MapUtils.getString(item, "chatBIProductLine"));
                    productLineInfoMap.put("productCode", MapUtils.getString(item, "chatBIProductCode"));
                    productLineInfoMap.put("dbType", MapUtils.getString(item, "dbType"));
                    hasProductLineInfos.add(productLineInfoMap);
                });
            }
        });
        if (!isHasProductLine.get()) {
            LOGGER.error("缺失的产品权限:{}", JsonUtil.getJsonString(missingProductLineInfos));
            bizParams.setProductLineInfo(null);
            bizParams.setMissingProductLineInfos(missingProductLineInfos);
            return;
        }
        bizParams.setProductLineInfo(hasProductLineInfos);
    }

    /**
     * 根据快照构建screen上下文及pullData
     */
    @Override
    public Snapshot buildScreenContextBySnapshot(Context context, ReportScene reportScene, String snapshotId) {
        BizParams bizParams = context.getBizParams();
        if (StringUtil.isBlank(bizParams.getRequestPerson())) {
            bizParams.setRequestPerson((String) DWServiceContext.getContext().getProfile().get("userId"));
            bizParams.setRequestPersonName((String) DWServiceContext.getContext().getProfile().get("username"));
        }
        Scene scene = Optional.ofNullable(context.getScene()).orElseGet(() -> {
            Scene scene1 = new Scene();
            context.setScene(scene1);
            return scene1;
        });
        //设置snapshot参数
        Snapshot snapshot = new Snapshot();
        if (!StringUtils.hasLength(snapshotId)) {
            snapshotId = snapshot.setSnapshotId(bizParams.getTenantId(), (bizParams.getRuleId() == null ? "" : bizParams.getRuleId())
                    , CollectionUtils.isEmpty(context.getBizParams().getEocMaps()) ? null : context.getBizParams().getEocMaps().get(0));
        }
        snapshot.setSnapshotId(snapshotId);
        List<PullData> pullDatas = context.getPullData();
        List<PullData> newPullDatas = new ArrayList<>(4);

        PullData pullData = pullDatas.get(0);
        String actionId = pullData.getActionId();
        scene.processingWhat(scene, "realTimeQuery", actionId);

        Map<String, Object> sysActionParam = new HashMap<>(4);
        if (context.getSysParam() != null) {
            sysActionParam = context.getSysParam();
        }
        if (!CollectionUtil.isEmpty(bizParams.getQuerySchema())) {
            PullData newPullData = getBmdData(bizParams, reportScene);
            if (newPullData == null) {
                context.setCode("bmd_service_error");
                snapshot.setContext(context);
                return snapshot;
            }
            newPullDatas.add(newPullData);
        } else {
            if (StringUtil.isBlank(actionId)) {
                context.setCode("empty_actionId");
                snapshot.setContext(context);
                return snapshot;
            }
            newPullDatas = buildDataByActionId(actionId, bizParams, sysActionParam, reportScene);
            if (!CollectionUtils.isEmpty(newPullDatas) && newPullDatas.get(0).getErrorCodeDto() != null) {
                return buildErrorSnapshot(context, snapshot, newPullDatas);
            }
        }
        context.setPullData(newPullDatas);
        snapshot.setContext(context);
        return snapshot;
    }

    private Snapshot buildErrorSnapshot(Context context, Snapshot snapshot, List<PullData> newPullDatas) {
        context.setErrorCode(newPullDatas.get(0).getErrorCodeDto().getErrorCode());
        context.setErrorMessage(newPullDatas.get(0).getErrorCodeDto().getMessage());
        snapshot.setContext(context);
        return snapshot;
    }

    /**
     * 根据用户分公司授权和产品线获取行级权限信息
     */
    private List<Object> buildPermissionsParam(String tenantId, String userToken,
                                               String locale, String appData,
                                               String actionId, String sysId, BizParams bizParams) {
        List<Object> list = new ArrayList<>();
        if (!bizParams.isDataSetV2() && !bizParams.isDataSetV1()) {
            Map<String, Object> productLineInfo = Maps.newHashMap();
            // 没有产品线信息就默认为erp
            if (CollectionUtils.isEmpty(bizParams.getProductLineInfo())) {
                productLineInfo.put("productLine", "ERP");
                bizParams.setProductLineInfo(Lists.newArrayList(productLineInfo));
            }
            // 用户有的权限产品线进行组装权限信息
            for (Map<String, Object> stringObjectMap : bizParams.getProductLineInfo()) {
                Map<String, Object> rowItems = Maps.newHashMapWithExpectedSize(8);
                String pdCode = (String) stringObjectMap.get("productLine");
                rowItems.put("productCode", stringObjectMap.get("productCode"));
                rowItems.put("productLine", pdCode);
                // 根据产品线类型进行获取行级权限
                if (SCENE_FN_SWITCH) {
                    rowItems.put(
                            "row",
                            // 取rowPermission
                            Optional.ofNullable(iamService.queryRowDataPermission(tenantId,
                                            userToken,
                                            locale,
                                            appData,
                                            actionId, sysId, pdCode, StructureModel.METRIC.getModel()))
                                    .filter(item -> item.containsKey("rowPermission"))
                                    .map(item -> item.get("rowPermission"))
                                    .orElse(new HashMap<>(1))
                    );
                }
                list.add(rowItems);
            }
        } else {
            List<String> datasetIds = bizParams.getDatasetIds();
            for (String datasetId : datasetIds) {
                if (SCENE_FN_SWITCH) {
                    list.add(
                            Optional.ofNullable(iamService.queryRowDataPermission(tenantId, userToken,
                                            locale,
                                            appData,
                                            datasetId, sysId, "", StructureModel.DATASET.getModel()))
                                    .filter(item -> item.containsKey("rowPermission"))
                                    .map(item -> item.get("rowPermission"))
                                    .orElse(new HashMap<>(1))
                    );
                }
            }
        }
        return list;
    }

}
