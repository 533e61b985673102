/*
 * Declares a client with two invocations, by data object and by data map, each taking a
 * TransInputDto and returning an untyped result.
 */
package com.drarenor.smartdata.agiledataengine.refactor.service.client;

import com.drarenor.smartdata.agiledataengine.refactor.pojo.dto.TransInputDto;

public interface ITransClient {
     Object invokeByDataObject(TransInputDto transInputDto);
     Object invokeByDataMap(TransInputDto transInputDto);
}
