/*
 * Carries the result of a solution step: rows as a fastjson JSONArray and a list of CubeInfo
 * entries. Both fields start as null, and the setters assign the given objects directly.
 */
package com.drarenor.smartdata.agiledataengine.pojo.solutionstep;

import com.alibaba.fastjson.JSONArray;
import com.drarenor.smartdata.agiledataengine.pojo.cube.CubeInfo;

import java.util.List;

public class SolutionStepResult {

    private JSONArray data;

    private List<CubeInfo> cubes;

    public JSONArray getData() {
        return data;
    }

    public void setData(JSONArray data) {
        this.data = data;
    }

    public List<CubeInfo> getCubes() {
        return cubes;
    }

    public void setCubes(List<CubeInfo> cubes) {
        this.cubes = cubes;
    }
}
