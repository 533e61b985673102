package com.drarenor.smartdata.agiledataengine.service.facade;

import com.drarenor.smartdata.agiledataengine.pojo.request.OpsScheduleReq;

/**
 * @ClassName IOpsFacadeService
 * @Description 运维相关接口
 */

public interface IOpsFacadeService {

    /**
     * 方法描述 删除无效的定时任务
     */
    public void deleteInvalidSchedule(OpsScheduleReq req);


}
