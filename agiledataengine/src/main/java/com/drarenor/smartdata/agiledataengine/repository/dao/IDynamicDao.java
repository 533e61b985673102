package com.drarenor.smartdata.agiledataengine.repository.dao;

import java.util.Map;

import org.apache.ibatis.annotations.Param;

/**
 * Runs the given SELECT statement (sql) and returns its first row.
 */
public interface IDynamicDao {
    /**
     * 查詢建表證明的DDL
     */
    Map<String,String> selectDDL(@Param("select_ddl") String sql);
}
