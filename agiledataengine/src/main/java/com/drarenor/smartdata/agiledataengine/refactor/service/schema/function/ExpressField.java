package com.drarenor.smartdata.agiledataengine.refactor.service.schema.function;

/**
 * An operand of a calculation expression: a field name or a constant, as its type says.
 */
public class ExpressField {

    private final FieldType type;

    private final String value;

    public ExpressField(FieldType type, String value) {
        this.type = type;
        this.value = value;
    }

    public FieldType getType() {
        return type;
    }

    public String getValue() {
        return value;
    }
}
