/*
 * Decides whether a compute function can be pushed down to the database by checking for an exact,
 * case-sensitive match in a fixed set of seven names.
 */
package com.drarenor.smartdata.agiledataengine.refactor.core;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class ComputeCapability {

    // 可下推到数据库执行的计算函数
    private static final Set<String> DB_SUPPORTED_FUNCS = new HashSet<>(
            Arrays.asList("Abs", "Add", "DateFormat", "Divide", "Minus", "Multiply", "GrowthRate"));

    /**
     * For example, "Add" gives true, "add" gives false, and null gives false.
     */
    public static boolean canPushDown(String func) {
        return DB_SUPPORTED_FUNCS.contains(func);
    }
}
