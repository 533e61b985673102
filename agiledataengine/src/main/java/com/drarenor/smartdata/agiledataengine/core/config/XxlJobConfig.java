package com.drarenor.smartdata.agiledataengine.core.config;

import lombok.Getter;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Schedule back end: deploy.cloud "local" uses the platform scheduler, any other value the
 * xxl-job admin, whose jobs go into executor group xxl.job.jobGroupId.
 */
@Getter
@Component
public class XxlJobConfig {

    @Value("${deploy.cloud}")
    private String deployCloud;

    @Value("${xxl.job.jobGroupId}")
    private Integer jobGroupId;
}
