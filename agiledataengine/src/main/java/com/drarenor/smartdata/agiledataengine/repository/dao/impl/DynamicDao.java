package com.drarenor.smartdata.agiledataengine.repository.dao.impl;

import com.drarenor.smartdata.agiledataengine.core.base.BaseDao;
import com.drarenor.smartdata.agiledataengine.repository.dao.IDynamicDao;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Repository;
import org.springframework.util.CollectionUtils;

/**
 * 動態jdbc方法，由於方法回傳值為Map，
 * 需透過此類別注入參數
 */

@Repository
public class DynamicDao extends BaseDao implements IDynamicDao {

    /**
     * 查詢建表證明的DDL
     */
    @Override
    public Map<String,String> selectDDL(@Param("select_ddl") String sql){
        // The tenant suffix is appended to the statement before it runs, e.g. "select 1 from dual"
        // becomes "select 1 from dual-${tenantsid}".
        List<Map> result = select(Map.class,sql +"-${tenantsid}");
        // Only the first row is used. No rows gives an immutable empty map, never null.
        if(!CollectionUtils.isEmpty(result))
            return result.get(0);
        return Collections.emptyMap();
    }
}
