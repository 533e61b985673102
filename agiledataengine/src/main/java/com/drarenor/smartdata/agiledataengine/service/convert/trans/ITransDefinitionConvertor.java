/*
 * Contract for converting one JSON definition object into another JSON object; the mapping is up
 * to each implementation.
 */
package com.drarenor.smartdata.agiledataengine.service.convert.trans;

import com.alibaba.fastjson.JSONObject;

public interface ITransDefinitionConvertor {
    /**
     * 轨迹实例定义资料转换
     * @param engineSolutionDefinition 轨迹实例工作流定义
     */
    JSONObject convert(JSONObject engineSolutionDefinition);
}
