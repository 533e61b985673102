/*
 * Offers one operation that clears dirty data as described by an OpsScheduleReq.
 */
package com.drarenor.smartdata.agiledataengine.service;

import com.drarenor.app.service.DWService;
import com.drarenor.smartdata.agiledataengine.pojo.request.OpsScheduleReq;

public interface IDevOpsService extends DWService {

    void clearDirtyData(OpsScheduleReq req);
}
