/*
 * Fetches result rows from the data center by calling its query endpoint page by page and
 * collecting every page's "list" into one array. The endpoint depends on configuration. When the
 * deploy setting is "local", the data center domain is called directly with middleware auth
 * headers. Otherwise the request goes through a proxy endpoint with a token header. A detail query
 * (dataType "2") fetches a single batch. Other queries keep paging until the collected rows reach
 * the reported totalCount. The last SQL strings returned are stored on the DTO for logging. The
 * call time, row count and SQL are logged, along with a tracking log entry.
 */
package com.drarenor.smartdata.agiledataengine.service.client.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.drarenor.app.service.DWServiceContext;
import com.drarenor.athena.smartdata.sdk.config.DatasourceUrl;
import com.drarenor.smartdata.agiledataengine.core.config.XxlJobConfig;
import com.drarenor.smartdata.agiledataengine.dto.DataCenterDto;
import com.drarenor.smartdata.agiledataengine.enumtype.ErrorCodeEnum;
import com.drarenor.smartdata.agiledataengine.exception.BusinessException;
import com.drarenor.smartdata.agiledataengine.pojo.bo.DataCenterDataBo;
import com.drarenor.smartdata.agiledataengine.property.ModuleProperty;
import com.drarenor.smartdata.agiledataengine.service.HttpService;
import com.drarenor.smartdata.agiledataengine.service.client.IDataCenterClient;
import com.drarenor.smartdata.agiledataengine.util.JsonResolverUtils;
import com.drarenor.smartdata.agiledataengine.util.LogUtils;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 数据中台客户端 services
 */
@Service
public class DataCenterClient implements IDataCenterClient {

    @Autowired
    private XxlJobConfig xxlJobConfig;

    @Autowired
    private HttpService httpService;

    private static final Logger LOGGER = LoggerFactory.getLogger(DataCenterClient.class);


    /**
     * 获取数据中台数据结果集
     * @param dataCenterDto
     * @return
     */
    @Override
    public DataCenterDataBo getDataCenterData(DataCenterDto dataCenterDto){
        // Read from the current request headers. It is used only in the log keys below.
        String messageId = (String) DWServiceContext.getContext().getRequestHeader().get("messageId");
        JSONArray list = new JSONArray();
        JSONArray cubeList = new JSONArray();
        int pageNo = 1;
        long startQueryTime = System.currentTimeMillis();
        LOGGER.info("私有化配置:{}", this.xxlJobConfig.getDeployCloud());
        boolean isDetailQuery = isDetailQuery(dataCenterDto);
        try {
            // pageNo starts at 1 and rises by one per pass. Each exit is a break or an exception.
            do {
                dataCenterDto.setPageNo(pageNo);
                // Non-detail queries keep whatever page size the DTO already carries, because only
                // detail queries set it here.
                if (isDetailQuery) {
                    //明细查询按分页条数分批获取数据
                    dataCenterDto.setPageSize(getDetailPageSize(dataCenterDto));
                }
                JSONObject responseContentObj;
                // Comparison is against the exact string "local". Any other value, including null,
                // uses the proxy.
                if ("local".equals(this.xxlJobConfig.getDeployCloud())) {
                    responseContentObj = doQuery(dataCenterDto);
                } else {
                    responseContentObj = doQueryViaProxy(dataCenterDto);
                }
                // An empty or null response, or one without "data", ends the loop. The rows
                // gathered so far are kept.
                if (responseContentObj != null && !responseContentObj.isEmpty()) {
                    JSONObject data = responseContentObj.getJSONObject("data");
                    if (data == null) {
                        break;
                    }
                    // Overwritten on each page, so the error and success logs show the SQL from
                    // the latest response.
                    dataCenterDto.setSelectSql(data.getString("selectSql"));
                    dataCenterDto.setTotalSql(data.getString("totalSql"));
                    // totalCount must be a numeric string. If it is missing or malformed, parsing
                    // throws, and the catch below logs the error and rethrows it.
                    Integer totalCount = Integer.parseInt(data.getString("totalCount"));
                    // A zero total returns empty lists. A detail download whose total exceeds
                    // METRICS_DATA_SIZE also stops here, before adding any row. On this first
                    // detail page the result is empty.
                    if (totalCount == 0 || (isDetailQuery && dataCenterDto.isDownload() && totalCount>ModuleProperty.METRICS_DATA_SIZE)) {
                        break;
                    }
                    // Only non-detail queries are capped. A total of 100000 or more throws before
                    // any row from this page is added.
                    if (!isDetailQuery && totalCount >= 100000) {
                        throw new BusinessException(ErrorCodeEnum.ACTION_PULLING_DATA_OVERFLOW);
                    }
                    list.addAll(data.getJSONArray("list"));
                    // Replaced rather than merged, so the cube list from the last page fetched is
                    // returned.
                    cubeList = data.getJSONArray("cubeList");
                    // A detail query stops after one page. Otherwise paging continues: with
                    // totalCount 2500 and 1000-row pages, pages 1, 2 and 3 are fetched, and the
                    // loop stops when the list reaches 2500.
                    if (isDetailQuery || list.size() >= totalCount) {
                        break;
                    }
                } else {
                    break;
                }

                pageNo++;
            } while (true);
        } catch (Exception e) {
            LOGGER.error(String.format("调用数据中台查询异常，查询sql:%s,查询总数sql:%s", dataCenterDto.getSelectSql(), dataCenterDto.getTotalSql()), e);
            // RuntimeExceptions, including the overflow error if it is one, pass through
            // unchanged. Checked exceptions are wrapped in a RuntimeException.
            throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
        }
        //增加查询耗时
        long queryDuration = System.currentTimeMillis() - startQueryTime;
        LOGGER.error("agiledata_datacenter_{}_的入参:{}",messageId,String.format("查询方案:%s,", dataCenterDto.getQuerySchema()));
        LOGGER.error("agiledata_datacenter_{}_的出参:{}",messageId,String.format("查询耗时:%sms，查询笔数:%s,查询数据sql:%s,查询总数sql:%s",
                queryDuration, list.size(),dataCenterDto.getSelectSql(), dataCenterDto.getTotalSql()));
        //日志埋点
        LogUtils.buildAgileLog(LogUtils.MODULE_ADE,"executeSqlAction",LogUtils.SUCCESS,
                "modelId:"+dataCenterDto.getModelId()+"，查询sql:"+dataCenterDto.getSelectSql()+",查询总数sql："+dataCenterDto.getTotalSql(),
                "查询数据笔数："+list.size(),"");
        // Holds every page's rows and the last cube list. Both are empty when the first response
        // had no data or a zero total.
        return new DataCenterDataBo(list, cubeList);
    }

    /**
     * 获取明细查询分批次获取数据的pageSize
     * @param dataCenterDto
     * @return
     */
    private int getDetailPageSize(DataCenterDto dataCenterDto) {
        // Downloads fetch up to METRICS_DATA_SIZE rows in their single batch. On-screen detail
        // queries fetch 1000.
        if(dataCenterDto.isDownload()) {
            //明细方案导出分批次获取数据
            return ModuleProperty.METRICS_DATA_SIZE;
        }
        return 1000;
    }

    /**
     * 是否是明细查询
     * @param dataCenterDto
     * @return
     */
    private boolean isDetailQuery(DataCenterDto dataCenterDto) {
        // Requires a non-null query schema. Any dataType other than "2", including a missing one,
        // counts as a non-detail query.
        return "2".equals(dataCenterDto.getQuerySchema().getString("dataType"));
    }

    /**
     * Direct call to the data center. Unlike the proxy call, orderColumn and queryInfo are sent as
     * JSON strings inside the JSON body, not as nested objects.
     */
    private JSONObject doQuery(DataCenterDto dataCenterDto){
        Map<String,String> headerMap = getHeaderMap(dataCenterDto);
        Map<String, Object> param = new HashMap<>();
        param.put("orderColumn", JSONObject.toJSONString(dataCenterDto.getOrderColumn()));
        param.put("pageNum", dataCenterDto.getPageNo());
        param.put("pageSize", dataCenterDto.getPageSize());
        param.put("modelId", dataCenterDto.getModelId());
        param.put("modelCode", dataCenterDto.getModelCode());
        param.put("queryMode", dataCenterDto.getQueryMode());
        param.put("totalEnable", true);
        param.put("queryInfo", JSONObject.toJSONString(dataCenterDto.getQuerySchema()));
        param.put("cubeId",dataCenterDto.getCubeId());
        param.put("returnCubeInfo","1");

        Map<String, Object> paramLog = new HashMap<>();
        paramLog.put("orderColumn", JSONObject.toJSONString(dataCenterDto.getOrderColumn()));
        paramLog.put("pageNum", dataCenterDto.getPageNo());
        paramLog.put("pageSize", dataCenterDto.getPageSize());
        paramLog.put("modelId", dataCenterDto.getModelId());
        paramLog.put("modelCode", dataCenterDto.getModelCode());
        paramLog.put("totalEnable", true);
        paramLog.put("queryMode", dataCenterDto.getQueryMode());
        // DisableCircularReferenceDetect makes fastjson write repeated references in the schema in
        // full, not as "$ref" placeholders, so the logged query reads as sent.
        paramLog.put("queryInfo", JSONObject.toJSONString(dataCenterDto.getQuerySchema(),SerializerFeature.DisableCircularReferenceDetect));
        paramLog.put("cubeId",dataCenterDto.getCubeId());
        paramLog.put("returnCubeInfo","1");

        String requestContent = JsonResolverUtils.toJsonString(param);
        //日志中不输出认证信息
        Map<String, String> headerLog = new HashMap<>(headerMap);
        headerLog.remove("Digi-Middleware-Auth-User");
        headerLog.remove("Digi-Middleware-Auth-App");
        LOGGER.info("调用数据中台请求头："+ JSONObject.toJSONString(headerLog));
        LOGGER.info("调用数据中台请求体："+requestContent);
        LOGGER.info("调用数据中台请求体："+JsonResolverUtils.toJsonString(paramLog));
        String responseContent = this.httpService.doPost(ModuleProperty.DATA_CENTER_DOMAIN + "/search/external/model/query-model-data", headerMap, requestContent);

        // A null or empty result is treated by getDataCenterData as the end of the data.
        return JSONObject.parseObject(responseContent);
    }

    /**
     * The tenant header comes from the "tenantSid" profile entry via String.valueOf, so a missing
     * entry is sent as the text "null". The user auth header carries the DTO token.
     */
    private static Map<String,String> getHeaderMap(DataCenterDto dataCenterDto) {
        Map<String, String> headerMap = new HashMap<>();
        headerMap.put("Digi-Middleware-Tenant-Id",String.valueOf(DWServiceContext.getContext().getProfile().get("tenantSid")));
        headerMap.put("Digi-Middleware-Auth-User", dataCenterDto.getToken());
        headerMap.put("Digi-Middleware-Auth-App", "YOUR_APP_TOKEN");
        headerMap.put("Content-Type", "application/json;charset=UTF-8");
        headerMap.put("routerKey",dataCenterDto.getRouterKey());
        headerMap.put("Accept", "application/json;charset=UTF-8");
        return headerMap;
    }

    /**
     * Proxy call: the token and messageId go in headers, and orderColumn and queryInfo are sent as
     * nested JSON objects.
     */
    private JSONObject doQueryViaProxy(DataCenterDto dataCenterDto){
        Map<String,String> headerMap = new HashMap<>();
        String messageId = (String) DWServiceContext.getContext().getRequestHeader().get("messageId");
        headerMap.put("token",dataCenterDto.getToken());
        headerMap.put("messageId",messageId);
        headerMap.put("Content-Type","application/json;charset=UTF-8");
        headerMap.put("routerKey",dataCenterDto.getRouterKey());
        headerMap.put("Accept", "application/json;charset=UTF-8");

        Map<String, Object> param = new HashMap<>();
        param.put("orderColumn", dataCenterDto.getOrderColumn());
        param.put("pageNum", dataCenterDto.getPageNo());
        param.put("pageSize", dataCenterDto.getPageSize());
        param.put("modelId", dataCenterDto.getModelId());
        param.put("modelCode", dataCenterDto.getModelCode());
        param.put("queryMode", dataCenterDto.getQueryMode());
        param.put("totalEnable", true);
        param.put("queryInfo", dataCenterDto.getQuerySchema());
        param.put("returnCubeInfo", "1");
        param.put("cubeId", dataCenterDto.getCubeId());

        Map<String, Object> paramLog = new HashMap<>();
        paramLog.put("orderColumn", JSONObject.toJSONString(dataCenterDto.getOrderColumn()));
        paramLog.put("pageNum", dataCenterDto.getPageNo());
        paramLog.put("pageSize", dataCenterDto.getPageSize());
        paramLog.put("modelId", dataCenterDto.getModelId());
        paramLog.put("modelCode", dataCenterDto.getModelCode());
        paramLog.put("queryMode", dataCenterDto.getQueryMode());
        paramLog.put("totalEnable", true);
        paramLog.put("queryInfo", JSONObject.toJSONString(dataCenterDto.getQuerySchema(),SerializerFeature.DisableCircularReferenceDetect));
        paramLog.put("returnCubeInfo", "1");
        paramLog.put("cubeId", dataCenterDto.getCubeId());

        String requestContent = JsonResolverUtils.toJsonString(param);
        //日志中不输出认证信息
        Map<String, String> headerLog = new HashMap<>(headerMap);
        // The token is removed from the logged copy only. The request still sends it.
        headerLog.remove("token");
        LOGGER.info("调用数据中台请求头："+JSONObject.toJSONString(headerLog));
        LOGGER.info("调用数据中台请求体："+requestContent);
        LOGGER.info("调用数据中台请求体："+JsonResolverUtils.toJsonString(paramLog));
        LOGGER.info("调用数据中台tenant_id："+DWServiceContext.getContext().getProfile().get("tenantSid"));
        String responseContent = this.httpService.doPost(DatasourceUrl.dcpUrl + "/api/ddl/data-platform/api/datasets", headerMap, requestContent);
        return JSONObject.parseObject(responseContent);
    }
}
