package com.drarenor.smartdata.agiledataengine.provider;

import com.drarenor.app.service.DWService;

import java.util.List;
import java.util.Map;

/**
 * Trans (rule / recast) computation offered to other modules.
 */
public interface ITransProvider extends DWService {

    /**
     * Runs the trans rule ruleId over param and returns the computed data.
     */
    Object postRunTrans(String tenantId, String ruleId, Map<String, Object> param);

    /**
     * Runs the recasts over data and returns the computed data.
     */
    Object postRunTrans(List<Map<String, Object>> recasts, Object data, String tenantId);

    /**
     * Runs the recasts over data and returns {"meta","data"}, the metadata built from the result.
     */
    Object postRunTrans(List<Map<String, Object>> recasts, Object data, String actionId, String tenantId);
}
