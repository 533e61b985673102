/*
 * Runs the xxl-job task "agileSubscribe". It gives the thread a new service context, parses the
 * job parameter into an object and passes it to the execute service. It then reports the result
 * back to the scheduler: the data as JSON on success, the message on failure.
 */
package com.drarenor.smartdata.agiledataengine.jobhandler;

import com.alibaba.fastjson.JSON;
import com.drarenor.app.schedule.entity.DWJobResult;
import com.drarenor.app.service.DWServiceContext;
import com.drarenor.smartdata.agiledataengine.service.IExecuteService;
import com.drarenor.smartdata.agiledataengine.util.JsonUtil;
import com.xxl.job.core.context.XxlJobHelper;
import com.xxl.job.core.handler.annotation.XxlJob;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The xxl-job handler of the subscribe schedules (cloud mode): the executor param is
 * {"instance_id"}, and the run is the same refresh as IExecuteService.
 */
@Component
public class AgileSubscribeJobHandler {

    @Autowired
    private IExecuteService executeService;

    @XxlJob("agileSubscribe")
    public void agileSubscribe() {
        DWServiceContext.setContext(new DWServiceContext());
        try {
            DWJobResult result = executeService.post(JsonUtil.getObject(XxlJobHelper.getJobParam()));
            if (result.isSuccess()) {
                XxlJobHelper.handleSuccess(JSON.toJSONString(result.getData()));
            } else {
                XxlJobHelper.handleFail(result.getMessage());
            }
        } finally {
            // This runs in finally, so the context is cleared even when the call throws and a
            // later job on the same thread does not pick it up.
            DWServiceContext.setContext(null);
        }
    }
}
