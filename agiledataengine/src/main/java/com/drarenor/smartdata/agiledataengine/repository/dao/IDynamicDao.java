package com.drarenor.smartdata.agiledataengine.repository.dao;

import java.util.Map;

import org.apache.ibatis.annotations.Param;

/**
 * Reads DDL by a statement key derived from tableName.
 */
public interface IDynamicDao {
    /**
     * 查詢建表證明的DDL
     */
    Map<String,String> selectDDL(@Param("select_ddl") String tableName);
}
