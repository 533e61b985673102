/*
 * Maps each alias key to one computation: the function to apply, its input fields as DataObject
 * items, the result value type and the name of the produced field.
 */
package com.drarenor.smartdata.agiledataengine.metric.model;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class ComputeListItem {

  public Map<String, ComputeListPart> alias;

  @Data
  @AllArgsConstructor
  @NoArgsConstructor
  public static class ComputeListPart {
    //计算函数
    public String calFunction;
    //计算所需的所有字段
    public List<DataObject> params;
    //返回字段类型
    public String valueType;
    //返回新字段名
    public String newFiled;
  }
}
