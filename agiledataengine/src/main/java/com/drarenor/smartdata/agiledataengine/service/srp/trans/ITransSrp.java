/*
 * Declares the service contract for running Trans processing. Two variants look up a rule by model
 * id and run it on a request map with organization headers. A third builds the rule from a list of
 * recast definitions and applies it to arbitrary data.
 */
package com.drarenor.smartdata.agiledataengine.service.srp.trans;

import com.drarenor.smartdata.agiledataengine.pojo.vo.ServiceResult;

import java.util.List;
import java.util.Map;

public interface ITransSrp {

    /**
     * 用于常规数据存储调用到的TransIo Srp方法
     */
    ServiceResult runTrans(String tenantSid, String modelId, Map<String, Object> inMapData, Map<String, String> eventMsgHeaderEoc);


    /**
     * 用于Trans Action 中的微服务TransIo实现
     * @param modelId 寻址方式参数
     */
    ServiceResult runTransByTransAction(String eventMsgHeaderUserToken,
                                        String tenantSid,
                                        Map<String, String> eventMsgHeaderEoc,
                                        String modelId,
                                        Map<String, Object> inMapData);

    ServiceResult runTrans(String tenantSid, List<Map<String,Object>> recasts,Object data);
}
