/*
 * Lombok data holder for one query step: the dataset it reads, plus optional select, join,
 * group-by, filter, having, sort, limit, computed-field, case-when, union and distinct settings.
 */
package com.drarenor.smartdata.agiledataengine.metric.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.Map;

@AllArgsConstructor
@NoArgsConstructor
@Data
public class SolutionStepItem {

	private String alias;
	private DatasetObject datasetObject;
	private String stepTag;
	private List<SelectItem> select;
	private List<JoinItem> join;
	private List<GroupbyItem> groupby;
	private FilterItem filter;
	private HavingItem having;
	private List<SortItem> sort;
	private LimitItem limit;
	private Map<String, Object> computeList;
	private List<CasewhenListItem> casewhenList;
	private List<UnionItem> union;
	/**
	 * Boxed, so it can be null when unset.
	 */
	private Boolean distinct;
}
