/*
 * Wraps a TransInputDto in a TransDataManger and runs it through the TransEngine bean fetched from
 * the Spring context, returning the engine's result unchanged. Any exception from building or
 * running the manager is logged and rethrown as an IllegalStateException that keeps the original
 * as its cause, so callers see one unchecked type.
 */
package com.drarenor.smartdata.agiledataengine.refactor.service.client.impl;

import com.drarenor.athena.executionengine.trans.TransDataManger;
import com.drarenor.athena.executionengine.trans.TransEngine;
import com.drarenor.smartdata.agiledataengine.refactor.pojo.dto.TransInputDto;
import com.drarenor.smartdata.agiledataengine.refactor.service.client.ITransClient;
import com.drarenor.smartdata.agiledataengine.util.ContextUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Both calls run TransEngine in "sql" mode. They differ only in whether getData or getDataMap
 * feeds the TransDataManger.
 */
@Service
public class AgileDataTransClient implements ITransClient {
    private static final Logger LOGGER = LoggerFactory.getLogger(AgileDataTransClient.class);

    @Override
    public Object invokeByDataMap(TransInputDto transInputDto) {
        try {
            // Input values are passed straight through without null checks, so a null
            // transInputDto fails inside the try and reaches the caller as IllegalStateException.
            TransDataManger transDataManger = new TransDataManger(
                    transInputDto.getTransRule(),
                    transInputDto.getDataMap(),
                    transInputDto.getTenantId(),
                    transInputDto.getEocMap(),
                    transInputDto.getToken());
            // The mode is set before the manager reaches the engine, so the run already sees it.
            transDataManger.setMode("sql");
            // The engine bean is looked up from the application context on every call instead of
            // being injected.
            TransEngine transEngine = ContextUtils.getBean(TransEngine.class);
            return transEngine.runEngine(transDataManger);
        } catch (Exception e) {
            // The log and exception messages end in "dataMap", which tells this entry point apart
            // from invokeByDataObject.
            LOGGER.error("TransClient run error,dataMap", e);
            throw new IllegalStateException("TransClient run error,dataMap", e);
        }
    }

    @Override
    public Object invokeByDataObject(TransInputDto transInputDto) {
        try {
            // Same flow as invokeByDataMap except for the data argument and the message suffix.
            TransDataManger transDataManger = new TransDataManger(
                    transInputDto.getTransRule(),
                    transInputDto.getData(),
                    transInputDto.getTenantId(),
                    transInputDto.getEocMap(),
                    transInputDto.getToken());
            transDataManger.setMode("sql");
            TransEngine transEngine = ContextUtils.getBean(TransEngine.class);
            return transEngine.runEngine(transDataManger);
        } catch (Exception e) {
            LOGGER.error("TransClient run error,dataObject", e);
            throw new IllegalStateException("TransClient run error,dataObject", e);
        }
    }
}
