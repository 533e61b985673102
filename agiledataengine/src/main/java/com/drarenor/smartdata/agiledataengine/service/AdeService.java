package com.drarenor.smartdata.agiledataengine.service;

import com.drarenor.app.service.DWService;
import com.drarenor.smartdata.agiledataengine.metric.model.DatasetListItem;
import com.drarenor.smartdata.agiledataengine.metric.model.KMMetricData;
import com.drarenor.smartdata.agiledataengine.metric.model.SolutionStepItem;
import com.drarenor.smartdata.agiledataengine.model.AttributionDimensionResponse;
import com.drarenor.smartdata.agiledataengine.model.Context;
import com.drarenor.smartdata.agiledataengine.model.DimensionSolutionStep;
import com.drarenor.smartdata.agiledataengine.model.ExcelPullingResonseModel;
import com.drarenor.smartdata.agiledataengine.model.ReportScene;
import com.drarenor.smartdata.agiledataengine.model.Snapshot;
import com.drarenor.smartdata.agiledataengine.pojo.BizParams;
import com.drarenor.smartdata.agiledataengine.pojo.PullData;

import java.util.List;

/**
 * Every context builder takes a Context and returns a Snapshot. They differ only in the source:
 * snapshot id, instant, document id, screen, metrics or datasets.
 */
public interface AdeService extends DWService {

    /**
     * 根据快照重新生成context
     *
     * @param context
     * @param reportScene
     * @param snapshotId
     * @return
     */
    Snapshot buildContextBySnapshot(Context context, ReportScene reportScene, String snapshotId);
    /**
     * Takes the same arguments as buildContextBySnapshot, including a snapshotId.
     */
    Snapshot buildContextByInstant(Context context, ReportScene reportScene, String snapshotId);
    /**
     * Same signature as DataSnapshotService.saveDataSnapshot.
     */
    String saveDataSnapshot(String tenantId, String locale, String userToken, Snapshot snapshot);


    /**
     * 根据单据id生成context self
     *
     * @param context
     * @param reportScene
     * @param snapshotId
     * @return
     */
    Snapshot buildContextBySpecial(Context context, ReportScene reportScene, String snapshotId);

    /**
     * 大屏发布 反查图表
     *
     * @param context
     * @param reportScene
     * @param snapshotId
     * @return
     */
    Snapshot buildScreenContextBySnapshot(Context context, ReportScene reportScene, String snapshotId);

    /**
     * 指标上下文生成
     *
     * @param context
     * @param snapshotId
     * @param actionId
     * @param kmMetricDataList
     * @return
     */
    Snapshot buildMetricContext(Context context, String snapshotId, String actionId, List<KMMetricData> kmMetricDataList);

    /**
     * 获取指标数据
     *
     * @param context
     * @param actionId
     * @param kmMetricData
     * @return
     */
    Object getMetricData(Context context, String actionId, KMMetricData kmMetricData) throws Throwable;

    /**
     * 获取服务端返回的数据
     *
     * @param solutionStepItems
     * @return
     */
    Object queryTransDataByMetric(Context context, List<SolutionStepItem> solutionStepItems, String actionId, String type);

    /**
     * Dataset counterpart of buildMetricContext with the same parameters; here the KMMetricData
     * list holds datasets.
     */
    Snapshot buildDataSetContext(Context context, String snapshotId, String actionId, List<KMMetricData> kmMetricDataList);

    /**
     * Takes the same KMMetricData type as the context builders, but returns a list of
     * ExcelPullingResonseModel instead of a Snapshot.
     */
    List<ExcelPullingResonseModel> getDatasetV2Data(Context context, String actionId, List<KMMetricData> kmMetricData);
    /**
     *
     * @param dataObject
     * @param solutionSteps 符合TransInfo的格式
     * @param transInfoList 组内每一指标的transinfo
     * @param responseList 每一指标的pull结果
     * @param debugMetricList 每一指标的debugmetric的json
     */
    AttributionDimensionResponse buildAttributionDimensionResponse(BizParams dataObject, List<DimensionSolutionStep> solutionSteps, List<DatasetListItem> transInfoList, List<PullData> responseList, List<KMMetricData> debugMetricList);
}
