/*
 * Parameters for sharing stored files or directories, by a single id or by lists of ids, with an
 * optional expiry date and allowed count.
 */
package com.drarenor.smartdata.agiledataengine.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.util.List;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class DmcShareFileRequest implements Serializable {

    private static final long serialVersionUID = 1728190554058660602L;

    private String fileId;

    private String dirId;

    private List<String> fileIds;

    private List<String> dirIds;

    private String expireDate;

    private Integer allowCount;

    /**
     * The true default holds only for the no-args constructor; the all-args constructor sets
     * whatever value is passed, null included.
     */
    private Boolean deleteFile = true;
}
