/*
 * Fetches attribution data by running a forward query and a reverse query for each dimension group
 * in parallel on a shared thread pool. Each group's JSON is turned into two QueryDto objects. Each
 * QueryDto is executed through the solution step execution facade, and its result is wrapped with
 * its dimension and direction. Results come back in submission order, and failed queries are
 * dropped.
 */
package com.drarenor.smartdata.agiledataengine.service.attribution.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.app.service.DWServiceContext;
import com.drarenor.smartdata.agiledataengine.core.util.ThreadPoolUtils;
import com.drarenor.smartdata.agiledataengine.dto.AttributeInquirerDto;
import com.drarenor.smartdata.agiledataengine.dto.QueryDto;
import com.drarenor.smartdata.agiledataengine.model.input.SolutionStepInput;
import com.drarenor.smartdata.agiledataengine.pojo.bo.AttributionDataBo;
import com.drarenor.smartdata.agiledataengine.service.attribution.IAttributeInquirer;
import com.drarenor.smartdata.agiledataengine.service.execution.ISolutionStepExecutionFacade;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.compress.utils.Lists;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AttributeInquirerImpl implements IAttributeInquirer {

    private static final Logger LOGGER = LoggerFactory.getLogger(AttributeInquirerImpl.class);

    @Autowired
    private ISolutionStepExecutionFacade solutionStepExecutionFacade;

    @Override
    public List<AttributionDataBo> fetchAttributionData(AttributeInquirerDto attributeInquirerDto) throws Exception{
        // An empty or missing group list returns an empty list at once, and nothing is submitted
        // to the pool.
        if(CollectionUtils.isEmpty(attributeInquirerDto.getGroupedSolutionSteps())){
            return Lists.newArrayList();
        }

        List<Callable<AttributionDataBo>> callableList = new ArrayList<>(6);

        // Captured on the calling thread and handed to every callable. doQuery sets it on the
        // worker thread before executing.
        DWServiceContext context = DWServiceContext.getContext();
        // Each element must be a JSONObject with "forward" and "reverse" objects holding a
        // "solutionStep" array. A missing "forward" or "reverse" throws here, before any query is
        // submitted.
        attributeInquirerDto.getGroupedSolutionSteps().forEach(obj -> {
            JSONObject singleAttribute = (JSONObject)obj;
            JSONArray forwardSolutionStep = singleAttribute.getJSONObject("forward").getJSONArray("solutionStep");
            JSONArray reverseSolutionStep = singleAttribute.getJSONObject("reverse").getJSONArray("solutionStep");
            String dimension = singleAttribute.getString("dimension");
            // The lambdas only capture the inputs; building and running the query happen on the
            // pool thread.
            callableList.add(() -> doQuery(buildQueryDto(attributeInquirerDto,dimension,forwardSolutionStep,"forward",context)));
            callableList.add(() -> doQuery(buildQueryDto(attributeInquirerDto,dimension,reverseSolutionStep,"reverse",context)));
        });

        //在线程池中并行执行全部查询
        List<Future<AttributionDataBo>> futureList = ThreadPoolUtils.getExecutorService().invokeAll(callableList);
        // invokeAll returns futures in list order. With groups A and B the order is A forward, A
        // reverse, B forward, B reverse. If A reverse fails, three entries remain in that order.
        List<AttributionDataBo> AttributionDataBos = new ArrayList<>();
        for(Future<AttributionDataBo> future : futureList){
            // doQuery logs its exceptions and returns null, so failed queries are left out.
            if(future.get() != null){
                AttributionDataBos.add(future.get());
            }
        }

        return AttributionDataBos;
    }

    /**
     * 执行查询
     * @param queryDto
     * @return
     */
    private AttributionDataBo doQuery(QueryDto queryDto){
        try{
            // Uses the context captured by fetchAttributionData on the caller thread, not the
            // worker thread's own.
            DWServiceContext.setContext(queryDto.getDwServiceContext());
            Object transResult = solutionStepExecutionFacade.execute(new SolutionStepInput(queryDto.getTenantId(),queryDto.getEocMaps(),queryDto.getSysParam(),queryDto.getSolutionStep(),queryDto.getExtension()));
            return new AttributionDataBo(queryDto.getDimension(),queryDto.getDirection(),transResult);
        } catch (Exception e){
            LOGGER.error("执行查询出错",e);
        } finally {
            // Runs on success and on failure, so remove is always called on the context after each
            // query.
            DWServiceContext.getContext().remove();
        }
        return null;
    }

    /**
     * Every QueryDto gets the same tenant, EOC maps, sys param, extension and context from the
     * request. Only the dimension, direction ("forward" or "reverse") and step array differ.
     */
    private QueryDto buildQueryDto(AttributeInquirerDto attributeInquirerDto,String dimension,JSONArray solutionStep,String direction,DWServiceContext context){
        QueryDto queryDto = new QueryDto();
        queryDto.setDimension(dimension);
        queryDto.setDirection(direction);
        queryDto.setSolutionStep(solutionStep);
        queryDto.setTenantId(attributeInquirerDto.getTenantId());
        queryDto.setEocMaps(attributeInquirerDto.getEocMaps());
        queryDto.setSysParam(attributeInquirerDto.getSysParam());
        queryDto.setExtension(attributeInquirerDto.getExtension());
        queryDto.setDwServiceContext(context);
        return queryDto;
    }
}
