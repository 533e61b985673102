/*
 * Holds a query result as a fastjson array of rows together with a second array listing the
 * columns those rows contain; both are set through the constructor and can be replaced later.
 */
package com.drarenor.smartdata.agiledataengine.pojo.bo;

import com.alibaba.fastjson.JSONArray;

public class DataCenterDataBo {

    /**
     * 返回的数据结果
     */
    private JSONArray data;

    /**
     * 返回的数据所包含的列
     */
    private JSONArray cubeList;

    public DataCenterDataBo(JSONArray data, JSONArray cubeList){
        this.data = data;
        this.cubeList = cubeList;
    }

    public JSONArray getData() {
        return data;
    }

    public void setData(JSONArray data) {
        this.data = data;
    }

    public JSONArray getCubeList() {
        return cubeList;
    }

    public void setCubeList(JSONArray cubeList) {
        this.cubeList = cubeList;
    }
}
