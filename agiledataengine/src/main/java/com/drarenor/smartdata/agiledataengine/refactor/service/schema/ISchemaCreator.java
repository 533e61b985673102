/*
 * Builds a JSON schema for one step from the execution context; QuerySchemaCreator and
 * TransSchemaV2Creator implement it.
 */
package com.drarenor.smartdata.agiledataengine.refactor.service.schema;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.smartdata.agiledataengine.refactor.context.ExecuteContext;
import com.drarenor.smartdata.agiledataengine.refactor.pojo.Step;

public interface ISchemaCreator {
    JSONObject createSchema(ExecuteContext executeContext, Step step);
}
