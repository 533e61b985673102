/*
 * Declares conversion of a named value into the format given by expected.
 */
package com.drarenor.smartdata.agiledataengine.service.analyze;

public interface IDataValueExtractor {

    /**
     * 取得期望格式的value
     */
    Object extract(String name, String expected, Object value);
}
