/*
 * Carries the state of one analysis request as a mutable, serializable set of fields, with a few
 * helpers that fill it in or read it. The static build method turns a request into a starting
 * instance. Callers then set the remaining fields and may call buildAllDemisons to merge the
 * requested dimensions with the sub-dimensions an action actually outputs. The isDataSet/isMetric
 * checks read the method and productVersion strings, so those two must be set before the checks
 * are used. bmdMetaList is kept out of JSON output for both Jackson and fastjson.
 */
package com.drarenor.smartdata.agiledataengine.pojo;

import com.alibaba.fastjson.annotation.JSONField;
import com.drarenor.smartdata.agiledataengine.metric.model.ColDataPermissionField;
import com.drarenor.smartdata.agiledataengine.metric.model.DatasetListItem;
import com.drarenor.smartdata.agiledataengine.metric.model.SolutionStepItem;
import com.drarenor.smartdata.agiledataengine.model.ActionParams;
import com.drarenor.smartdata.agiledataengine.model.AttributionDimensionRequest;
import com.drarenor.smartdata.agiledataengine.model.BaseParam;
import com.drarenor.smartdata.agiledataengine.model.BmdMeta;
import com.drarenor.smartdata.agiledataengine.model.IncrementalDefinition;
import com.drarenor.smartdata.agiledataengine.model.StructureModel;
import com.drarenor.smartdata.agiledataengine.util.JsonUtil;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Lombok generates accessors for every field, including the package-private ones. It also
 * generates an all-args constructor in declaration order that skips the field initializers, plus
 * equals, hashCode and toString over all instance fields.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode
@JsonIgnoreProperties(value = {"bmdMetaList"})
public class BizParams implements Serializable {
    private static final long serialVersionUID = 1061209660661169269L;
    private InputParams inputParams;
    // These collections start out as concurrent types, but any setter can replace them with
    // whatever instance the caller passes.
    private List<Map<String,Object>> eocMaps = new CopyOnWriteArrayList<>();
    private Map<String,Object> param = new ConcurrentHashMap<>();
    private Map<String,Object> querySchema;
    private Map<String,Object> dataDescription;
    private SceneDefine sceneDefine;
    private Map<String,Object> recast = new ConcurrentHashMap<>(2);
    private Map<String,Object> metric = new ConcurrentHashMap<>(2);
    private Map<String,Object> dataset = new ConcurrentHashMap<>(2);
    private String method;
    private String productVersion;
    private List<String> dimension;
    private Map<String, List<String>> supportDimension = new ConcurrentHashMap<>(2);
    private List<String> allDimension = new CopyOnWriteArrayList<>();
    private String templateCode;
    private String target;
    private Map<String, Object> backRecast = new ConcurrentHashMap<>(2);
    private List<IncrementalDefinition> incrementalPatch = new CopyOnWriteArrayList<>();
    private String requestPerson;
    private String requestPersonName;
    private String requestTime;
    private String question;
    private String tenantId;
    private String userToken;
    private String userId;
    private String ruleId;
    private String locale;
    private String requestType;
    private Monitor monitor;
    private String snapshotTime;
    @JsonIgnore@JSONField(serialize = false)
    private List<BmdMeta> bmdMetaList;
    private Map<String, Object> dimensionInterval;
    private List<String> roles;
    private boolean superAdmin;
    private String dimensionCnt;
    private String messageId;
    private String pinpointId;
    private Map<String, Object> recastDefine;
    private Object showDefine;
    private boolean hasScreen;
    private String appCode;
    private String sceneCode;
    private Map<String, Object> screen;
    private String tenantSid;
    private boolean multiDataSource;
    private boolean scenePermisson;
    private String sceneTitle;
    private boolean hasAuthorized;
    private Map<String, Object> rowPersion;
    private List<String> patternArguments;
    private String sceneAppCode;
    private Object dataTagParam;
    private List<Map<String,Object>> metricList;
    private List<String> metricIds;
    private List<Map<String,Object>> datasetList;
    private List<String> datasetIds;
    private List<Map<String,Object>> productLineInfo;
    List<String> missingProductLineInfos;
    private List<Map<String, Object>> builtClassifications;
    List<Map<String, Object>> edgeInfo;
    @Setter@Getter
    private String dataProcessAction;
    @Setter@Getter
    private Integer interceptSize;
    @Setter@Getter
    private Map<String,Map<String,Object>> filedName2BizType;
    private List<SolutionStepItem> solutionStepItems;
    private List<ColDataPermissionField> maskedSelectFields;
    private List<SolutionStepItem> detailSolutionStepItems;
    private List<Map<String,Object>> knowledge = new ArrayList<>(8);
    private String originalSnapshotDataFileId;
    // These flags are boxed Booleans with defaults, so they are non-null unless a setter or the
    // all-args constructor passes null.
    private Boolean exceedSummarizeSize = false;
    private Boolean queryDataFlag = false;
    private String explain4Gpt;
    private String chartType;
    private String userGraph;
    private List<String> transIds = new ArrayList<>();
    private String transTips;
    private Boolean tablePreviewIf = false;
    private Boolean chartConvertHttp = false;
    private Boolean deployCloud = true;
    private Boolean createSnap = true;
    private Boolean createFilterAnalysis = true;
    private Boolean saveTransResult = false;
    private Boolean dataIntercepted = false;
    private Boolean enableTokenTruncation = true;
    // Has no initializer, so it stays null until set, which lets callers tell "not decided" apart
    // from false.
    private Boolean isTempSnap;//注意包装类型
    
    // Copies identity, tenant and routing fields from the request. The dataset list is
    // round-tripped through JSON into DatasetListItem objects only to pull out each datasetId in
    // list order; the untyped list is stored as datasetList as given. Example: items with ids "d1"
    // and "d2" give datasetIds ["d1","d2"].
    public static BizParams build(AttributionDimensionRequest request){
        BizParams bizParams = new BizParams();
        bizParams.setUserId(request.getUserId());
        bizParams.setUserToken(request.getUserToken());
        List<DatasetListItem> datasetList = JsonUtil.getList(JsonUtil.getJsonString(request.getDatasetList()), DatasetListItem.class);
        List<String> datasetIds = new ArrayList<>(datasetList.size());
        for (DatasetListItem item :datasetList){
            datasetIds.add(item.getDatasetId());
        }
        bizParams.setDatasetIds(datasetIds);
        bizParams.setDatasetList(request.getDatasetList());
        bizParams.setLocale(request.getLocale());
        bizParams.setTenantId(request.getTenantId());
        bizParams.setAppCode(request.getAppCode());
        bizParams.setProductVersion(request.getProductVersion());
        bizParams.setMethod(request.getMethod());
        return bizParams;
    }

    /**
     * 构建可能出现的分析维度信息
     * @param demisions
     */
    public void buildAllDemisons(Map<String,List<String>> demisions,ActionParams actionParam){
        List<String> dimesion = this.getDimension();
        // A null or empty allDimension is replaced by a new ArrayList; otherwise new entries go
        // after the old ones, so repeated calls can add the same names again.
        if(CollectionUtils.isEmpty(this.allDimension)){
            this.allDimension = new ArrayList<>(4);
        }
        this.allDimension.addAll(dimesion);
        // With no sub-dimension map, supportDimension keeps its previous value and only the
        // top-level dimensions are recorded.
        if(CollectionUtils.isEmpty(demisions)){
            return;
        }
        List<String> keptSubDimensions = new ArrayList<>(10);
        for (String key : dimesion){
            List<String> subDemisions = demisions.get(key);
            if(CollectionUtils.isEmpty(subDemisions)){
                continue;
            }
            List<String> newSubD = new ArrayList<>(subDemisions.size());
            // The order and repeats of the incoming sub-dimension list are kept; break stops at
            // the first matching output name, so each entry is added at most once.
            for (String subDemision : subDemisions){
                for (BaseParam param : actionParam.getOutput()){
                    if(param.getName().equals(subDemision)){
                        newSubD.add(subDemision);
                        break;
                    }
                }
            }
            // Changes the caller's map in place. Kept sub-dimensions are added to allDimension
            // only after the loop, so they come after all top-level dimensions.
            demisions.put(key,newSubD);
            keptSubDimensions.addAll(newSubD);
        }
        this.setSupportDimension(demisions);
        this.allDimension.addAll(keptSubDimensions);
    }

    // Builds {"data":[{"interval":intervalValue}]} and adds "field" only when field has
    // non-whitespace text, so null, "" or "  " leave it out. intervalValue is stored as given,
    // even when null.
    public static Map<String,Object> buildDimensionInterval(String intervalValue,String field){
        Map<String,Object> dimensionInterval= new HashMap<>(1);
        List<Map<String,String>> data = new ArrayList<>(1);
        Map<String,String> interval = new HashMap<>(1);
        interval.put("interval",intervalValue);
        data.add(interval);
        dimensionInterval.put("data",data);
        if(StringUtils.hasText(field)){
            dimensionInterval.put("field",field);
        }
        return dimensionInterval;
    }
    
    // Both versioned checks need method to equal the dataset model and productVersion to be
    // exactly "V1" or "V2", case-sensitive; a null productVersion makes both false.
    public Boolean isDataSetV2(){
        return StructureModel.DATASET.getModel().equals(this.method)&&"V2".equals(this.productVersion);
    }
    
    public Boolean isDataSetV1(){
        return StructureModel.DATASET.getModel().equals(this.method)&&"V1".equals(this.productVersion);
    }
    
    // True only for the plain metric model, not for the metric-dataset model.
    public Boolean isMetric(){
        return StructureModel.METRIC.getModel().equals(this.method);
    }

    // Ignores productVersion and also accepts the metric-dataset model, so it can be true together
    // with, or instead of, the versioned checks.
    public Boolean isDataset(){
        return StructureModel.DATASET.getModel().equals(this.method)||StructureModel.METRIC_DATASET.getModel().equals(this.method);
    }
    
}
