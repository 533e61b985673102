/*
 * Pairs one metric referenced in a solution step with the query parts used to fetch it and the
 * rows fetched. It reuses the solution step types Filter, Having, GroupBy, Select and Sort, so a
 * step's conditions can be assigned here without conversion. The modelId, modelCode and queryMode
 * fields mirror those on refactor.pojo.Dataset. All fields are independent and unchecked, and data
 * stays null until something stores rows in it.
 */
package com.drarenor.smartdata.agiledataengine.pojo.trans;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.smartdata.agiledataengine.pojo.solutionstep.Filter;
import com.drarenor.smartdata.agiledataengine.pojo.solutionstep.GroupBy;
import com.drarenor.smartdata.agiledataengine.pojo.solutionstep.Having;
import com.drarenor.smartdata.agiledataengine.pojo.solutionstep.Select;
import com.drarenor.smartdata.agiledataengine.pojo.solutionstep.Sort;
import java.util.List;

/**
 * 解决方案步骤中引用的指标：取数条件与取回的数据。
 */
public class SolutionStepMetric {

    private String metric; // 指标或数据集ID
    private String alias; // 指标别名
    /**
     * An Integer rather than an int, so an unset count reads as null, not zero; code that
     * increments it must set a starting value first.
     */
    private Integer count; // 被引用次数
    private Filter filter;
    private Having having;
    /**
     * Named groupBy here but groupby in SolutionStep, so copying between the two classes by
     * property name does not match this field on its own.
     */
    private List<GroupBy> groupBy;
    /**
     * Raw JSON, as in SolutionStep, mapping a computed field name to its list of rules; the
     * content is not type-checked here.
     */
    private JSONObject computeList;
    private List<Sort> sort;
    private List<Select> select;
    private String modelId;
    private String modelCode;
    /**
     * An Integer, so null means unset; unboxing it without a check throws NullPointerException.
     */
    private Integer queryMode;
    private boolean distinct; // 是否去重
    /**
     * Result rows as raw JSON, null until a fetch stores them.
     */
    private JSONArray data; // 取回的数据

    public String getMetric() {
        return metric;
    }

    public void setMetric(String metric) {
        this.metric = metric;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public Filter getFilter() {
        return filter;
    }

    public void setFilter(Filter filter) {
        this.filter = filter;
    }

    public Having getHaving() {
        return having;
    }

    public void setHaving(Having having) {
        this.having = having;
    }

    public List<GroupBy> getGroupBy() {
        return groupBy;
    }

    public void setGroupBy(List<GroupBy> groupBy) {
        this.groupBy = groupBy;
    }

    public JSONObject getComputeList() {
        return computeList;
    }

    public void setComputeList(JSONObject computeList) {
        this.computeList = computeList;
    }

    public List<Sort> getSort() {
        return sort;
    }

    public void setSort(List<Sort> sort) {
        this.sort = sort;
    }

    public List<Select> getSelect() {
        return select;
    }

    public void setSelect(List<Select> select) {
        this.select = select;
    }

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public String getModelCode() {
        return modelCode;
    }

    public void setModelCode(String modelCode) {
        this.modelCode = modelCode;
    }

    public Integer getQueryMode() {
        return queryMode;
    }

    public void setQueryMode(Integer queryMode) {
        this.queryMode = queryMode;
    }

    public boolean isDistinct() {
        return distinct;
    }

    public void setDistinct(boolean distinct) {
        this.distinct = distinct;
    }

    public JSONArray getData() {
        return data;
    }

    public void setData(JSONArray data) {
        this.data = data;
    }

}
