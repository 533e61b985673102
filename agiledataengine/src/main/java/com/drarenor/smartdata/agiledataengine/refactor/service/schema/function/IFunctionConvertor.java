/*
 * Contract for convertors that write one compute item's result into the DTO's query schema.
 */
package com.drarenor.smartdata.agiledataengine.refactor.service.schema.function;

import com.drarenor.smartdata.agiledataengine.refactor.pojo.dto.FunctionConvertDto;

public interface IFunctionConvertor {
    public void convert(FunctionConvertDto functionConvertDto);
}
