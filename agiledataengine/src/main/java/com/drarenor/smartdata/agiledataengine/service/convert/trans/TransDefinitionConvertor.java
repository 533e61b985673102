/*
 * Picks one of eight transformer beans by the definition's technique string and has it build a
 * step from the schema. That step is then named "1" and wrapped as the only entry of a rule. The
 * lookup map is filled once in the constructor and only read afterwards.
 */
package com.drarenor.smartdata.agiledataengine.service.convert.trans;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * Turns {technique, schema} into a one-step trans rule {version:"2", step:[{name:"1", technique,
 * condition}], order:[]}; the transformer of the technique (filter, distinct, calculate, limit,
 * group, sorts, join, union) builds the step from the schema.
 */
@Service
public class TransDefinitionConvertor implements ITransDefinitionConvertor {

    /**
     * Keys are exact, case-sensitive technique strings. The key "sorts" maps to a transformer
     * whose step technique is "group".
     */
    private final Map<String, ICriteriaTransformer> transformers = new HashMap<>();

    public TransDefinitionConvertor(FilterTransformer filterTransformer, DistinctTransformer distinctTransformer,
                                    CalculateTransformer calculateTransformer, LimitTransformer limitTransformer,
                                    GroupTransformer groupTransformer, SortsTransformer sortsTransformer,
                                    JoinTransformer joinTransformer, UnionTransformer unionTransformer) {
        transformers.put("filter", filterTransformer);
        transformers.put("distinct", distinctTransformer);
        transformers.put("calculate", calculateTransformer);
        transformers.put("limit", limitTransformer);
        transformers.put("group", groupTransformer);
        transformers.put("sorts", sortsTransformer);
        transformers.put("join", joinTransformer);
        transformers.put("union", unionTransformer);
    }

    @Override
    public JSONObject convert(JSONObject engineSolutionDefinition) {
        String technique = engineSolutionDefinition.getString("technique");
        ICriteriaTransformer transformer = transformers.get(technique);
        // An unknown or null technique throws here rather than producing an empty rule, because
        // HashMap.get returns null for both.
        if (transformer == null) {
            throw new IllegalArgumentException("no trans transformer for technique " + technique);
        }
        JSONObject step = transformer.analysisVariable(engineSolutionDefinition.getJSONObject("schema"));
        // The name is set after the transformer returns, so it overwrites any name the transformer
        // put and every rule's step is called "1".
        step.put("name", "1");
        JSONArray steps = new JSONArray();
        steps.add(step);
        JSONObject rule = new JSONObject(true);
        rule.put("version", "2");
        rule.put("step", steps);
        // The order list is always empty because the rule holds exactly one step.
        rule.put("order", new JSONArray());
        return rule;
    }
}
