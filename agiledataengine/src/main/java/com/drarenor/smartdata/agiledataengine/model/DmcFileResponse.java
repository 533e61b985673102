/*
 * Holds a file's ID and its metadata as returned by the document centre; metadata is typed as
 * Object, so readers must cast or convert it themselves.
 */
package com.drarenor.smartdata.agiledataengine.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 文档中心文件信息
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DmcFileResponse implements Serializable {

    private static final long serialVersionUID = 1824407925103968277L;

    /**
     * 文件ID
     */
    private String id;

    /**
     * 文件的元数据
     */
    private Object metadata;
}
