package com.drarenor.smartdata.agiledataengine.property;

import com.drarenor.app.common.DWApplicationPropertiesUtils;

/**
 * Module settings (module.* in application.properties), read once when the class is loaded.
 */
public final class ModuleProperty {

    private static final String APPLICATION = "application";

    private ModuleProperty() {
    }

    /**
     * App token sent as the digi-middleware-auth-app header.
     */
    public static final String APP_TOKEN_VALUE = DWApplicationPropertiesUtils.getProperty(APPLICATION, "module.app.token.value");

    /**
     * Data centre base URL; paths such as /search/external/model/query-model-data are appended.
     */
    public static final String DATA_CENTER_DOMAIN = DWApplicationPropertiesUtils.getProperty(APPLICATION, "module.data.center.domain");

    /**
     * Largest number of rows a detail export may hold, and the page size of export reads.
     */
    public static final int METRICS_DATA_SIZE = Integer.parseInt(DWApplicationPropertiesUtils.getProperty(APPLICATION, "module.metrics.data.size").trim());

    /**
     * Largest number of metrics one export may hold.
     */
    public static final int METRICS_NUM = Integer.parseInt(DWApplicationPropertiesUtils.getProperty(APPLICATION, "module.metrics.num").trim());

    /**
     * Knowledge-map URL of action rules; the rule id is appended.
     */
    public static final String THEMEMAP_ACTION_RULE = DWApplicationPropertiesUtils.getProperty(APPLICATION, "module.thememap.action.rule");

    /**
     * The engine's DMC (file centre) sign-in; the user name is also the bucket snapshot originals are read from.
     */
    public static final String DMC_USER = DWApplicationPropertiesUtils.getProperty(APPLICATION, "module.dmc.username");

    public static final String DMC_PASSWORD = DWApplicationPropertiesUtils.getProperty(APPLICATION, "module.dmc.password");
}
