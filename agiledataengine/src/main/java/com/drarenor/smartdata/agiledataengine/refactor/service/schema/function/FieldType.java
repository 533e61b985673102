/*
 * Marks an operand as a bracketed field reference or a literal constant.
 */
package com.drarenor.smartdata.agiledataengine.refactor.service.schema.function;

public enum FieldType {
    FIELD,CONST
}
