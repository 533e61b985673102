/*
 * Rewrites part of a query schema from one dynamic-schema entry carried in the DTO.
 */
package com.drarenor.smartdata.agiledataengine.service.schema;

import com.drarenor.smartdata.agiledataengine.dto.schema.SchemaTransDto;

public interface ISchemaConvertor {

  //trans to node schema
  void convert(SchemaTransDto convertDto);
}
