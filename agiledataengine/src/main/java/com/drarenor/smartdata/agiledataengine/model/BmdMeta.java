/*
 * Serializable bean holding one column's name, comment and data type, with Lombok-generated
 * accessors and constructors.
 */
package com.drarenor.smartdata.agiledataengine.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class BmdMeta implements Serializable {

    private static final long serialVersionUID = 6793197817105862116L;

    private String columnName;
    private String columnComment;
    private String columnDataType;

}
