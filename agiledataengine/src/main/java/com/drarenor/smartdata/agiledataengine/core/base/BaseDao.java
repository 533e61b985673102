package com.drarenor.smartdata.agiledataengine.core.base;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Plain JDBC statements on the platform database ("dw-dataSource"), with ? parameters in order.
 *
 * The SQL may carry the platform's tenant markers. The minus forms the DAOs write, -${tenantsid}
 * after the conditions and -${tenantName} / -${tenantValue} after the insert columns and values,
 * mark a statement that takes no tenant condition, column or value from the platform: the
 * schedule table carries its tenant as an ordinary tenantid column, and date expressions are
 * selected from dual. They are removed, so the ? count equals the arguments given.
 */
public abstract class BaseDao {

    private static final Pattern TENANT_MARKERS = Pattern.compile("\\s*-\\$\\{(tenantsid|tenantName|tenantValue)}");

    private JdbcTemplate jdbcTemplate;

    @Autowired
    public void setDataSource(@Qualifier("dw-dataSource") DataSource dataSource) {
        this.jdbcTemplate = new JdbcTemplate(dataSource);
    }

    /**
     * The rows as maps (column label to value) when type is a Map, otherwise as new instances of
     * type with snake_case columns set on the matching camelCase properties.
     */
    @SuppressWarnings("unchecked")
    protected <T> List<T> select(Class<T> type, String sql, Object... params) {
        String statement = resolveSql(sql);
        if (Map.class.isAssignableFrom(type)) {
            return (List<T>) jdbcTemplate.queryForList(statement, params);
        }
        return jdbcTemplate.query(statement, BeanPropertyRowMapper.newInstance(type), params);
    }

    /**
     * Runs an insert, update or delete and returns the number of rows it changed.
     */
    protected int update(String sql, Object... params) {
        return jdbcTemplate.update(resolveSql(sql), params);
    }

    private String resolveSql(String sql) {
        return TENANT_MARKERS.matcher(sql).replaceAll("");
    }
}
