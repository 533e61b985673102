/*
 * Declares a query that returns attribution data for the grouped solution steps in an
 * AttributeInquirerDto. It may throw any exception.
 */
package com.drarenor.smartdata.agiledataengine.service.attribution;

import com.drarenor.smartdata.agiledataengine.dto.AttributeInquirerDto;
import com.drarenor.smartdata.agiledataengine.pojo.bo.AttributionDataBo;

import java.util.List;

/**
 * 归因数据查询器
 */
public interface IAttributeInquirer {

    List<AttributionDataBo> fetchAttributionData(AttributeInquirerDto attributeInquirerDto) throws Exception;

}
