/*
 * Extends AdeBaseRequest with one untyped config object; because callSuper is true, equals and
 * hashCode also compare the inherited fields.
 */
package com.drarenor.smartdata.agiledataengine.model;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * 查询看板分组配置请求
 *
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class KMQueryDataRequest extends AdeBaseRequest {

    private static final long serialVersionUID = -2305810064135584173L;

    /**
     * 配置，原样传给知识中台
     */
    private Object config;
}
