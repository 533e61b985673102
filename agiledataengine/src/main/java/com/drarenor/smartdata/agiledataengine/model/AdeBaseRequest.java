/*
 * Carries one engine request: tenant and user identity, action, scene, and loose maps for
 * parameters, recast, metric and dataset settings. Under the no-args constructor the maps and
 * eocMaps start empty, and mock, saveSnap and tablePreviewIf start as false, true and false; the
 * all-args constructor sets every field as passed. The two checks classify the request from method
 * and productVersion.
 */
package com.drarenor.smartdata.agiledataengine.model;

import com.drarenor.smartdata.agiledataengine.pojo.Scene;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class AdeBaseRequest implements Serializable {

    private static final long serialVersionUID = 7730693568513998420L;

    private String tenantId;

    private Map<String, Object> param = new HashMap<>(2);

    private Map<String, Object> recast = new HashMap<>(2);

    private Map<String, Object> metric = new HashMap<>(2);

    private Map<String, Object> dataset = new HashMap<>(2);

    private String method;

    private String productVersion;

    private String userToken;

    private String userId;

    private String actionId;

    private List<Map<String, Object>> eocMaps = new ArrayList<>(2);

    private String requestor;

    private String requestTime;

    private String question;

    private String locale;

    private List<Object> data;

    private Scene scene;

    private Map<String, List<PullingParam>> actionParamDefine;

    private Boolean mock = false;

    /**
     * 场景代码
     */
    private String sceneCode;

    /**
     * 应用代码
     */
    private String appCode;

    /**
     * 数据标签
     */
    private List<Map<String, Object>> dataTag;

    private Boolean saveSnap = true;

    /**
     * 是否是表格数据筛选条件
     */
    private Boolean tablePreviewIf = false;

    /**
     * @return true表示数据集V1需求
     */
    public Boolean isDataSetV1() {
        // The constants call equals, so a null method or productVersion yields false, not an
        // exception; a dataset method with productVersion "V2" also yields false.
        return StructureModel.DATASET.getModel().equals(this.method) && "V1".equals(this.productVersion);
    }

    /**
     * @return true表示指标需求
     */
    public Boolean isMetric() {
        // Ignores productVersion, so any metric request matches.
        return StructureModel.METRIC.getModel().equals(this.method);
    }
}
