package com.drarenor.smartdata.agiledataengine.service.client;

import com.drarenor.smartdata.agiledataengine.dto.DataCenterDto;
import com.drarenor.smartdata.agiledataengine.pojo.bo.DataCenterDataBo;

/**
 * 数据中台客户端Client Service
 */
public interface IDataCenterClient {

    /**
     * 调用数据中台查询数据
     * @param dataCenterDto
     * @return
     */
    DataCenterDataBo getDataCenterData(DataCenterDto dataCenterDto);
}
