/*
 * Serializable request bean for a dimension attribution call: it carries the data still to pull,
 * the solution steps already grouped, a dataset list and the caller's user, tenant, locale, token,
 * app, product version and method strings.
 */
package com.drarenor.smartdata.agiledataengine.model;

import com.drarenor.smartdata.agiledataengine.pojo.PullData;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Lombok generates accessors, equals, hashCode and toString; the no-args constructor keeps the
 * empty-list defaults below, while the all-args constructor sets every field from its arguments,
 * null included.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AttributionDimensionRequest implements Serializable {

    private static final long serialVersionUID = -1600144334916125764L;

    /**
     * 要拉的数据的具体内容
     */
    private List<PullData> pullData = new ArrayList<>(1);

    /**
     * 归因过程当中除了本次还需要拉的数据，其他都拉过的数据的内容
     */
    private List<DimensionSolutionStep> groupedSolutionSteps = new ArrayList<>();

    /**
     * bi 帮忙拉的数据集
     */
    private List<Map<String, Object>> datasetList;


    /**
     * These context strings have no defaults, so each stays null until set.
     */
    private String userId;
    private String tenantId;
    private String locale;
    private String userToken;
    private String appCode;
    private String productVersion;
    private String method;


}
