/*
 * Holds one node of a definition tree: a type string, an untyped schema and child definitions.
 * Plans such as ComputePlan, FilterPlan and DistinctPlan pass a Definition to createChildPlanList
 * in init and cast its schema to JSONObject.
 */
package com.drarenor.smartdata.agiledataengine.refactor.pojo;

import java.util.List;

public class Definition {

    private String definitionType;

    private Object schema;

    private List<Definition> childDefinition;

    public Object getSchema() {
        return schema;
    }

    public void setSchema(Object schema) {
        this.schema = schema;
    }

    public List<Definition> getChildDefinition() {
        return childDefinition;
    }

    public void setChildDefinition(List<Definition> childDefinition) {
        this.childDefinition = childDefinition;
    }

    public String getDefinitionType() {
        return definitionType;
    }

    public void setDefinitionType(String definitionType) {
        this.definitionType = definitionType;
    }
}
