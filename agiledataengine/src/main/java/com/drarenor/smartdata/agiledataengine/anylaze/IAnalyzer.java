package com.drarenor.smartdata.agiledataengine.anylaze;

import com.drarenor.smartdata.agiledataengine.model.AdeInstantRequest;
import com.drarenor.smartdata.agiledataengine.model.AdeRequest;
import com.drarenor.smartdata.agiledataengine.model.AttributionDimensionRequest;
import com.drarenor.smartdata.agiledataengine.model.AttributionDimensionResponse;
import com.drarenor.smartdata.agiledataengine.model.Snapshot;

/**
 * Analysis entry points. doAnalyze, doAnalyzeMetric and doAnalyzeDataSet each return a Snapshot,
 * and the extra String argument (the analyze type) is passed alongside the request rather
 * than read from it.
 */
public interface IAnalyzer {
    /**
     * analyze snapshot 执行snapshot的分析语句
     */
    Snapshot doAnalyze(AdeRequest request,String analyzeType);

    /**
     * get detail file url
     */
    String getFileDetailUrl(AdeRequest request);

    /**
     * 生成指标的数据快照.
     */
    Snapshot doAnalyzeMetric(AdeRequest request,String analyzeType);

    /**
     * get EssentialFactor 查询基本因子
     */
    String getEssentialFactor(AdeInstantRequest request,String actionId);

    /**
     * 数据集ade分析
     * @param request 请求体
     * @param analyzeType 解析类型
     * @return Snapshot
     */
    Snapshot doAnalyzeDataSet(AdeRequest request,String analyzeType);

    /**
     * 归因模块 获取分析维度
     * @param request 请求体
     * @return 归因维度以及query方式
     */
    AttributionDimensionResponse getAttributionDimension(AttributionDimensionRequest request);

    /**
     * get detail file url
     */
    String getFileDetailUrlV2(AdeRequest request);

}
