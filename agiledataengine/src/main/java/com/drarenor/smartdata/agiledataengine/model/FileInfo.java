/*
 * Holds the display name, description and tenant ID of a file to upload to the document centre, in
 * that constructor order.
 */
package com.drarenor.smartdata.agiledataengine.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 上传文档中心的文件信息
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class FileInfo implements Serializable {

    private static final long serialVersionUID = -8313470261690525446L;

    private String displayName;

    private String description;

    private String tenantId;
}
