package com.drarenor.smartdata.agiledataengine.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ChartConvertRequest {
    private String originalSnapshotDataFileId;
    /**
     * Code 1 has no chart; ChartTypeEnum.of turns it and any other unknown code into
     * INDICATOR_CARD.
     */
    private String chartType; // 0 表格 2 指标卡 3 柱状图 4 混合图 5 曲线图 6 饼图 7 条形图 8 散点图 9 气泡图
    private Snapshot snapshot;
}
