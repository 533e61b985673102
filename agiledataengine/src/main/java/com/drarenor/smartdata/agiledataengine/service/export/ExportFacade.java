/*
 * Exports the detail rows behind a set of metrics, grouped per action. It fetches each metric's
 * query-schema definitions from the theme map client in one call. A count pass then sums row
 * totals over all definitions and rejects the export if the sum is too large. A query pass pages
 * through each definition's data via DatasourceProxyInitialize. Rows are merged by actionId into
 * ExportDataDto objects whose metadata is filtered to the definition's response fields. Token and
 * locale come from the request headers and are passed to every data-source call. No metrics, too
 * many distinct metrics, or too many rows all yield an empty list.
 */
package com.drarenor.smartdata.agiledataengine.service.export;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.app.service.DWServiceContext;
import com.drarenor.athena.smartdata.sdk.DatasourceProxyInitialize;
import com.drarenor.smartdata.agiledataengine.dto.ExportDataDto;
import com.drarenor.smartdata.agiledataengine.exception.BusinessException;
import com.drarenor.smartdata.agiledataengine.model.BasePage;
import com.drarenor.smartdata.agiledataengine.model.input.ExportInput;
import com.drarenor.smartdata.agiledataengine.pojo.trans.DataDescription;
import com.drarenor.smartdata.agiledataengine.pojo.trans.Metric;
import com.drarenor.smartdata.agiledataengine.property.ModuleProperty;
import com.drarenor.smartdata.agiledataengine.service.client.IThemeMapClient;
import com.drarenor.smartdata.agiledataengine.service.schema.ISchemaBuilder;
import com.drarenor.smartdata.agiledataengine.util.JsonUtil;
import com.google.common.collect.Lists;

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
import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ExportFacade implements IExportFacade {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExportFacade.class);

    @Autowired
    private IThemeMapClient themeMapClient;

    @Autowired
    private ISchemaBuilder schemaBuilder;

    @Override
    public List<ExportDataDto> exportData(ExportInput exportInput) {
        // Both values are read once here and then threaded through every count and query call
        // below.
        String token = (String) DWServiceContext.getContext().getRequestHeader().get("token");
        String locale = (String) DWServiceContext.getContext().getRequestHeader().get("locale");
        List<Metric> metrics = exportInput.getMetrics();

        if (CollectionUtils.isEmpty(metrics)) {
            return Lists.newArrayList();
        }
        // Distinct IDs are used for the limit check and the schema lookup, so repeated metrics
        // count once here, but the loops below still visit every entry of the list.
        Set<String> metricIds = metrics.parallelStream().map(t -> t.getMetricId()).collect(Collectors.toSet());
        if (metricIds.size() > ModuleProperty.METRICS_NUM) {
            LOGGER.warn("导出指标个数不能大于5个");
            return Lists.newArrayList();
        }
        // The returned object is keyed by metric ID. Each value is an array of definitions
        // carrying actionId, actionName, querySchema, productLine and an optional response.
        JSONObject jsonObject = themeMapClient.queryMetricQuerySchema(metricIds);
        // Counting runs before any data fetch, so an oversized export costs only count calls.
        if (!checkQuery(metrics, jsonObject, exportInput, token, locale)) {
            LOGGER.warn("存在明细超过5000条数据，无法导出");
            return Lists.newArrayList();
        }

        // Shared by all parallel workers; rows from every definition with the same actionId are
        // concatenated under that key.
        Map<String, List<Object>> dataMap = new HashMap<>();
        List<ExportDataDto> exportDataDos = Lists.newArrayList();
        metrics.forEach(
                item -> {
                    JSONArray metricQuerySchema = jsonObject.getJSONArray(item.getMetricId());
                    JSONObject metricCondition = item.getMetricCondition();
                    // Definitions of one metric run in parallel. doQuery sits outside the lock so
                    // fetches overlap, and only the merge into the shared collections is
                    // serialized.
                    metricQuerySchema.parallelStream().forEach(
                            metricDefine -> {
                                JSONObject metricDefineObj = (JSONObject) metricDefine;
                                String actionId = metricDefineObj.getString("actionId");
                                String actionName = ((JSONObject) metricDefine).getString("actionName");
                                String schema = metricDefineObj.getString("querySchema");
                                String productLine = metricDefineObj.getString("productLine");
                                //response可能无值
                                JSONArray responseFields = new JSONArray();
                                if(metricDefineObj.getJSONObject("response") != null) {
                                	responseFields = metricDefineObj.getJSONObject("response").getJSONArray("field");
                                }
                                
                                    Map<String, Object> retMap = doQuery(schema, metricCondition, exportInput, token, locale, productLine);
                                    // The lock on dataMap guards both the HashMap and the
                                    // exportDataDos ArrayList, neither of which is thread-safe.
                                    synchronized (dataMap) {
                                    dataMap.computeIfAbsent(actionId, k -> {
                                        return Lists.newArrayList();
                                    });
                                    List<Object> resultList = dataMap.get(actionId);
                                    resultList.addAll((Collection<? extends Object>) retMap.get("list"));

                                    List<Object> metadata =  (List<Object>) retMap.get("metadata");
                                    //再根据responseFields 拿具有的字段 返回给前端
                                    metadata = buildMetadata(responseFields, metadata, locale);
                                    // Only the first definition of an actionId to finish sets the
                                    // DTO's name and metadata; later ones just add rows. Under the
                                    // parallel stream, which one finishes first is not fixed.
                                    boolean exists = exportDataDos.stream().anyMatch(dto -> dto.getActionId().equals(actionId));
                                    if(!exists) {
                                        exportDataDos.add(new ExportDataDto(actionId, actionName, metadata));
                                    }
                                    }
                            }
                    );
                }
        );
        // Data is attached only after every metric is processed, so each DTO gets the full
        // concatenated row list for its actionId.
        exportDataDos.forEach(dto -> dto.setData(dataMap.get(dto.getActionId())));

        return exportDataDos;
    }

    /**
     * 返回的meta数据的columnName 要跟 responseFields中的 data_name一致 其余数据不考虑
     */
	private List<Object> buildMetadata(JSONArray responseFields, List<Object> metadata, String locale) {
    	// Output order follows responseFields, not metadata, and each field takes its first
    	// matching column. Fields [b, a] with metadata columns [a, b, c] give [b, a]. Unmatched
    	// fields are dropped, and empty metadata gives an empty list.
    	List<Object> tempMetadata = Lists.newArrayList();
    	if(CollectionUtils.isNotEmpty(metadata)) {
    		for(Object fieldObject : responseFields) {
        		Map<String, Object> field = (Map<String, Object>) fieldObject;
        		for(Object o : metadata) {
        			Map<String, Object> data = (Map<String, Object>) o;
        			if(data.get("columnName").equals(field.get("data_name"))) {
        				tempMetadata.add(o);
        				break;
        			}
        		}
        	}
    	}
    	return tempMetadata;
	}


	/**
	 * Sums the row counts of every definition of every metric. Returns false only when the sum is
	 * strictly greater than ModuleProperty.METRICS_DATA_SIZE, so reaching the limit exactly still
	 * passes. For example, counts of 3000 and 2500 give 5500 for that comparison.
	 */
	private boolean checkQuery(List<Metric> metrics, JSONObject jsonObject, ExportInput exportInput,  String token,
                               String  locale) {
        // A one-element array lets the lambdas change the running total; updates are synchronized
        // because definitions are counted in parallel.
        Integer[] totalCnt = new Integer[]{0};
        metrics = Collections.synchronizedList(metrics);
        metrics.forEach(
                metric -> {
                    JSONArray metricQuerySchema = jsonObject.getJSONArray(metric.getMetricId());
                    metricQuerySchema.parallelStream().forEach(
                            obj -> {
                                JSONObject metricDefineObj = (JSONObject) obj;
                                String schema = metricDefineObj.getString("querySchema");
                                String productLine = metricDefineObj.getString("productLine");
                                int count = doCount(schema, metric.getMetricCondition(), exportInput, token, locale, productLine);
                                synchronized (totalCnt) {
                                    totalCnt[0] += count;
                                }
                            }
                    );

                }
        );
        if (totalCnt[0] > ModuleProperty.METRICS_DATA_SIZE) {
            return false;
        }
        return true;
    }

    /**
     * Builds the same filtered query as doQuery and asks the data source only for a row count. It
     * returns 0 when the reply has no data or no total.
     */
    private int doCount(String schema, JSONObject metricCondition, ExportInput exportInput, String token,
                        String locale, String productLine) {
        DataDescription dataDescription = new DataDescription();
        // The metric's own condition becomes the dynamic part of the query schema.
        dataDescription.getDynamicSchema().putAll(metricCondition);
        JSONObject permissions = exportInput.getPermissions();
        JSONArray roles = null;
        JSONArray rows = null;
        if (MapUtils.isNotEmpty(permissions)) {
            roles = permissions.getJSONArray("roles");
            rows = permissions.getJSONArray("rows");
        }
        // Row permissions apply only when a non-empty rows array is present; roles are passed to
        // the data source regardless.
        if (rows != null && !rows.isEmpty()) {
            if (!exportInput.isDataset()) {
                for (int i = 0; i < rows.size(); i++) {
                    JSONObject rowJson = rows.getJSONObject(i);
                    // Outside dataset mode, only the first rows entry whose productLine matches
                    // this definition supplies the row permission.
                    if (productLine.equals(rowJson.getString("productLine"))) {
                        dataDescription.setPermissions(rowJson.getJSONObject("row"));
                        break;
                    }
                }
            } else {
                // Serializing and reparsing gives the DataDescription its own copy of the full
                // rows array.
                JSONArray datasetPermissions = JSONArray.parseArray(JSONObject.toJSONString(permissions.getJSONArray("rows")));
                dataDescription.setDatasetPermissions(datasetPermissions);
            }
        }
        Map<String, Object> querySchema = schemaBuilder.buildExportQuerySchema(schema, new HashMap<>(), dataDescription);
        // productLine is added after the schema is built so the data source receives it with the
        // query.
        querySchema.put("productLine",productLine);
        String datasource= exportInput.getDatasource();
        String userId = exportInput.getUserId();
        Map<String, Object> bmd = DatasourceProxyInitialize.countData(datasource, querySchema, exportInput.getTenantId(),
                locale, token, userId, exportInput.getTenantId(), exportInput.getEocMaps(), roles, "");
        Map<String, Object> detail = (Map<String, Object>) bmd.get("data");
        if (detail != null && !detail.isEmpty()) {
            if (detail.containsKey("total")) {
                // String.valueOf lets total arrive either as a number or as a string.
                return Integer.parseInt(String.valueOf(detail.get("total")));
            }
        }
        return 0;
    }

    /**
     * Fetches all rows for one definition page by page. It returns a map whose list entry holds
     * the rows and whose metadata entry holds the last page's meta; exportData reads both keys.
     * Permission setup mirrors doCount.
     */
    private Map<String, Object> doQuery(String schema, JSONObject metricCondition, ExportInput exportInput, String token,
                                        String locale, String productLine) {
        Map<String, Object> result = new HashMap<>();
        DataDescription dataDescription = new DataDescription();
        dataDescription.getDynamicSchema().putAll(metricCondition);
        JSONObject permissions = exportInput.getPermissions();
        JSONArray roles = null;
        JSONArray rows = null;
        if (MapUtils.isNotEmpty(permissions)) {
            roles = permissions.getJSONArray("roles");
            rows = permissions.getJSONArray("rows");
        }
        if (CollectionUtils.isNotEmpty(rows)) {
            if (!exportInput.isDataset()) {
                for (int i = 0; i < rows.size(); i++) {
                    JSONObject rowJson = rows.getJSONObject(i);
                    if (productLine.equals(rowJson.getString("productLine"))) {
                        dataDescription.setPermissions(rowJson.getJSONObject("row"));
                        break;
                    }
                }
            } else {
                JSONArray datasetPermissions = JSONArray.parseArray(JSONObject.toJSONString(permissions.getJSONArray("rows")));
                dataDescription.setDatasetPermissions(datasetPermissions);
            }
        }
        Map<String, Object> querySchema = schemaBuilder.buildExportQuerySchema(schema, new HashMap<>(), dataDescription);
        querySchema.put("productLine",productLine);
        try {
            // The BasePage is taken from the built schema or defaulted. The same instance is
            // advanced and put back on each iteration.
            BasePage basePage = createBasePage(querySchema);
            querySchema.put("page", basePage);

            List<Object> list = new ArrayList<>();
            String datasource = exportInput.getDatasource();
            String userId = exportInput.getUserId();
            long startTime = System.currentTimeMillis();
            List<Object> meta = null;
            // The loop stops on an empty or malformed reply, a zero total, or once the collected
            // rows reach total.
            while (true) {
                Map<String, Object> bmd = DatasourceProxyInitialize.getData(datasource, querySchema, exportInput.getTenantId(),
                        locale, token, userId, exportInput.getTenantId(), exportInput.getEocMaps(), roles, "");
                Map bmdData = bmd == null ? null : (Map) bmd.get("data");
                if (bmdData != null) {
                    // The query SQL is logged whenever the reply has data, before the reply is
                    // checked for validity.
                    LOGGER.error("bmd的sql为:{}", JsonUtil.getJsonString(bmdData.get("querySql")));
                }
                if (bmd == null || bmd.isEmpty()) {
                    break;
                }
                Map<String, Object> detail = (Map<String, Object>) bmd.get("data");
                if (detail == null || detail.isEmpty()) {
                    break;
                }
                if (!detail.containsKey("total") || !detail.containsKey("data")) {
                    break;
                }
                // For the dcp datasource total arrives as a string and is parsed; other
                // datasources are cast directly to Integer.
                Integer total = "dcp".equals(datasource) ? Integer.parseInt((String) detail.get("total")) : (Integer) detail.get("total");
                if(total == 0){
                    break;
                }
                // 单指标 最大查询10W条数据
                if(total >= 100000){
                    throw new BusinessException("单个查询方案数据量超出限制");
                }
                // meta is overwritten on each page, so the last page's value wins. It stays null
                // if the loop exits before any valid page.
                meta = (List<Object>) detail.get("meta");
                list.addAll((List<Object>) detail.get("data"));
                // If each page returns 100 rows and total is 250, the third call brings the list
                // to 250 and the loop ends.
                if (list.size() >= total) {
                    break;
                }
                basePage.setPageNo(basePage.getPageNo() + 1);
                querySchema.put("page", basePage);
            }

            long timeTaken = System.currentTimeMillis() - startTime;
            LOGGER.info(String.format("查询耗时:%sms，查询笔数:%s,查询方案:%s", timeTaken, list.size(), JSONObject.toJSONString(querySchema)));

            result.put("list",list);
            result.put("metadata", meta);
            return result;
        } catch (Exception e) {
            // The schema is logged for diagnosis and the same exception is rethrown, so the whole
            // export fails.
            LOGGER.error("调用BMD获取数据异常,查询方案:{}", JSONObject.toJSONString(querySchema), e);
            throw e;
        }
    }

    /**
     * 构建基础分页对象
     *
     * @param querySchema 查询方案
     * @return 基础分页对象
     */
    private BasePage createBasePage(Map<String, Object> querySchema) {
        // A JSON round trip converts any page value, map or object, into a BasePage; a null schema
        // or a missing page yields the default page.
        return Optional.ofNullable(querySchema).map(map -> map.get("page"))
                .map(page -> JsonUtil.getObject(JsonUtil.getJsonString(page), BasePage.class)).orElse(BasePage.createDefaultPage());
    }

}
