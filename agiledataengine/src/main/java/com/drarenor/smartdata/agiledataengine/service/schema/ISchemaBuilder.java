/*
 * Builds query maps for the engine from a stored schema, request data and a DataDescription; the
 * export variant takes the schema as a JSON string, and buildDataCenterSchema builds a query plus
 * order columns from the description alone.
 */
package com.drarenor.smartdata.agiledataengine.service.schema;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.smartdata.agiledataengine.pojo.bo.DataCenterParamBo;
import com.drarenor.smartdata.agiledataengine.pojo.trans.DataDescription;

import java.util.Map;

public interface ISchemaBuilder {

  Map<String, Object> buildQuerySchema(JSONObject querySchema, Map<String, Object> reqData,
      String actionId, DataDescription dataDescription);
  Map<String, Object> buildQuerySchemaByNewStrategy(JSONObject querySchema, Map<String, Object> reqData,
      DataDescription dataDescription);
  Map<String, Object> buildExportQuerySchema(String querySchema, Map<String, Object> reqData,
      DataDescription dataDescription);

  DataCenterParamBo buildDataCenterSchema(DataDescription dataDescription);
}
