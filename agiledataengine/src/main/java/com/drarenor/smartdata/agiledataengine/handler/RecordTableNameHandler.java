package com.drarenor.smartdata.agiledataengine.handler;

import com.baomidou.mybatisplus.extension.plugins.handler.TableNameHandler;

import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Monthly tables: a statement on one of the given tables goes to that table's current month,
 * e.g. sd_agile_process_record becomes sd_agile_process_record_202406 in June 2024. Other tables
 * keep their names.
 */
public class RecordTableNameHandler implements TableNameHandler {

    private static final DateTimeFormatter MONTH_FORMAT = DateTimeFormatter.ofPattern("yyyyMM");

    private final Set<String> tableNames;

    public RecordTableNameHandler(String[] tableNames) {
        this.tableNames = new HashSet<>(Arrays.asList(tableNames));
    }

    @Override
    public String dynamicTableName(String sql, String tableName) {
        if (tableNames.contains(tableName)) {
            return tableName + "_" + YearMonth.now().format(MONTH_FORMAT);
        }
        return tableName;
    }
}
