/*
 * Produces a trans schema for a technique: createTransSchemaByTemplate reads the technique's
 * template text through createTransSchemaByTechnique and hands it, with the request's variables,
 * to ReplaceUtils.replace to fill the placeholders.
 */
package com.drarenor.smartdata.agiledataengine.service.template.impl;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.smartdata.agiledataengine.service.template.ITransSchemaCreator;
import com.drarenor.smartdata.agiledataengine.util.FileReadUtils;
import com.drarenor.smartdata.agiledataengine.util.ReplaceUtils;

import org.springframework.stereotype.Service;

/**
 * Trans schema templates are the classpath files template/&lt;technique&gt;.txt, with ${name}
 * placeholders.
 */
@Service
public class TransSchemaCreator implements ITransSchemaCreator {

    /**
     * templateInfo {technique, variable}: the technique's template filled with the variables.
     */
    @Override
    public String createTransSchemaByTemplate(JSONObject templateInfo) {
        String template = createTransSchemaByTechnique(templateInfo.getString("technique"));
        JSONObject variable = templateInfo.getJSONObject("variable");
        // A missing variable object becomes an empty one, because replace calls containsKey on it;
        // every placeholder then stays as written.
        return ReplaceUtils.replace(variable == null ? new JSONObject() : variable, template);
    }

    @Override
    public String createTransSchemaByTechnique(String templateId) {
        return FileReadUtils.readFile(templateId);
    }
}
