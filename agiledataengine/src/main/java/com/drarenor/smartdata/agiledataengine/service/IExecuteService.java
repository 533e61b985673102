/*
 * Job service that combines DWService with DWJob. Both methods take a single parameter map and
 * return a DWJobResult.
 */
package com.drarenor.smartdata.agiledataengine.service;

import com.drarenor.app.schedule.entity.DWJobResult;
import com.drarenor.app.schedule.quartz.job.DWJob;
import com.drarenor.app.service.AllowAnonymous;
import com.drarenor.app.service.DWService;

import java.util.Map;

/**
 * IExecuteService 只支持异步接口
 * 只支持带参带返回值的方法，如：public DWJobResult execute(Map<String,Object> params)
 * 返回值必须是 DWJobResult
 * 只接收一个参数 Map<String,Object> params
 */
public interface IExecuteService extends DWService, DWJob {

    DWJobResult post(Map<String,Object> params);

    /**
     * Only postExecuteRemoteJob is marked AllowAnonymous; post still requires the usual access
     * checks.
     */
    @AllowAnonymous
    DWJobResult postExecuteRemoteJob(Map<String,Object> params);

}
