/*
 * Holds one dimension's solution step: the dimension name, a list of tag maps, and the forward and
 * reverse DataSetItem results, serializable with an explicit serialVersionUID.
 */
package com.drarenor.smartdata.agiledataengine.model;

import com.drarenor.smartdata.agiledataengine.metric.model.DataSetItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class DimensionSolutionStep implements Serializable {

  private static final long serialVersionUID = -1613795826723241847L;
  
  private String dimension;
  /**
   * Starts as an empty list, so the no-args constructor gives a usable list rather than null.
   */
  private List<Map<String,Object>> dataTag = new ArrayList<>(4);
  private DataSetItem forward;
  private DataSetItem reverse;

}
