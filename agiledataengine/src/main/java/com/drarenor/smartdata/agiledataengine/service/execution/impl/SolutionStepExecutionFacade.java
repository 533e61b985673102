/*
 * Answers metric requests: execute validates the input, runs the solution-step pipeline, maps
 * coded values in the returned rows to their dictionary descriptions, and adds cube and optional
 * debug data to a JSON response. export builds a SolutionStepContext from the input and runs each
 * step through the analyzer and then the manager. It then passes the metrics gathered on the
 * thread to the export facade. Per-request state lives in static ThreadLocals that other code
 * reaches through the static accessors at the end. execute and export clear their ThreadLocals in
 * finally blocks, so that state lasts for one call on one thread.
 */
package com.drarenor.smartdata.agiledataengine.service.execution.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.drarenor.app.service.DWServiceContext;
import com.drarenor.smartdata.agiledataengine.core.container.SolutionStepContext;
import com.drarenor.smartdata.agiledataengine.dto.ActionExecutionDto;
import com.drarenor.smartdata.agiledataengine.dto.DebugDto;
import com.drarenor.smartdata.agiledataengine.dto.ExportDataDto;
import com.drarenor.smartdata.agiledataengine.model.input.ExportInput;
import com.drarenor.smartdata.agiledataengine.model.input.SolutionStepInput;
import com.drarenor.smartdata.agiledataengine.pojo.Dataset;
import com.drarenor.smartdata.agiledataengine.pojo.cube.CubeInfo;
import com.drarenor.smartdata.agiledataengine.pojo.solutionstep.DataObject;
import com.drarenor.smartdata.agiledataengine.pojo.solutionstep.Select;
import com.drarenor.smartdata.agiledataengine.pojo.solutionstep.SolutionStep;
import com.drarenor.smartdata.agiledataengine.pojo.solutionstep.SolutionStepResult;
import com.drarenor.smartdata.agiledataengine.pojo.trans.Metric;
import com.drarenor.smartdata.agiledataengine.pojo.trans.SolutionStepMetric;
import com.drarenor.smartdata.agiledataengine.refactor.context.ExecuteContext;
import com.drarenor.smartdata.agiledataengine.refactor.service.SolutionStepPipelineService;
import com.drarenor.smartdata.agiledataengine.refactor.service.holder.ExecuteContextHolder;
import com.drarenor.smartdata.agiledataengine.service.analyze.ISolutionStepMetricAnalyzerFacade;
import com.drarenor.smartdata.agiledataengine.service.analyze.impl.SolutionStepManager;
import com.drarenor.smartdata.agiledataengine.service.execution.ISolutionStepExecutionFacade;
import com.drarenor.smartdata.agiledataengine.service.export.IExportFacade;
import com.drarenor.smartdata.agiledataengine.util.LogUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring creates one shared instance of this bean with the default scope, so state that belongs to
 * a single request is kept in the static ThreadLocals below and not in instance fields.
 */
@Service
public class SolutionStepExecutionFacade implements ISolutionStepExecutionFacade {

    private static final Logger LOGGER = LoggerFactory.getLogger(SolutionStepExecutionFacade.class);

    /**
     * 存放 SolutionStepMetric 的 ThreadLocal
     */
    private static final ThreadLocal<List<SolutionStepMetric>> metricLocal = new ThreadLocal<List<SolutionStepMetric>>();
    /**
     * Holds a per-thread map that is written and read only through setTransDataMap and
     * getTransDataMap. No getter creates it on demand, so it stays null until set. execute removes
     * it in its finally block.
     */
    private static final ThreadLocal<Map<String, Object>> transDataLocal = new ThreadLocal<>();

    /**
     * Holds the metrics collected while export runs its steps. export reads it directly, without
     * the lazy getter, so the value is null if no step stored a list. export removes it in its
     * finally block.
     */
    private static final ThreadLocal<List<Metric>> exportMetricLocal = new ThreadLocal<>();

    /**
     * 记录debug信息 的 ThreadLocal
     */
    private static final ThreadLocal<List<DebugDto>> debugDtoListLocal = new ThreadLocal<>();

    /**
     * Set through the setter below. doSolutionStep calls it first for every step, and its analysis
     * decides whether the manager runs.
     */
    private ISolutionStepMetricAnalyzerFacade solutionStepMetricAnalyzerFacade;

    @Autowired
    private IExportFacade exportFacade;

    /**
     * 负责做指标执行
     */
    @Autowired
    private SolutionStepPipelineService solutionStepPipelineService;

    /**
     * @param solutionStepMetricAnalyzerFacade 指标分析引擎
     */
    @Autowired
    public void setSolutionStepMetricAnalyzerFacade(ISolutionStepMetricAnalyzerFacade solutionStepMetricAnalyzerFacade) {
        this.solutionStepMetricAnalyzerFacade = solutionStepMetricAnalyzerFacade;
    }

    private SolutionStepManager solutionStepManager;

    @Autowired
    public void setSolutionStepManager(SolutionStepManager solutionStepManager) {
        this.solutionStepManager = solutionStepManager;
    }

    /**
     * 指标执行外部API
     *
     * @param solutionStepInput InTrans
     * @return OutTrans
     */
    @Override
    public Object execute(SolutionStepInput solutionStepInput) {
        try {
            // Logs the whole input together with the request token read from the service context's
            // headers. The same header lookup is repeated in each log call in this class.
            LOGGER.info(String.format("trans_%s_指标接收的参数:%s \nToken:%s", "SolutionStepExecutionFacade.execute", JSONObject.toJSONString(solutionStepInput), DWServiceContext.getContext().getRequestHeader().get("token")));
            // 获取开始时间
            long startTime = System.currentTimeMillis();

            //检查solutionStepInput段的入参是否符合要求，不符合则提前结束服务执行
            if (!checkSolutionStepParams(solutionStepInput)) {
                return null;
            }
            JSONObject response = new JSONObject();
            
            // 主体逻辑执行部分
            SolutionStepResult solutionStepResult = this.solutionStepPipelineService.executeSolutionSteps(solutionStepInput);

            // 没执行到数据获取
            if (solutionStepResult == null || solutionStepResult.getData() == null) {
                response.put("data", new JSONArray());
                return response;
            }
            JSONArray resultArray = solutionStepResult.getData();
            List<CubeInfo> cubes = solutionStepResult.getCubes();

            long timeTaken = System.currentTimeMillis() - startTime;
            LOGGER.info("执行引擎SolutionStepExecute总耗时 :{}ms", timeTaken);
            LogUtils.buildAgileLog(LogUtils.MODULE_ADE, "analyseSolutionStepDefine", LogUtils.SUCCESS,
                    String.format("指标接收的参数:%s  token:%s", JSONObject.toJSONString(solutionStepInput), DWServiceContext.getContext().getRequestHeader().get("token")),
                    String.format("指标接收的出参:%s ", JSONObject.toJSONString(resultArray)),
                    "如果对返回结果有异议，可以查看后续详细的执行步骤日志");

            //判断是否查询到数据
            if (resultArray != null && resultArray.isEmpty()) {
                LOGGER.info(String.format("trans_%s_指标接收的出参:*未查询到数据* \nToken:%s", "SolutionStepExecutionFacade.execute", DWServiceContext.getContext().getRequestHeader().get("token")));
                response.put("data", new JSONArray());
                return response;
            }
            //整合数据
            ExecuteContext context = ExecuteContextHolder.getContext();
            List<Object> dictionary = context.getDatasetDictionaryMapping().values().stream()
                    .flatMap(Collection::stream)
                    .collect(Collectors.toList());
            response.put("data", doTranslate(resultArray, dictionary));
            if (cubes != null && !cubes.isEmpty()) {
                response.put("cube", cubes);
            }
            // A "debug" key is always added. It holds an empty object unless debug was requested
            // in the parameters.
            response.put("debug", createDebugInfo(context));
            LOGGER.info(String.format("trans_%s_指标接收的出参:%s \nToken:%s", "SolutionStepExecutionFacade.execute", response, DWServiceContext.getContext().getRequestHeader().get("token")));
            return response;
        } catch (Exception exception) {
            LOGGER.error(String.format("trans_%s_指标接收的出参:%s \nToken:%s", "SolutionStepExecutionFacade.execute", exception, DWServiceContext.getContext().getRequestHeader().get("token")));
            throw exception;
        } finally {
            // 为了防止内存泄露，必须在第一个try中的finally中清理ThreadLocal变量
            transDataLocal.remove();
            debugDtoListLocal.remove();
            metricLocal.remove();
            // 清理从context获取的信息
            ExecuteContextHolder.clear();
        }
    }

    /**
     * Replaces coded values in the rows with their descriptions, in place, and returns the same
     * array. Each dictionary entry needs a "name" (the column key) and an "enums" array of
     * value/description pairs. Example: entry {name:"status", enums:[{value:"1",
     * description:"Open"}]} turns row {status:1} into {status:"Open"}, because the value is
     * matched through toString. A value with no matching enum becomes null. Null values and
     * columns without a dictionary are left as they are.
     */
    private JSONArray doTranslate(JSONArray dataCenterData, List<Object> dictionary) {
        if (!CollectionUtils.isEmpty(dictionary) && !CollectionUtils.isEmpty(dataCenterData)) {
            // Round-trips the dictionary through JSON so that each entry can be read as a
            // JSONObject, whatever its original type.
            JSONArray dic = JSONArray.parseArray(JSONObject.toJSONString(dictionary));
            Map<String, JSONObject> allDicMap = new HashMap<>();
            dic.stream().forEach(p -> {
                JSONArray enums = ((JSONObject) p).getJSONArray("enums");
                String name = ((JSONObject) p).getString("name");
                JSONObject dicMap = new JSONObject();
                enums.forEach(q -> {
                    JSONObject enumItem = (JSONObject) q;
                    dicMap.put(enumItem.getString("value"), enumItem.getString("description"));
                });
                // Entries that share a name overwrite each other, so the last entry with a given
                // name is the one used.
                allDicMap.put(name, dicMap);
            });
            dataCenterData.forEach(p -> {
                JSONObject row = (JSONObject) p;
                row.forEach((k, v) -> {
                    if (allDicMap.containsKey(k) && v != null) {
                        // Only replaces the value of a key that already exists, so the key set of
                        // the row does not change while it is being iterated.
                        row.put(k, allDicMap.get(k).get(v.toString()));
                    }
                });
            });
            return dataCenterData;
        } else {
            // An empty or null dictionary leaves the data untouched. Null data becomes an empty
            // array so callers never receive null.
            return (dataCenterData == null) ? new JSONArray() : dataCenterData;
        }
    }

    /**
     * （指标执行moduler）外调接口待判断子SolutionStep是否需要分析，内部根据 metricList 分别调用分析正向分析和父单元分析业务逻辑，
     * 且该接口为全局SolutionStep业务逻辑的主要入口
     *
     * @param solutionStep       单个SolutionStep对象
     * @param context            上下文中需记录每个 SolutionStep 的指标 SolutionStepMetric 需要重分析或子父级关联信息等...
     * @param solutionStepIndex solutionStepList的第n+1个对象
     */
    @Override
    public void doSolutionStep(SolutionStep solutionStep, SolutionStepContext context, int solutionStepIndex) {

        // Analysis must run before execution. It records the step's metric information in the
        // context and sets the needData flag that the check below reads for this step.
        solutionStepMetricAnalyzerFacade.analyseMetric(solutionStep, context, solutionStepIndex);
        // 根据判断结果进行业务逻辑分析
        if (context.isNeedData()) {
            solutionStepManager.executeSolutionStep(solutionStep, solutionStepIndex, context);
        }
    }

    @Override
    public List<ExportDataDto> export(SolutionStepInput solutionStepInput) {
        try {
            LOGGER.info(String.format("trans_%s_接收的参数:%s \nToken:%s", "SolutionStepExecutionFacade.export", JSONObject.toJSONString(solutionStepInput), DWServiceContext.getContext().getRequestHeader().get("token")));
            // A missing or empty step list returns an empty export list instead of failing.
            if (solutionStepInput.getSolutionStep() == null || solutionStepInput.getSolutionStep().isEmpty()) {
                LOGGER.error(String.format("trans_%s_接收的step参数:%s", "SolutionStepExecutionFacade.export", JSONObject.toJSONString(solutionStepInput.getSolutionStep())));
                return new ArrayList<>();
            }

            SolutionStepContext context = createSolutionStepContext(solutionStepInput);
            // Converts the raw JSON steps into SolutionStep objects through a JSON round-trip. The
            // list order sets the index given to each step, from 0 upward.
            List<SolutionStep> solutionStepList = JSONArray.parseArray(JSONObject.toJSONString(solutionStepInput.getSolutionStep()), SolutionStep.class);

            //将jsonSolutionStep表示的SolutionStepList分解成若干个SolutionStep单元处理，并分别放到solution中
            int solutionStepIndex = 0;
            for (SolutionStep solutionStep : solutionStepList) {
                //进行分析组装，取数等操作
                doSolutionStep(solutionStep, context, solutionStepIndex++);

            }

            List<Metric> metricList = exportMetricLocal.get();

            ExportInput exportInput = new ExportInput();
            // The data source and user id are null when sysParam is empty or lacks the key.
            // Otherwise the value is converted with String.valueOf.
            exportInput.setDatasource(solutionStepInput.getSysParam().isEmpty() || !solutionStepInput.getSysParam().containsKey("dataSource") ? null : String.valueOf(solutionStepInput.getSysParam().get("dataSource")));
            exportInput.setMetrics(metricList);
            exportInput.setEocMaps(convertEocMaps(solutionStepInput.getEocMaps()));
            exportInput.setPermissions(JSONObject.parseObject(JSONObject.toJSONString(context.getPermissions())));
            exportInput.setUserId(solutionStepInput.getSysParam().isEmpty() || !solutionStepInput.getSysParam().containsKey("userId") ? null : String.valueOf(solutionStepInput.getSysParam().get("userId")));
            exportInput.setTenantId(solutionStepInput.getTenantId());
            // Dataset mode is on only when metricType equals "dataset", ignoring case. A missing
            // metricType gives false.
            exportInput.setDataset("dataset".equalsIgnoreCase((String) solutionStepInput.getSysParam().get("metricType")));

            return exportFacade.exportData(exportInput);
        } catch (Exception ex) {
            throw ex;
        } finally {
            exportMetricLocal.remove();
            metricLocal.remove();
        }
    }

    /**
     * Builds the analysis context from the input. eocMaps holds the converted non-empty maps.
     * eocMap is the first raw map, even if it is empty, or an empty map when there are none.
     * download defaults to false when sysParam lacks the key. Permissions, roles, product-line
     * info and datasets are read only when the extension object is present and non-empty.
     */
    private SolutionStepContext createSolutionStepContext(SolutionStepInput solutionStepInput) {
        SolutionStepContext context = new SolutionStepContext();
        context.setTenantId(solutionStepInput.getTenantId());
        context.setEocMaps(this.convertEocMaps(solutionStepInput.getEocMaps()));

        context.setEocMap(solutionStepInput.getEocMaps() == null || solutionStepInput.getEocMaps().isEmpty() ? new HashMap<>() : solutionStepInput.getEocMaps().get(0));
        context.setParam(solutionStepInput.getSysParam());
        context.setToken((String) DWServiceContext.getContext().getRequestHeader().get("token"));
        context.setDownload(solutionStepInput.getSysParam().containsKey("download") ? (boolean) (solutionStepInput.getSysParam().get("download")) : false);
        if (solutionStepInput.getExtension() != null && !solutionStepInput.getExtension().isEmpty()) {
            if (solutionStepInput.getExtension().containsKey("permissions")) {
                JSONObject permissions = solutionStepInput.getExtension().getJSONObject("permissions");
                context.setPermissions(permissions
                        .toJavaObject(new TypeReference<Map<String, Object>>() {
                        }));
                // Roles are set only inside the permissions branch. Without "permissions" in the
                // extension, roles stay as the context leaves them by default.
                if (permissions.containsKey("roles")) {
                    context.setRoles(permissions.getJSONArray("roles").toJavaObject(new TypeReference<List<String>>() {
                    }));
                } else {
                    context.setRoles(new ArrayList<>());
                }
            }
            if (solutionStepInput.getExtension().containsKey("productLineInfo")) {
                context.setProductLineInfo(solutionStepInput.getExtension().getJSONArray("productLineInfo"));
            }
            if (!solutionStepInput.getExtension().isEmpty() && solutionStepInput.getExtension().containsKey("datasets")) {
                JSONArray datasets = solutionStepInput.getExtension().getJSONArray("datasets");
                List<JSONObject> javaObject = datasets.toJavaObject(new TypeReference<List<JSONObject>>(){});
                initDatasetInfo(javaObject, context);
            }
        }
        return context;
    }

    /**
     * Registers each dataset under its datasetId in the dataset mapping and stores its dictionary
     * array under the same id. A repeated datasetId overwrites the earlier entry in both maps.
     */
    private void initDatasetInfo(List<JSONObject> datasets, SolutionStepContext context) {
        datasets.forEach(datasetInfo -> {
            String datasetId = datasetInfo.getString("datasetId");
            String modelId = datasetInfo.getString("modelId");
            String modelCode = datasetInfo.getString("modelCode");
            Integer queryMode = datasetInfo.getInteger("queryMode");
            JSONObject mappingFields = datasetInfo.getJSONObject("mappingFields");
            context.getDATASET_MAPPING().put(datasetId, new Dataset(datasetId, modelId, modelCode, queryMode, mappingFields));
            // 存入数据集对应的字典
            context.getDatasetDictionaryMapping().put(datasetId, datasetInfo.getJSONArray("dictionary"));
        });
    }

    /**
     * Copies each map into a map with Object values. Empty maps are skipped, so the result can be
     * shorter than the input. Example: [{a:"1"}, {}] gives [{a:"1"}]. A null or empty input gives
     * an empty list.
     */
    private List<Map<String, Object>> convertEocMaps(List<Map<String, String>> eocMaps) {
        List<Map<String, Object>> eocMapList = new ArrayList<>();
        if (eocMaps == null || eocMaps.isEmpty()) {
            return eocMapList;
        }
        for (Map<String, String> eocMap : eocMaps) {
            Map<String, Object> objectMap = new HashMap<>();
            if (eocMap.isEmpty()) {
                continue;
            }
            for (String key : eocMap.keySet()) {
                objectMap.put(key, eocMap.get(key));
            }
            eocMapList.add(objectMap);
        }
        return eocMapList;
    }

    /**
     * Utility method for obtain solution step metric data.
     *
     * @param alias solution step metric alias
     * @return data of solution step metric(maybe JSONArray)
     */
    public static Object getMetricData(String alias) {
        // Uses the lazy getter, so the list is never null here. It may still be empty if no step
        // has stored metrics on this thread.
        List<SolutionStepMetric> metrics = getSolutionStepMetrics();
        if (CollectionUtils.isNotEmpty(metrics)) {
            // Only the first metric with a matching alias is considered, even if later entries
            // share that alias.
            Optional<SolutionStepMetric> metricOptional = metrics.stream().filter(solutionStepMetric -> alias.equals(solutionStepMetric.getAlias())).findFirst();
            if (metricOptional.isPresent()) {
                SolutionStepMetric metric = metricOptional.get();
                if (null != metric.getData()) {
                    // A metric with count 1 is removed from the thread's list after this read, so
                    // a later lookup for the same alias finds the next match or null. With count 3
                    // it stays in place. The count itself is not changed here.
                    if (metric.getCount() - 1 == 0) {
                        metrics.remove(metric);
                    }
                    return metric.getData();
                }
            }
        }
        // Returns null when the list is empty, no alias matches, or the matching metric has no
        // data.
        return null;
    }

    /**
     * 根据selectList清洗resultData的数据
     *
     * @param computeList 用于获取相应的新名称
     * @return 被清理后的数据对象
     */
    private Object washResultData(Object data, List<Select> selectList, JSONObject computeList) {
        // Renames columns in a copy of the data from their source names to the select aliases.
        // Example: a select with contentType "field", content "amt" and alias "amount" turns row
        // {amt:5} into {amount:5}. Null or empty data is returned unchanged.
        LOGGER.info("washResultData开始...");
        if (data == null) {
            LOGGER.info("washResultData的数据为null直接返回...");
            return data;
        }
        // Serializes with WriteMapNullValue so that keys with null values survive the copy and are
        // renamed like any other key.
        JSONArray jsonArray = JSONArray.parseArray(JSONArray.toJSONString(data, SerializerFeature.WriteMapNullValue));
        if (jsonArray.isEmpty()) {
            LOGGER.info("washResultData的数据为空集合直接返回...");
            // 为空集合直接返回
            return data;
        }
        LOGGER.info("washResultData的数据条目数量:{}", jsonArray.size());

        JSONArray newData = new JSONArray();
        // 遍历resultData（JSONArray）
        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            // 重建json对象，否则嵌套的一些json字段无法通过下面的newJSONObject.put()、newJSONObject.remove()修改
            JSONObject newJSONObject = JSONObject.parseObject(JSONObject.toJSONString(jsonObject, SerializerFeature.WriteMapNullValue));
            // Iterates the keys of the original row while the edits go to the copy. This keeps the
            // key set being looped over from changing during put and remove.
            Set<String> keySet = jsonObject.keySet();
            // 遍历当前jsonObject的所有key
            for (String key : keySet) {
                // 根据selectList的内容进行替换新字段名
                selectList.forEach(select -> {
                    DataObject selectObject = select.getDataObject();
                    if (selectObject != null) {
                        if (!"calculate".equals(selectObject.getContentType())) {
                            // 匹配key、queryFields
                            if (key.equals(selectObject.getContent()) && !key.equals(selectObject.getAlias())) {
                                String alias = selectObject.getAlias();
                                newJSONObject.put(alias, newJSONObject.get(key));
                                newJSONObject.remove(key);
                            }
                        } else {
                            // 匹配key、contentCalculate
                            // 获取最后一个newField
                            JSONArray computeArray = computeList.getJSONArray(selectObject.getContent());
                            JSONObject lastComputeObject = computeArray.getJSONObject(computeArray.size() - 1);
                            String newField = lastComputeObject.getString("newField");
                            if (key.equals(newField) && !key.equals(selectObject.getAlias())) {
                                String alias = selectObject.getAlias();
                                newJSONObject.put(alias, newJSONObject.get(key));
                                newJSONObject.remove(key);
                            }
                        }
                    }
                });
            }
            newData.add(newJSONObject);
        }
        return newData;
    }

    /**
     * 组装debug返回json结构，包含metricRunningInfo与metricRunningDetail
     *
     * @param context 执行上下文
     * @return debug信息，未开启debug时为空对象
     */
    public JSONObject createDebugInfo(ExecuteContext context) {
        JSONObject jsonObject = new JSONObject();
        // Debug output is produced only when the "debug" parameter stringifies to "true", so both
        // Boolean true and the string "true" turn it on.
        if (!context.getParam().containsKey("debug")
        		|| !"true".equals(String.valueOf(context.getParam().get("debug")))) {
            return jsonObject;
        }
        List<DebugDto> debugDtoList = getDebugDtoListLocal();
        JSONArray metricRunningInfoArray = new JSONArray();
        JSONObject metricRunningDetail = new JSONObject();
        for (DebugDto debugDto : debugDtoList ) {
            // Each DebugDto adds one summary entry, copied through JSON, so the info array keeps
            // the order of the thread's debug list.
            JSONObject metricRunningInfo = JSONObject.parseObject(JSONObject.toJSONString(debugDto.getMetricExecutionDto()));
            metricRunningInfoArray.add(metricRunningInfo);
            if (debugDto.getActionExecutionDtosMap() == null) {
                continue;
            }
            for (Map.Entry<String, List<ActionExecutionDto>> entry : debugDto.getActionExecutionDtosMap().entrySet()) {
                // 翻转列表顺序，为了按执行先后顺序排序
                List<ActionExecutionDto> actionExecutionDtoList = entry.getValue();
                // Reverses the stored list itself, not a copy, so the DebugDto held on the thread
                // is changed as well. When several DebugDtos use the same key, the last one
                // processed wins in metricRunningDetail.
                Collections.reverse(actionExecutionDtoList);
                metricRunningDetail.put(entry.getKey(), JSONObject.parseArray(JSONObject.toJSONString(actionExecutionDtoList)));
            }
        }
        jsonObject.put("metricRunningInfo", metricRunningInfoArray);
        jsonObject.put("metricRunningDetail", metricRunningDetail);
        return jsonObject;
    }

    /**
     * sysParam和solutionStep两个字段缺一个都不行，solutionStep中select字段必须包含如下所有key
     * dataType   alias  contentType   content
     *
     * @param solutionStepInput  传参比对对象
     * @return 入参是否符合要求
     */
    public boolean checkSolutionStepParams(SolutionStepInput solutionStepInput) {
        // 首先判断，sysParam和solutionStep是否为空，只要有任意一个为空，则发生异常
        if (solutionStepInput.getSysParam() == null || solutionStepInput.getSysParam().isEmpty()){
        	LogUtils.buildAgileLog(LogUtils.MODULE_ADE, "analyseSolutionStepDefine", LogUtils.SUCCESS,
                    String.format("指标接收的参数:%s  token:%s", JSONObject.toJSONString(solutionStepInput), DWServiceContext.getContext().getRequestHeader().get("token")),
                    "指标接收的出参:{null}",
                    "调用入参缺少sysParam内容，确认边缘数据中台当前是否有发版操作");
            return false;
        }
        else if (solutionStepInput.getSolutionStep() == null || solutionStepInput.getSolutionStep().isEmpty()){
        	LogUtils.buildAgileLog(LogUtils.MODULE_ADE, "analyseSolutionStepDefine", LogUtils.SUCCESS,
                    String.format("指标接收的参数:%s  token:%s", JSONObject.toJSONString(solutionStepInput), DWServiceContext.getContext().getRequestHeader().get("token")),
                    "指标接收的出参:{null}",
                    "调用入参信息异常，请联系语义相关人员排查语义分析否存在问题");
            return false;
        }
        else if (StringUtils.isEmpty(solutionStepInput.getTenantId())){
            LogUtils.buildAgileLog(LogUtils.MODULE_ADE, "analyseSolutionStepDefine", LogUtils.SUCCESS,
                    String.format("指标接收的参数:%s  token:%s", JSONObject.toJSONString(solutionStepInput), DWServiceContext.getContext().getRequestHeader().get("token")),
                    "指标接收的出参:{null}",
                    "调用入参缺少TenantId，请联系敏捷数据引擎(ade)相关人员检查他们调用是否存在问题");
            return false;
        }
        else {
            // Every step must have a non-empty select, and every select item needs a dataObject
            // with all four keys. Only the presence of the keys is checked, so a key with a null
            // value passes.
            for (int i = 0; i < solutionStepInput.getSolutionStep().size(); i++) {
                JSONObject jsonObject = solutionStepInput.getSolutionStep().getJSONObject(i);
                JSONArray selectArray = jsonObject.getJSONArray("select");
                // select点无任何内容，直接返回false
                if (CollectionUtils.isEmpty(selectArray)){
                    // An empty or missing select fails without writing a log entry, unlike the
                    // other checks.
                    return false;
                }
                // select点存在内容，但只要一个dataObject缺任意一个key，则false
                for (int j = 0; j < selectArray.size(); j++) {
                    JSONObject selectObject = selectArray.getJSONObject(j);
                    JSONObject dataObject = selectObject.getJSONObject("dataObject");
                    if ((dataObject == null) || (!dataObject.containsKey("dataType") || !dataObject.containsKey("alias")
                            || !dataObject.containsKey("contentType") || !dataObject.containsKey("content"))){
                        LogUtils.buildAgileLog(LogUtils.MODULE_ADE, "analyseSolutionStepDefine", LogUtils.SUCCESS,
                                String.format("指标接收的参数:%s  token:%s", JSONObject.toJSONString(solutionStepInput), DWServiceContext.getContext().getRequestHeader().get("token")),
                                "指标接收的出参:{null}",
                                "调用入参的select内容异常，请联系语义相关人员排查语义分析否存在问题");
                        return false;
                    }
                }
            }
            return true;
        }
    }

    /**
     * Gets solutionStepMetric cache from ThreadLocal.
     *
     * @return solutionStepMetric list cache.(must not return null)
     */
    public static List<SolutionStepMetric> getSolutionStepMetrics() {
        // Creates the list on first use so callers can add to it directly. This is why the method
        // never returns null.
        if (metricLocal.get() == null) {
            metricLocal.set(new ArrayList<>());
        }
        return (metricLocal.get());
    }

    /**
     * Replaces the thread's list entirely. The list passed in is stored as given, and later
     * getMetricData removals act on it.
     */
    public static void setSolutionStepMetrics(List<SolutionStepMetric> solutionStepMetrics) {
        metricLocal.set(solutionStepMetrics);
    }

    /**
     * Release solutionStepMetric cache of ThreadLocal
     */
    public static void releaseSolutionStepMetrics() {
        metricLocal.remove();
    }

    /**
     * May return null, because nothing creates the map on demand.
     */
    public static Map<String, Object> getTransDataMap() {
        return transDataLocal.get();
    }

    public static void setTransDataMap(Map<String, Object> transDataMap) {
        transDataLocal.set(transDataMap);
    }

    /**
     * Release transData cache of ThreadLocal
     */
    public static void releaseTransDataMap() {
        transDataLocal.remove();
    }

    /**
     * Creates the list on first use. export reads the same ThreadLocal directly, so metrics must
     * be added through this getter or set explicitly to be exported.
     */
    public static List<Metric> getExportMetrics() {
        if (exportMetricLocal.get() == null) {
            exportMetricLocal.set(new ArrayList<>());
        }
        return exportMetricLocal.get();
    }

    public static void setExportMetrics(List<Metric> exportMetrics) {
        exportMetricLocal.set(exportMetrics);
    }

    public static void releaseExportMetrics() {
        exportMetricLocal.remove();
    }

    /**
     * Creates the list on first use. createDebugInfo reads it after the pipeline has finished, and
     * execute removes it in its finally block.
     */
    public static List<DebugDto> getDebugDtoListLocal() {
        if (debugDtoListLocal.get() == null) {
            debugDtoListLocal.set(new ArrayList<>());
        }
        return (debugDtoListLocal.get());
    }

    /**
     * Appends one entry to the thread's debug list.
     */
    public static void addDebugDto(DebugDto debugDto) {
        // Repeats the lazy creation so the add never meets a null list. Entries keep their
        // insertion order.
        if (debugDtoListLocal.get() == null) {
            debugDtoListLocal.set(new ArrayList<>());
        }
        debugDtoListLocal.get().add(debugDto);
    }

}
