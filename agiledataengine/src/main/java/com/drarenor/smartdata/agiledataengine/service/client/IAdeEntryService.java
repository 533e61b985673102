/*
 * Declares the POST endpoints the agile data engine exposes, one path per method via
 * DWRequestMapping, with each request object bound from the body by DWRequestBody. Seven of the
 * thirteen methods take an AdeInstantRequest. The rest use snapshot, KM query, chart-convert or
 * attribution-dimension request types. Every result except queryDataCollectGroupConfig's is
 * wrapped in a ResultDto, whose payload is a Snapshot, a String, a list of strings, an attribution
 * response or a bare Object. The interface extends DWService and is marked DWRestfulService, so
 * the handlers live in implementing classes.
 */
package com.drarenor.smartdata.agiledataengine.service.client;

import com.drarenor.app.service.DWService;
import com.drarenor.app.service.restful.DWRequestBody;
import com.drarenor.app.service.restful.DWRequestMapping;
import com.drarenor.app.service.restful.DWRequestMethod;
import com.drarenor.app.service.restful.DWRestfulService;
import com.drarenor.smartdata.agiledataengine.dto.ResultDto;
import com.drarenor.smartdata.agiledataengine.model.AdeInstantRequest;
import com.drarenor.smartdata.agiledataengine.model.AdeSnapshotRequest;
import com.drarenor.smartdata.agiledataengine.model.AttributionDimensionRequest;
import com.drarenor.smartdata.agiledataengine.model.AttributionDimensionResponse;
import com.drarenor.smartdata.agiledataengine.model.ChartConvertRequest;
import com.drarenor.smartdata.agiledataengine.model.KMQueryDataRequest;
import com.drarenor.smartdata.agiledataengine.model.Snapshot;

import java.util.List;

/**
 * @Desc: AgileDataEngine 对服务提供的 RESTful API
 **/
@DWRestfulService
public interface IAdeEntryService extends DWService {

    /**
     * 传入DSL 进行即时分析
     *
     * @param requestBody 请求信息
     *
     * @return ResultDto
     */
    @DWRequestMapping(path = "instant/agileData",method = DWRequestMethod.POST)
    ResultDto<Snapshot> postInstantAgileData(@DWRequestBody AdeInstantRequest requestBody);

    /**
     * 查询dataSet内字段信息
     *
     * @param requestBody 请求信息
     *
     * @return ResultDto
     */
    @DWRequestMapping(path = "get/dataSetFieldList",method = DWRequestMethod.POST)
    ResultDto<Snapshot> getDataSetFieldList(@DWRequestBody AdeInstantRequest requestBody);

    /**
     * 异步下载 qap，dataSet，excel文件
     *
     * @param adeRequest 请求信息
     *
     * @return ResultDto
     */
    @DWRequestMapping(path = "download/detail",method = DWRequestMethod.POST)
    ResultDto<String> postDownLoadDetail(@DWRequestBody AdeInstantRequest adeRequest);

    /**
     * 异步下载 qap，dataSet，excel文件
     *
     * @param adeRequest 请求信息
     *
     * @return ResultDto
     */
    @DWRequestMapping(path = "download/detail/dataset",method = DWRequestMethod.POST)
    ResultDto<String> postDownLoadDetailDataset(@DWRequestBody AdeInstantRequest adeRequest);

    /**
     * 对话分析
     *
     * @param requestBody 请求信息
     *
     * @return ResultDto
     */
    @DWRequestMapping(path = "instant/hasAnswer/agileData",method = DWRequestMethod.POST)
    ResultDto<Snapshot> postInstantHasAnswerAgileData(@DWRequestBody AdeInstantRequest requestBody);

    /**
     * 快照更新数据
     *
     * @param requestBody 请求信息
     *
     * @return ResultDto
     */
    @DWRequestMapping(path = "snapshot/agileData",method = DWRequestMethod.POST)
    ResultDto<Object> postSnapshotAgileData(@DWRequestBody AdeSnapshotRequest requestBody);

    /**
     * 传入敏捷数据引擎 DSL 进行 即时分析 并存入快照信息至 Screen
     *
     * @param requestBody 请求信息
     *
     * @return ResultDto
     */
    @DWRequestMapping(path = "screen/instant/agileData",method = DWRequestMethod.POST)
    ResultDto<Snapshot> postScreenInstantAgileData(@DWRequestBody AdeInstantRequest requestBody);

    /**
     * 資料彙整群組設定檔下載檔案
     */
    @DWRequestMapping(path = "instant/queryDataCollectGroupConfig", method = DWRequestMethod.POST)
    Object queryDataCollectGroupConfig(@DWRequestBody KMQueryDataRequest kmQueryDataRequest);

    /**
     * 取得影响因素数据
     */
    @DWRequestMapping(path = "instant/getEssentialFactor",method = DWRequestMethod.POST)
    ResultDto<Object> getEssentialFactor(@DWRequestBody AdeInstantRequest requestBody);

    /**
     * 圖表轉換邏輯
     *
     * @param chartConvertRequest 请求信息
     *
     * @return ResultDto
     */
    @DWRequestMapping(path = "chartConvert",method = DWRequestMethod.POST)
    ResultDto<Snapshot> postChartConvert(@DWRequestBody ChartConvertRequest chartConvertRequest);

    /**
     * Takes the same ChartConvertRequest as postChartConvert, but answers with a list of strings
     * rather than a single Snapshot.
     */
    @DWRequestMapping(path = "snapshotConvertChart",method = DWRequestMethod.POST)
    ResultDto<List<String>> postSnapshotConvertChart(@DWRequestBody ChartConvertRequest chartConvertRequest);

    /**
     * Attribution-dimension analysis has its own request and response types, unlike most endpoints
     * here, which share AdeInstantRequest and Snapshot.
     */
    @DWRequestMapping(path = "attributionDimension",method = DWRequestMethod.POST)
    ResultDto<AttributionDimensionResponse> postAttributionDimension(@DWRequestBody AttributionDimensionRequest attributionDimensionRequest);

}
