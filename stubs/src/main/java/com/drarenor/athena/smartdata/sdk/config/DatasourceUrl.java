package com.drarenor.athena.smartdata.sdk.config;

import com.drarenor.app.common.DWApplicationPropertiesUtils;

/**
 * Stand-in for the maker's BMD SDK config: the data-platform (DCP) base URL, from the module's
 * drarenor.dcp.url setting.
 */
public final class DatasourceUrl {

    public static String dcpUrl = DWApplicationPropertiesUtils.getProperty("application", "drarenor.dcp.url");

    private DatasourceUrl() {
    }
}
