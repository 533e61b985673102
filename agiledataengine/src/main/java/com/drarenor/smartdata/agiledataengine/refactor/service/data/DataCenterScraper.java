/*
 * Fetches a step's rows from the data center, registered as the Spring bean "dataset_v2". It
 * builds a query schema for the step from the shared context and wraps it, together with tenant,
 * paging, token and the step's dataset identifiers, in a DataCenterDto. It then calls the
 * data-center client and stores both the returned data and its cube list in the context under the
 * step's alias.
 */
package com.drarenor.smartdata.agiledataengine.refactor.service.data;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.smartdata.agiledataengine.constant.CommonConstant;
import com.drarenor.smartdata.agiledataengine.dto.DataCenterDto;
import com.drarenor.smartdata.agiledataengine.pojo.bo.DataCenterDataBo;
import com.drarenor.smartdata.agiledataengine.refactor.context.ExecuteContext;
import com.drarenor.smartdata.agiledataengine.refactor.pojo.Step;
import com.drarenor.smartdata.agiledataengine.refactor.service.schema.QuerySchemaCreator;
import com.drarenor.smartdata.agiledataengine.service.client.IDataCenterClient;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("dataset_v2")
public class DataCenterScraper implements IDataScraper {

    @Autowired
    private QuerySchemaCreator querySchemaCreator;

    @Autowired
    private IDataCenterClient dataCenterClient;

    @Override
    public void fetchData(ExecuteContext context, Step step) {
        // The schema is created first because the request DTO also reads its "order_columns" from
        // it.
        JSONObject querySchema = querySchemaCreator.createSchema(context, step);
        // 将 QuerySchema 变成 DataCenterParam
        DataCenterDto dataCenterParam = buildDataCenterParam(step, context, querySchema);
        DataCenterDataBo dataCenterData = dataCenterClient.getDataCenterData(dataCenterParam);
        context.setData(step.getAlias(), dataCenterData.getData());
        context.setCubeList(step.getAlias(), dataCenterData.getCubeList());
    }

    /**
     * Model id, model code, query mode and cube id all come from the step's Dataset, so the step
     * must carry one.
     */
    private DataCenterDto buildDataCenterParam(Step step, ExecuteContext context, JSONObject querySchema) {
        DataCenterDto dataCenterDto = new DataCenterDto();
        dataCenterDto.setTenantId(context.getTenantId());
        // Only one page is requested, starting at the configured first page number, and it holds
        // at most 10000 rows. Rows beyond that page are not fetched here.
        dataCenterDto.setPageSize(10000);
        dataCenterDto.setPageNo(CommonConstant.PAGE_NUM_INI);
        dataCenterDto.setQuerySchema(querySchema);
        // When the schema has no "order_columns", the order column is explicitly null.
        dataCenterDto.setOrderColumn(querySchema.containsKey("order_columns") ? querySchema.getJSONArray("order_columns") : null);
        dataCenterDto.setModelId(step.getDataset().getModelId());
        dataCenterDto.setModelCode(step.getDataset().getModelCode());
        dataCenterDto.setToken(context.getToken());
        // The tenant id also serves as the routing key.
        dataCenterDto.setRouterKey(context.getTenantId());
        dataCenterDto.setDownload(context.isDownload());
        dataCenterDto.setQueryMode(step.getDataset().getQueryMode());
        dataCenterDto.setCubeId(step.getDataset().getCubeId());
        return dataCenterDto;
    }
}
