/*
 * Contract for producing a Trans schema string from template information or a template id.
 */
package com.drarenor.smartdata.agiledataengine.service.template;

import com.alibaba.fastjson.JSONObject;

public interface ITransSchemaCreator {

    String createTransSchemaByTemplate(JSONObject templateInfo);

    String createTransSchemaByTechnique(String templateId);
}
