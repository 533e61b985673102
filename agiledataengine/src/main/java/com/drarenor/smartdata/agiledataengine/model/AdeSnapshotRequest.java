/*
 * Holds a snapshot request: the base request fields plus the rule id, with equals and hashCode
 * also covering the inherited fields.
 */
package com.drarenor.smartdata.agiledataengine.model;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * 快照请求
 *
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class AdeSnapshotRequest extends AdeBaseRequest {

    private static final long serialVersionUID = 3275946480417623601L;

    /**
     * 规则ID
     */
    private String ruleId;
}
