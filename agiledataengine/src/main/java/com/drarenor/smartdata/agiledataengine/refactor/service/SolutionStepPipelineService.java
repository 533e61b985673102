/*
 * Runs a solution request end to end: it builds one ExecuteContext from the input, parses the
 * input into steps, builds a plan for every step, then executes the steps in list order and merges
 * each step's CubeInfo entries into the context by cubeId. The executor writes each step's data
 * and cubes into the shared context under the step's alias, and later steps and the final result
 * read them back from there. The response takes its rows from the last step's alias and its cubes
 * from the merged list, and the list is emptied if it spans more than one cubeId.
 */
package com.drarenor.smartdata.agiledataengine.refactor.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.drarenor.app.service.DWServiceContext;
import com.drarenor.smartdata.agiledataengine.model.input.SolutionStepInput;
import com.drarenor.smartdata.agiledataengine.pojo.Dataset;
import com.drarenor.smartdata.agiledataengine.pojo.cube.CubeInfo;
import com.drarenor.smartdata.agiledataengine.pojo.solutionstep.SolutionStepResult;
import com.drarenor.smartdata.agiledataengine.refactor.context.ExecuteContext;
import com.drarenor.smartdata.agiledataengine.refactor.pojo.Step;
import com.drarenor.smartdata.agiledataengine.refactor.service.execute.IExecutor;
import com.drarenor.smartdata.agiledataengine.refactor.service.helper.NewCubeInfoHelper;
import com.drarenor.smartdata.agiledataengine.refactor.service.holder.ExecuteContextHolder;
import com.drarenor.smartdata.agiledataengine.refactor.service.holder.StepHolder;
import com.drarenor.smartdata.agiledataengine.refactor.service.parser.ISolutionStepParser;
import com.drarenor.smartdata.agiledataengine.refactor.service.plan.IPlanCreator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SolutionStepPipelineService {
    private static final Logger LOGGER = LoggerFactory.getLogger(SolutionStepPipelineService.class);

    @Autowired
    private ISolutionStepParser parser;

    @Autowired
    private IPlanCreator creator;

    @Autowired
    private IExecutor executor;

    /**
     * Plans are built for all steps before any step runs, so a planning failure stops the request
     * before any data is fetched. The parser must return at least one step, because the last
     * step's alias is read after execution. StepHolder is cleared in the finally block on both
     * success and failure, so the step stored for this thread does not carry over into the next
     * request.
     */
    public SolutionStepResult executeSolutionSteps(SolutionStepInput solutionStepInput) {
        try {
            // 1. 初始化 ExecuteContext
            ExecuteContext executeContext = initializeExecuteContext(solutionStepInput);
            // The context is registered in ExecuteContextHolder before parsing, so the parser,
            // plan creator and executor can reach it without being passed it.
            ExecuteContextHolder.setContext(executeContext);
            // 2. 解析步骤列表
            List<Step> steps = parser.parse(solutionStepInput);

            // 3. 构建查询计划
            steps.forEach(it -> creator.build(it));

            // 4. 按顺序执行每个步骤
            steps.forEach(step -> {
                // 存储当前 Step
                StepHolder.setStep(step);
                // 5. 执行步骤，data 和 cube 都存储到 context 中
                executor.exec(executeContext, step);

                // 6. 收集步骤的 CubeInfo（从 context 中读取当前步骤生成的 CubeInfo）
                List<CubeInfo> stepCubeInfos = NewCubeInfoHelper.buildCubeInfoList(executeContext, step);

                // 7. 对新生成的 cubeInfoList 进行 cubeId 去重，避免重复
                if (CollectionUtils.isNotEmpty(stepCubeInfos)) {
                    // 获取已存在的 cubeId 集合
                    Set<String> existingCubeIds = executeContext.getCubeInfoList().stream()
                        .map(CubeInfo::getCubeId)
                        .filter(Objects::nonNull)
                        .collect(Collectors.toSet());
                    
                    // 过滤出新的、不重复的 cubeInfoList
                    List<CubeInfo> newCubeInfos = stepCubeInfos.stream()
                        .filter(cubeInfo -> cubeInfo != null && cubeInfo.getCubeId() != null)
                        .filter(cubeInfo -> !existingCubeIds.contains(cubeInfo.getCubeId()))
                        .collect(Collectors.toList());
                    
                    // existingCubeIds is built once, before this step's list is filtered. An entry
                    // whose cubeId already exists in the context is dropped, and entries with a
                    // null cubeId are never added. Two entries with the same new cubeId in one
                    // step both pass.
                    if (CollectionUtils.isNotEmpty(newCubeInfos)) {
                        executeContext.addAllCubeInfos(newCubeInfos);
                    }
                }
            });

            // 8. 获取最后一个步骤的 Data（从 context 中读取）
            Step lastStep = steps.get(steps.size() - 1);
            // Only the last step's alias supplies the returned rows, so earlier steps matter only
            // through what they leave in the context.
            Object dataResult = executeContext.getData(lastStep.getAlias());
            // A null result becomes an empty JSONArray. Any other value must be a List, because it
            // is cast before it is copied.
            JSONArray resultArray = new JSONArray(
                    (List) Optional.ofNullable((List<?>) dataResult).orElse(Collections.emptyList()));

            // 9. 处理并过滤 CubeInfoList
            List<CubeInfo> cubeInfoList = processCubeInfoList(executeContext, steps);

            // 10. 构建并返回 SolutionStepResult
            SolutionStepResult result = new SolutionStepResult();
            result.setData(resultArray);
            result.setCubes(cubeInfoList);
            return result;
        } finally {
            // 清理 StepHolder 中的 Step
            StepHolder.clear();
        }
    }

    /**
     * 处理并过滤 CubeInfoList：
     * 1. 如果存在多个不同的 cubeId，返回空列表
     * 2. 使用 NewCubeInfoHelper 的匹配方法进行匹配
     * 3. 过滤掉没有 originalName 的 CubeInfo
     * 
     * @param executeContext 执行上下文
     * @param steps 执行步骤列表
     * @return 处理后的 CubeInfo 列表
     */
    private List<CubeInfo> processCubeInfoList(ExecuteContext executeContext, List<Step> steps) {
        // Works on the list held by the context. The checks run in a fixed order: empty list, then
        // more than one cubeId, then originalName matching, then the blank-name filter.
        List<CubeInfo> cubeInfoList = executeContext.getCubeInfoList();
        
        // 1. 检查 cubeInfoList 中是否存在多个不同的 cubeId
        if (CollectionUtils.isEmpty(cubeInfoList)) {
            return Collections.emptyList();
        }
        
        // Null cubeIds are not counted. For example, ids [A, A, null] give a count of 1 and
        // processing goes on, while [A, B] give 2 and the method returns an empty list.
        long distinctCubeIdCount = cubeInfoList.stream()
            .map(CubeInfo::getCubeId)
            .filter(Objects::nonNull)
            .distinct()
            .count();
        
        if (distinctCubeIdCount > 1) {
            LOGGER.info("CubeInfoList 中包含 {} 个不同的 cubeId，返回空列表", distinctCubeIdCount);
            return Collections.emptyList();
        }
        
        // 2. 使用 NewCubeInfoHelper 的匹配方法进行匹配
        NewCubeInfoHelper.matchAllOriginalNames(cubeInfoList, steps);
        LOGGER.info("已完成 {} 个 CubeInfo 的 originalName 匹配", cubeInfoList.size());
        
        // 3. 过滤掉没有 originalName 的 CubeInfo
        int originalSize = cubeInfoList.size();
        // An entry is kept only when its current level has an originalName that is not blank after
        // trimming. A null entry, a missing level, a null name or a name such as "  " is dropped.
        cubeInfoList = cubeInfoList.stream()
            .filter(cubeInfo -> cubeInfo != null 
                && cubeInfo.getCurrentLevel() != null
                && cubeInfo.getCurrentLevel().getOriginalName() != null
                && !cubeInfo.getCurrentLevel().getOriginalName().trim().isEmpty())
            .collect(Collectors.toList());
        int filteredSize = cubeInfoList.size();
        LOGGER.info("已过滤 {} 个没有 originalName 的 CubeInfo，剩余 {} 个", 
            originalSize - filteredSize, filteredSize);
        
        return cubeInfoList;
    }

    /**
     * Tenant, token, eocMaps and sysParam are always set. Permissions, roles, product line info
     * and dataset mappings are filled only from keys that are present in the extension object.
     */
    private ExecuteContext initializeExecuteContext(SolutionStepInput input) {
        ExecuteContext context = new ExecuteContext();
        context.setTenantId(input.getTenantId());
        // The token comes from the header of the current service request, not from the input, so
        // this needs an active DWServiceContext.
        context.setToken((String) DWServiceContext.getContext().getRequestHeader().get("token"));
        context.setEocMaps(input.getEocMaps());
        context.setParam(input.getSysParam());
        // Download is true only when sysParam has a "download" key and its value is Boolean true.
        // If the key is missing, the value is false.
        context.setDownload(input.getSysParam().containsKey("download") && (Boolean) input.getSysParam().get("download"));
        
        // If the extension is missing or empty, the context is returned without permissions,
        // roles, product line info or dataset mappings.
        if (input.getExtension() == null || input.getExtension().isEmpty()) {
            return context;
        }
        
        if (input.getExtension().containsKey("permissions")) {
            JSONObject permissions = input.getExtension().getJSONObject("permissions");
            // When permissions are present, roles become the "roles" array converted to strings,
            // or an empty list if that key is absent. This way a present permissions block never
            // leaves roles unset.
            context.setPermissions(permissions.getJSONArray("rows"));
            if (permissions.containsKey("roles")) {
                context.setRoles(permissions.getJSONArray("roles").toJavaObject(new TypeReference<List<String>>() {
                }));
            } else {
                context.setRoles(new ArrayList<>());
            }
        }
        if (input.getExtension().containsKey("productLineInfo")) {
            context.setProductLineInfo(input.getExtension().getJSONArray("productLineInfo"));
        }
        if (input.getExtension().containsKey("datasets")) {
            JSONArray datasets = input.getExtension().getJSONArray("datasets");
            // fieldMapping is created only if it is missing. An existing mapping is kept.
            if (context.getFieldMapping() == null) {
                context.setFieldMapping(new JSONObject());
            }
            List<JSONObject> javaObject = datasets.toJavaObject(new TypeReference<List<JSONObject>>() {
            });
            // Each dataset entry is stored twice under its datasetId: once as a Dataset built from
            // its model, query and cube fields, and once as its "dictionary" array in the
            // dictionary mapping.
            javaObject.forEach(datasetInfo -> {
                String datasetId = datasetInfo.getString("datasetId");
                String modelId = datasetInfo.getString("modelId");
                String modelCode = datasetInfo.getString("modelCode");
                Integer queryMode = datasetInfo.getInteger("queryMode");
                JSONObject mappingFields = datasetInfo.getJSONObject("mappingFields");
                String cubeId = datasetInfo.getString("cubeId");
                context.getDATASET_MAPPING().put(datasetId, new Dataset(datasetId, modelId, modelCode, queryMode, mappingFields, cubeId));
                context.getDatasetDictionaryMapping().put(datasetId, datasetInfo.getJSONArray("dictionary"));
            });
        }

        return context;
    }


}
