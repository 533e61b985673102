/*
 * Holds Chinese prompt texts reporting a missing tenantId, missing schedule information or a
 * missing appCode, plus the plain value "local".
 */
package com.drarenor.smartdata.agiledataengine.constant;

/**
 * 提示常量定义.
 */
public class MessageConstant {

  private MessageConstant() {}

  public static final String INVALID_TENANT = "缺少tenantId";

  public static final String INVALID_TRIGGER = "缺少排程信息";

  public static final String INVALID_APPCODE= "缺少appCode";

  public static final String LOCAL= "local";

}
