/*
 * Passes the request unchanged to the ops facade's deleteInvalidSchedule and returns nothing; the
 * work and any exception belong to the facade.
 */
package com.drarenor.smartdata.agiledataengine.service.impl;

import com.drarenor.smartdata.agiledataengine.pojo.request.OpsScheduleReq;
import com.drarenor.smartdata.agiledataengine.service.IDevOpsService;
import com.drarenor.smartdata.agiledataengine.service.facade.IOpsFacadeService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 运维服务: clears schedules left behind by deleted rules.
 */
@Service("devOpsService")
public class DevOpsServiceImpl implements IDevOpsService {

    @Autowired
    private IOpsFacadeService opsFacadeService;

    @Override
    public void clearDirtyData(OpsScheduleReq req) {
        opsFacadeService.deleteInvalidSchedule(req);
    }
}
