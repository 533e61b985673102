/*
 * Lists the control types a DataFilterItem can carry, each mapped to its string form, and of()
 * resolves a string back to a constant ignoring case.
 */
package com.drarenor.smartdata.agiledataengine.model;

public enum DataTypeEnum {

  SELECT("SELECT"),
  INPUT("INPUT"),
  TEXT("TEXT"),
  DATE("DATE"),
  RANGE_DATE("RANGE_DATE"),
  RANGE_NUMBER("RANGE_NUMBER"),
  NUMBER("NUMBER");

  private String method;

  DataTypeEnum(String method) {
    this.method = method;
  }

  public String getMethod() {
    return method;
  }

  public static DataTypeEnum of(String method) {
    for (DataTypeEnum sModel : DataTypeEnum.values()) {
      if (sModel.method.equalsIgnoreCase(method)) {
        return sModel;
      }
    }
    // Unknown or null input falls back to TEXT, e.g. of("date") gives DATE and of("x") gives TEXT.
    return DataTypeEnum.TEXT;
  }

}
