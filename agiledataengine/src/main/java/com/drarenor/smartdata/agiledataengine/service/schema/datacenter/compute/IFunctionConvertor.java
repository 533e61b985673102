/*
 * Contract for converters that write one compute item into the query schema of a SchemaTransDto.
 */
package com.drarenor.smartdata.agiledataengine.service.schema.datacenter.compute;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.smartdata.agiledataengine.dto.schema.SchemaTransDto;

public interface IFunctionConvertor {

    void convert(JSONObject computeItem, SchemaTransDto schemaTransDto);
}
