/*
 * Exposes a single method that may be called without authentication and may throw any checked
 * Exception.
 */
package com.drarenor.smartdata.agiledataengine.service;

import com.drarenor.app.service.AllowAnonymous;
import com.drarenor.app.service.DWOnLoad;
import com.drarenor.app.service.DWService;

public interface IAgileDataEngineApplication extends DWService {

    /**
     * 服务加载时执行的入口
     */
    @DWOnLoad
    @AllowAnonymous
    Object applicationMain() throws Exception;
}
