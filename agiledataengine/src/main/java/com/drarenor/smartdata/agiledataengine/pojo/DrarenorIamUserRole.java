/*
 * Serializable holder for one IAM role of a user in a tenant, covering the role's ids and name,
 * its catalog and priority, and deleted and disabled flags; Lombok generates the accessors,
 * equals, hashCode, toString and both constructors.
 */
package com.drarenor.smartdata.agiledataengine.pojo;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * IAM  用户角色
 *
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DrarenorIamUserRole implements Serializable {

    private static final long serialVersionUID = -3758685026550548951L;

    // # 企业租户SID
    private String tenantSid;

    // # 目录Id
    private String catalogId;

    // # 目录名称
    private String catalogName;

    // # 目录优先级
    private String priority;

    // # 是否是删除角色
    private Boolean deletedRole;

    // # 是否是停用角色
    private Boolean disabledRole;

    // # 角色ID
    private String id;

    // # 角色SID
    private String sid;

    // # 角色名称
    private String name;
}
