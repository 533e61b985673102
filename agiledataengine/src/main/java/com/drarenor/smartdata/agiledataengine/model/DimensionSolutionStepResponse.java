/*
 * Response form of a dimension solution step, with the same dimension and tag list but with the
 * forward and reverse results as PullData.
 */
package com.drarenor.smartdata.agiledataengine.model;

import com.drarenor.smartdata.agiledataengine.pojo.PullData;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class DimensionSolutionStepResponse implements Serializable {

  private static final long serialVersionUID = -1613795826723241847L;
  
  private String dimension;
  /**
   * Not preinitialized, unlike DimensionSolutionStep, so it is null after the no-args constructor.
   */
  private List<Map<String,Object>> dataTag;
  private PullData forward;
  private PullData reverse;

}
