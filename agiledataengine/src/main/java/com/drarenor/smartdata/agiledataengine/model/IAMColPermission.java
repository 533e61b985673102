/*
 * Pairs a dataset table with the names of the fields visible under an IAM column permission;
 * Lombok generates the accessors and both constructors.
 */
package com.drarenor.smartdata.agiledataengine.model;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * IAM列权限：表（数据集）与可见字段
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class IAMColPermission implements Serializable {

    private static final long serialVersionUID = 3166327609431720545L;

    private String table;

    private List<String> fields;
}
