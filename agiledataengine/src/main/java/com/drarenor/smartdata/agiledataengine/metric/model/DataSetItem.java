/*
 * A serializable wrapper around an ordered list of SolutionStepItem query conditions. The list
 * starts empty rather than null, though the all-args constructor or setter can replace it.
 */
package com.drarenor.smartdata.agiledataengine.metric.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class DataSetItem implements Serializable {

  private static final long serialVersionUID = -8873539153387926335L;
  /**
   * 查询条件
   */
  private List<SolutionStepItem> solutionStep = new ArrayList<>(4);

}
