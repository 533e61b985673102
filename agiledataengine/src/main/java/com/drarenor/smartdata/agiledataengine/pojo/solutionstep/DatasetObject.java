/*
 * Describes where a step's data comes from. Which fields matter depends on datasetType, but the
 * class enforces nothing and lets every field be set on its own.
 */
package com.drarenor.smartdata.agiledataengine.pojo.solutionstep;

//数据来源
public class DatasetObject {

    private String alias; // 别名
    private String datasetType; // metric/metricDataset/dataset/step/subQuery
    private String metric; // 指标或数据集ID
    private String step; // 来源步骤别名
    private String content; // 取step数据时的字段
    /**
     * Holds a whole nested SolutionStep, so sources can recurse: a subquery step's own
     * datasetObject can in turn hold another subquery.
     */
    private SolutionStep subQuery; // 子查询

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getDatasetType() {
        return datasetType;
    }

    public void setDatasetType(String datasetType) {
        this.datasetType = datasetType;
    }

    public String getMetric() {
        return metric;
    }

    public void setMetric(String metric) {
        this.metric = metric;
    }

    public String getStep() {
        return step;
    }

    public void setStep(String step) {
        this.step = step;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public SolutionStep getSubQuery() {
        return subQuery;
    }

    public void setSubQuery(SolutionStep subQuery) {
        this.subQuery = subQuery;
    }

}
