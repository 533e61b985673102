package com.drarenor.smartdata.agiledataengine.service.reporter.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.drarenor.smartdata.agiledataengine.dto.reporter.ReporterDto;
import com.drarenor.smartdata.agiledataengine.service.reporter.IReporter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 错误日志上报器: writes the report to the error log under the "agiledata_adt_" prefix that the
 * engine's other error reports carry.
 */
@Service("errorLogReporter")
public class ErrorLogReporter implements IReporter {

    private static final Logger LOGGER = LoggerFactory.getLogger(ErrorLogReporter.class);

    @Override
    public void report(ReporterDto reporterDto) {
        if (reporterDto == null) {
            return;
        }
        LOGGER.error("agiledata_adt_{}", JSON.toJSONString(reporterDto, SerializerFeature.WriteMapNullValue));
    }
}
