/*
 * Registers the xxl-job executor bean only when the startup expression finds deploy.cloud set to
 * something other than "local". The placeholder is replaced before the expression runs, and an
 * absent property falls back to "local", so by default no executor exists. The single bean method
 * copies six properties into a new executor and returns it.
 */
package com.drarenor.smartdata.agiledataengine.core.config;

import com.xxl.job.core.executor.impl.XxlJobSpringExecutor;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The xxl-job executor that runs the agileSubscribe handler; only outside local mode
 * (deploy.cloud, as XxlJobConfig reads it), where schedules go to the xxl-job admin.
 */
@Configuration
@ConditionalOnExpression("!'local'.equals('${deploy.cloud:local}')")
public class XxlJobExecutorConfig {

    /**
     * Only accessToken has a default; the other five placeholders must resolve or the context
     * fails to start.
     */
    @Bean
    public XxlJobSpringExecutor xxlJobExecutor(@Value("${xxl.job.admin.addresses}") String adminAddresses,
                                               @Value("${xxl.job.executor.appname}") String appname,
                                               @Value("${xxl.job.executor.ip}") String ip,
                                               @Value("${xxl.job.executor.port}") int port,
                                               @Value("${xxl.job.executor.logpath}") String logPath,
                                               @Value("${xxl.job.accessToken:}") String accessToken) {
        XxlJobSpringExecutor executor = new XxlJobSpringExecutor();
        executor.setAdminAddresses(adminAddresses);
        executor.setAppname(appname);
        executor.setIp(ip);
        executor.setPort(port);
        executor.setLogPath(logPath);
        executor.setAccessToken(accessToken);
        return executor;
    }
}
