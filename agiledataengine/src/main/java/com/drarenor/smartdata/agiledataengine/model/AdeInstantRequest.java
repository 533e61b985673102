/*
 * Request body for an instant query: on top of the fields inherited from AdeBaseRequest it carries
 * snapshot, SQL, template, dimension, metric, dataset and display settings, plus several flags
 * with preset defaults. The static achieveDataSetIds helper turns a request into a list of dataset
 * IDs, taking them from datasetList first, then from the first action dataset, and otherwise
 * returning an empty list.
 */
package com.drarenor.smartdata.agiledataengine.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import org.springframework.util.CollectionUtils;

/**
 * 即时请求
 *
 */
@NoArgsConstructor
@AllArgsConstructor
@Setter
@Getter
public class AdeInstantRequest extends AdeBaseRequest {

	private static final long serialVersionUID = -7951536593785058234L;

	private String snapshotId;

	private Boolean useDcp;

	private String sqlType;

	private Boolean useSQL;

	/**
	 * Starts as an empty mutable map, so callers can put entries into it straight away unless a
	 * setter replaces it with null.
	 */
	private Map<String, Object> querySchema = new HashMap<>(2);

	private String templateCode;

	private String sceneTitle;

	private String target;

	private List<String> dimension;

	private String dimensionCnt;

	private String messageId;

	private Map<String, Object> recastDefine;

	private String requestType;

	private Object showDefine;

	private Map<String, Object> screen;

	private String debugMode;

	private String explain4Gpt;

	private List<ActionMetric> actionMetricList;

	private List<ActionDataset> actionDatasetList;

	private List<Map<String, Object>> metricList;

	private List<Map<String, Object>> tableList;

	private List<Map<String, Object>> productLineInfo;

	private List<Map<String, Object>> knowledge = new ArrayList<>(8);

	private List<Map<String, Object>> datasetList;

	private List<AnalysisFilterItem> stepFilterAnalysis = new ArrayList<>(3);

	/**
	 * The no-args constructor keeps these defaults: filterAnalysis false, createSnap true,
	 * createFilterAnalysis true, saveTransResult false and enableTokenTruncation true. The
	 * all-args constructor overwrites them with whatever values are passed in.
	 */
	private Boolean filterAnalysis = false;

	private Boolean createSnap = true;

	private Boolean createFilterAnalysis = true;

	private Boolean saveTransResult = false;

	private Boolean enableTokenTruncation = true;

	private String chartTitle;

	private Boolean isTempSnap;


	/**
	 * 获取数据集ID列表：优先取datasetList，否则取第一个actionDataset的数据集
	 */
	public static List<String> achieveDataSetIds(AdeInstantRequest request) {
		// A non-empty datasetList wins, and the "datasetId" value of each map is collected. A map
		// without that key adds a null entry to the result.
		if (!CollectionUtils.isEmpty(request.getDatasetList())) {
			return (List) Optional.ofNullable(request.getDatasetList()).map(
				ls -> ls.stream().map(e -> e.get("datasetId")).collect(Collectors.toList())
			).orElse(null);
		} else if (!CollectionUtils.isEmpty(request.getActionDatasetList())) {
			// Only the first ActionDataset is read. If its dataset list is null, the method
			// returns null instead of an empty list.
			return (List) Optional.ofNullable(request.getActionDatasetList().get(0).getDatasetList()).map(
				ls -> ls.stream().map(e -> e.getDatasetId()).collect(Collectors.toList())
			).orElse(null);
		}
		// Both lists are null or empty, so the method returns the shared immutable empty list,
		// which callers cannot add to.
		return Collections.EMPTY_LIST;
	}
}
