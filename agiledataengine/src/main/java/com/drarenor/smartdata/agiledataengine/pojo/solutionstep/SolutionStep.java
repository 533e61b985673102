/*
 * One step of a solution: a data source plus the query parts applied to it, namely select, join,
 * grouping, filter, having, sort, limit, computed fields, unions and distinct. Steps can refer to
 * one another, because a DatasetObject can name a source step by alias or embed a SolutionStep as
 * a subquery. This step's alias is therefore what other steps use to reference it.
 */
package com.drarenor.smartdata.agiledataengine.pojo.solutionstep;

import com.alibaba.fastjson.JSONObject;
import java.util.List;

//解决方案步骤
public class SolutionStep {

    private String alias; // 步骤别名
    private DatasetObject datasetObject; // 数据来源
    private List<Select> select;
    private List<Join> join;
    private List<GroupBy> groupby;
    private Filter filter;
    private Having having;
    private List<Sort> sort;
    /**
     * Kept as a raw JSONObject rather than a typed class, so the startPos and endPos keys and
     * their types are not checked here.
     */
    private JSONObject limit; // startPos/endPos
    private JSONObject computeList; // 计算字段名 -> 计算规则列表
    private List<Union> union;
    /**
     * A primitive, so a step built without setting it is not distinct; unlike the other fields it
     * can never be null.
     */
    private boolean distinct; // 是否去重

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public DatasetObject getDatasetObject() {
        return datasetObject;
    }

    public void setDatasetObject(DatasetObject datasetObject) {
        this.datasetObject = datasetObject;
    }

    public List<Select> getSelect() {
        return select;
    }

    public void setSelect(List<Select> select) {
        this.select = select;
    }

    public List<Join> getJoin() {
        return join;
    }

    public void setJoin(List<Join> join) {
        this.join = join;
    }

    public List<GroupBy> getGroupby() {
        return groupby;
    }

    public void setGroupby(List<GroupBy> groupby) {
        this.groupby = groupby;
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

    public List<Sort> getSort() {
        return sort;
    }

    public void setSort(List<Sort> sort) {
        this.sort = sort;
    }

    public JSONObject getLimit() {
        return limit;
    }

    public void setLimit(JSONObject limit) {
        this.limit = limit;
    }

    public JSONObject getComputeList() {
        return computeList;
    }

    public void setComputeList(JSONObject computeList) {
        this.computeList = computeList;
    }

    public List<Union> getUnion() {
        return union;
    }

    public void setUnion(List<Union> union) {
        this.union = union;
    }

    public boolean isDistinct() {
        return distinct;
    }

    public void setDistinct(boolean distinct) {
        this.distinct = distinct;
    }

}
