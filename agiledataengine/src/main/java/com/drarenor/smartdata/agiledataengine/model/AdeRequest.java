/*
 * Carries one engine request: identifiers, caller context, free-form blocks held as maps, and
 * Boolean switches that steer snapshot, filter and result handling. Lombok generates the accessors
 * and both constructors. Three static factories build an instance from an instant or a snapshot
 * request, each copying its own subset of fields; fields a factory does not set keep the defaults
 * from their initializers. isDataSet and isMetric test method against StructureModel model
 * strings, and isDataSetV1 adds a check on productVersion.
 */
package com.drarenor.smartdata.agiledataengine.model;

import com.drarenor.smartdata.agiledataengine.pojo.Scene;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lombok generates getters, setters, equals, hashCode and toString for every field; Boolean fields
 * named with "is" keep the prefix in their accessors, which is why the factories call
 * setIsTempSnap and getIsTempSnap.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AdeRequest implements Serializable {
    /**
     * Fixed so Java serialization can match stored or transmitted instances to this class;
     * changing it makes older serialized forms fail to deserialize.
     */
    private static final long serialVersionUID = 7730693568513998420L;

    /**
     * 快照id
     */
    private String snapshotId;

    /**
     * 租戶編號
     */
    private String tenantId;

    /**
     * 參數區塊
     */
    private Map<String, Object> param = new HashMap<>(2);

    /**
     * 實體模型屬性區塊
     */
    private Map<String, Object> querySchema = new HashMap<>(2);

    /**
     * 二次加工區塊
     */
    private Map<String, Object> recast = new HashMap<>(2);

    /**
     * 指標屬性
     */
    private Map<String, Object> metric = new HashMap<>(2);

    /**
     * DataSet 區塊
     */
    private Map<String, Object> dataset = new HashMap<>(2);

    /**
     * 執行方式 (DATASET、METRIC 等)
     */
    private String method;

    /**
     * 產品版本 (DATASET 且為 V1 時視為 DataSet V1)
     */
    private String productVersion;

    /**
     * 維度
     */
    private List<String> dimension;

    /**
     * 用户token
     */
    private String userToken;

    /**
     * 用户id
     */
    private String userId;

    /**
     * 任务ID
     */
    private String actionId;

    /**
     * EOC 組織資訊
     */
    private List<Map<String, Object>> eocMaps = new ArrayList<>(2);

    /**
     * 請求者
     */
    private String requestor;

    /**
     * 請求時間
     */
    private String requestTime;

    /**
     * 使用者問句
     */
    private String question;

    /**
     * 地區、國別。
     */
    private String locale;

    /**
     * 資料內容
     */
    private List<Object> data;

    /**
     * Set by the snapshot factory only; both instant factories leave it null.
     */
    private String ruleId;

    /**
     * Copied by the full instant factory and the snapshot factory, not by the table factory.
     */
    private Scene scene;

    /**
     * 任务参数
     */
    private Map<String, List<PullingParam>> actionParamDefine;

    /**
     * 是否啟用模擬模式。
     */
    private Boolean mock = false;

    /**
     * 要執行的情境代號
     */
    private String sceneCode;

    /**
     * Copied only by the full instant factory.
     */
    private String templateCode;

    /**
     * 要執行的情境明細代號
     */
    private String target;

    private String sceneTitle;

    /**
     * Held as a String, so any numeric use needs parsing by the reader.
     */
    private String dimensionCnt;

    /**
     * 訊息編號
     */
    private String messageId;

    /**
     * None of the three factories sets it; it is filled only through its setter or the all-args
     * constructor.
     */
    private String pinpointId;

    /**
     * Copied only by the full instant factory, together with showDefine.
     */
    private Map<String, Object> recastDefine;

    private String requestType;

    /**
     * Typed as Object, so the content shape is decided by whoever sets and reads it.
     */
    private Object showDefine;

    private Map<String, Object> screen;

    /**
     * Copied by both instant factories but not by the snapshot factory.
     */
    private String appCode;

    /**
     * Like pinpointId, not set by any factory here.
     */
    private List<Map<String, Object>> dataTag;

    /**
     * Debug模式。
     */
    private String debugMode;

    /**
     * 給 GPT 的解釋參數。
     */
    private String explain4Gpt;

    /**
     * 任務指標清單
     */
    private List<ActionMetric> actionMetricList;

    /**
     * 任務資料集清單
     */
    private List<ActionDataset> actionDatasetList;

    /**
     * 指標清單
     */
    private List<Map<String,Object>> metricList;

    /**
     * 產品線資訊
     */
    private List<Map<String,Object>> productLineInfo;

    /**
     * 知識
     */
    private List<Map<String,Object>> knowledge = new ArrayList<>(8);

    /**
     * 資料集清單
     */
    private List<Map<String,Object>> datasetList;

    /**
     * 是否僅預覽表格資料
     */
    private Boolean tablePreviewIf = false;

    /**
     * Filter条件
     */
    private List<AnalysisFilterItem> stepFilterAnalysis = new ArrayList<>(3);

    /**
     * 是否執行filter
     */
    private Boolean filterAnalysis = false;

    /**
     * 是否進行快照
     */
    private Boolean createSnap = true;

    /**
     * 是否進行filter分快照
     */
    private Boolean createFilterAnalysis = true;

    /**
     * 結果儲存是否進行結果轉置
     */
    private Boolean saveTransResult = false;

    /**
     * 是否可啟用 token 截斷
     */
    private Boolean enableTokenTruncation = true;

    /**
     * 图表说明 Title
     */
    private String chartTitle;

    /**
     * 是否為臨時快照
     */
    private Boolean isTempSnap;

    /**
     * Requires both conditions: for example method matching the DATASET model with productVersion
     * "V1" gives true, while productVersion "v1" or null gives false, because the String
     * comparison is exact and case-sensitive.
     */
    public Boolean isDataSetV1() {
        return this.isDataSet() && "V1".equals(this.productVersion);
    }

    /**
     * method is passed as the argument of equals, so a null method yields false rather than a
     * NullPointerException on this field.
     */
    public Boolean isDataSet() {
        return StructureModel.DATASET.getModel().equals(this.method);
    }

    public Boolean isMetric() {
        return StructureModel.METRIC.getModel().equals(this.method);
    }

    /**
     * Full copy from an instant request. It does not set ruleId, pinpointId, dataTag, debugMode,
     * explain4Gpt, metricList, datasetList, knowledge, tablePreviewIf or chartTitle, so knowledge
     * stays an empty list and tablePreviewIf stays false.
     */
    public static AdeRequest buildAdeRequest(AdeInstantRequest adeRequest) {
        AdeRequest requester = new AdeRequest();
        requester.setSnapshotId(adeRequest.getSnapshotId());
        requester.setLocale(adeRequest.getLocale());
        requester.setUserToken(adeRequest.getUserToken());
        requester.setRequestTime(adeRequest.getRequestTime());
        requester.setActionId(adeRequest.getActionId());
        requester.setData(adeRequest.getData());
        requester.setProductLineInfo(adeRequest.getProductLineInfo());
        requester.setEocMaps(adeRequest.getEocMaps());
        requester.setParam(adeRequest.getParam());
        requester.setQuerySchema(adeRequest.getQuerySchema());
        requester.setDimension(adeRequest.getDimension());
        requester.setRequestor(adeRequest.getRequestor());
        requester.setQuestion(adeRequest.getQuestion());
        requester.setScene(adeRequest.getScene());
        requester.setTenantId(adeRequest.getTenantId());
        requester.setUserId(adeRequest.getUserId());
        requester.setActionParamDefine(adeRequest.getActionParamDefine());
        // The source value overwrites the false default as is, so a null mock on the source leaves
        // mock null here; the same holds for the Boolean flags copied below.
        requester.setMock(adeRequest.getMock());
        requester.setMetric(adeRequest.getMetric());
        requester.setDataset(adeRequest.getDataset());
        requester.setMethod(adeRequest.getMethod());
        requester.setProductVersion(adeRequest.getProductVersion());
        requester.setRecast(adeRequest.getRecast());
        requester.setSceneCode(adeRequest.getSceneCode());
        requester.setTemplateCode(adeRequest.getTemplateCode());
        requester.setTarget(adeRequest.getTarget());
        requester.setSceneTitle(adeRequest.getSceneTitle());
        requester.setDimensionCnt(adeRequest.getDimensionCnt());
        requester.setMessageId(adeRequest.getMessageId());
        requester.setShowDefine(adeRequest.getShowDefine());
        requester.setRecastDefine(adeRequest.getRecastDefine());
        requester.setRequestType(adeRequest.getRequestType());
        requester.setScreen(adeRequest.getScreen());
        requester.setAppCode(adeRequest.getAppCode());
        requester.setActionMetricList(adeRequest.getActionMetricList());
        requester.setProductLineInfo(adeRequest.getProductLineInfo());
        requester.setActionDatasetList(adeRequest.getActionDatasetList());
        requester.setStepFilterAnalysis(adeRequest.getStepFilterAnalysis());
        requester.setFilterAnalysis(adeRequest.getFilterAnalysis());
        requester.setCreateSnap(adeRequest.getCreateSnap());
        requester.setCreateFilterAnalysis(adeRequest.getCreateFilterAnalysis());
        requester.setSaveTransResult(adeRequest.getSaveTransResult());
        requester.setIsTempSnap(adeRequest.getIsTempSnap());
        // Only this flag gets a fallback: a null source value keeps truncation enabled, while an
        // explicit false from the source is carried over and disables it.
        if (adeRequest.getEnableTokenTruncation() == null) {
            requester.setEnableTokenTruncation(Boolean.TRUE);
        } else {
            requester.setEnableTokenTruncation(adeRequest.getEnableTokenTruncation());
        }
        return requester;
    }

    /**
     * Narrow copy for table requests: snapshotId, querySchema, dimension, data, scene and method
     * are not copied, so method stays null and neither isDataSet nor isMetric can return true for
     * the result.
     */
    public static AdeRequest buildTableAdeRequest(AdeInstantRequest adeRequest) {
        AdeRequest requester = new AdeRequest();
        requester.setLocale(adeRequest.getLocale());
        requester.setUserToken(adeRequest.getUserToken());
        requester.setRequestTime(adeRequest.getRequestTime());
        requester.setActionId(adeRequest.getActionId());
        requester.setEocMaps(adeRequest.getEocMaps());
        requester.setParam(adeRequest.getParam());
        requester.setRequestor(adeRequest.getRequestor());
        requester.setTenantId(adeRequest.getTenantId());
        requester.setUserId(adeRequest.getUserId());
        requester.setMock(adeRequest.getMock());
        requester.setMetric(adeRequest.getMetric());
        requester.setMessageId(adeRequest.getMessageId());
        requester.setRequestType(adeRequest.getRequestType());
        requester.setAppCode(adeRequest.getAppCode());
        requester.setActionMetricList(adeRequest.getActionMetricList());
        // Same null-to-TRUE fallback as in the full instant factory, so both instant paths treat a
        // missing value as enabled.
        if (adeRequest.getEnableTokenTruncation() == null) {
            requester.setEnableTokenTruncation(Boolean.TRUE);
        } else {
            requester.setEnableTokenTruncation(adeRequest.getEnableTokenTruncation());
        }
        return requester;
    }

    /**
     * Copy from a snapshot request, the only factory that sets ruleId. It does not copy method,
     * snapshotId or any flag, so enableTokenTruncation, createSnap and createFilterAnalysis keep
     * their true defaults and filterAnalysis stays false.
     */
    public static AdeRequest buildAdeRequest(AdeSnapshotRequest adeRequest) {
        AdeRequest requester = new AdeRequest();
        requester.setLocale(adeRequest.getLocale());
        requester.setUserToken(adeRequest.getUserToken());
        requester.setRequestTime(adeRequest.getRequestTime());
        requester.setQuestion(adeRequest.getQuestion());
        requester.setActionId(adeRequest.getActionId());
        requester.setData(adeRequest.getData());
        requester.setEocMaps(adeRequest.getEocMaps());
        requester.setParam(adeRequest.getParam());
        requester.setRuleId(adeRequest.getRuleId());
        requester.setRequestor(adeRequest.getRequestor());
        requester.setScene(adeRequest.getScene());
        requester.setTenantId(adeRequest.getTenantId());
        requester.setUserId(adeRequest.getUserId());
        requester.setActionParamDefine(adeRequest.getActionParamDefine());
        requester.setMock(adeRequest.getMock());
        requester.setRecast(adeRequest.getRecast());
        requester.setSceneCode(adeRequest.getSceneCode());

        return requester;
    }
}
