package com.drarenor.app.host;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.jdbc.DataSourceProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.transaction.annotation.EnableTransactionManagement;

import javax.sql.DataSource;

/**
 * Stands in for the maker's application platform host: the beans the platform gave the module,
 * the data source "dw-dataSource" (from spring.datasource.*), its transaction manager
 * "dw-transactionManager" and the "taskExecutor" that runs the module's @Async methods.
 */
@Configuration
@EnableAsync
@EnableTransactionManagement
@EnableConfigurationProperties(DataSourceProperties.class)
public class DWHostConfiguration {

    @Bean(name = "dw-dataSource")
    public DataSource dwDataSource(DataSourceProperties properties) {
        return properties.initializeDataSourceBuilder().build();
    }

    @Bean(name = "dw-transactionManager")
    public DataSourceTransactionManager dwTransactionManager(@Qualifier("dw-dataSource") DataSource dataSource) {
        return new DataSourceTransactionManager(dataSource);
    }

    @Bean(name = "taskExecutor")
    public ThreadPoolTaskExecutor taskExecutor(@Value("${ade.task-executor.core-size:8}") int coreSize,
                                               @Value("${ade.task-executor.max-size:32}") int maxSize,
                                               @Value("${ade.task-executor.queue-capacity:1000}") int queueCapacity) {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setCorePoolSize(coreSize);
        executor.setMaxPoolSize(maxSize);
        executor.setQueueCapacity(queueCapacity);
        executor.setThreadNamePrefix("ade-task-");
        executor.setWaitForTasksToCompleteOnShutdown(true);
        return executor;
    }
}
