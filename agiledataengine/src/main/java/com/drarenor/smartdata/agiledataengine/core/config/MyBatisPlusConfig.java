/*
 * Builds the "adeSessionFactory" MyBatis-Plus session factory on the "dw-dataSource" data source.
 * It turns on underscore-to-camel-case mapping (column process_id maps to property processId) and
 * uses a default global config. It registers one plugin chain: per-month table names for the
 * listed tables, optimistic locking, and blocking of full-table update or delete statements.
 */
package com.drarenor.smartdata.agiledataengine.core.config;

import com.baomidou.mybatisplus.core.MybatisConfiguration;
import com.baomidou.mybatisplus.core.config.GlobalConfig;
import com.baomidou.mybatisplus.extension.plugins.MybatisPlusInterceptor;
import com.baomidou.mybatisplus.extension.plugins.inner.BlockAttackInnerInterceptor;
import com.baomidou.mybatisplus.extension.plugins.inner.DynamicTableNameInnerInterceptor;
import com.baomidou.mybatisplus.extension.plugins.inner.OptimisticLockerInnerInterceptor;
import com.baomidou.mybatisplus.extension.spring.MybatisSqlSessionFactoryBean;
import com.drarenor.smartdata.agiledataengine.handler.RecordTableNameHandler;

import javax.sql.DataSource;

import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class MyBatisPlusConfig {

    //Tables whose names get a month added when searching data
    private static final String[] TABLE_NAME_ADD_MONTH = {"sd_agile_process_record"};

    @Bean(name = "adeSessionFactory")
    public SqlSessionFactory createSqlSession(@Qualifier("dw-dataSource") DataSource source) throws Exception {
        MybatisSqlSessionFactoryBean factoryBean = new MybatisSqlSessionFactoryBean();
        factoryBean.setDataSource(source);
        factoryBean.setConfiguration(mybatisConfiguration());
        factoryBean.setGlobalConfig(globalConfig());
        // mybatisPlusInterceptor() is called inside a @Configuration class, so Spring returns the
        // singleton bean rather than a new instance.
        factoryBean.setPlugins(new Interceptor[]{mybatisPlusInterceptor()});
        return factoryBean.getObject();
    }

    @Bean
    public MybatisConfiguration mybatisConfiguration() {
        MybatisConfiguration configuration = new MybatisConfiguration();
        configuration.setMapUnderscoreToCamelCase(true);
        return configuration;
    }

    private GlobalConfig globalConfig() {
        GlobalConfig globalConfig = new GlobalConfig();
        globalConfig.setDbConfig(dbConfig());
        return globalConfig;
    }

    private GlobalConfig.DbConfig dbConfig() {
        return new GlobalConfig.DbConfig();
    }


    @Bean
    public MybatisPlusInterceptor mybatisPlusInterceptor() {
        MybatisPlusInterceptor interceptor = new MybatisPlusInterceptor();
        //set dynamic table name by month
        DynamicTableNameInnerInterceptor dynamicTableNameInnerInterceptor = new DynamicTableNameInnerInterceptor();
        dynamicTableNameInnerInterceptor.setTableNameHandler(new RecordTableNameHandler(TABLE_NAME_ADD_MONTH));
        interceptor.addInnerInterceptor(dynamicTableNameInnerInterceptor);

        interceptor.addInnerInterceptor(new OptimisticLockerInnerInterceptor());
        interceptor.addInnerInterceptor(new BlockAttackInnerInterceptor());
        return interceptor;
    }
}
