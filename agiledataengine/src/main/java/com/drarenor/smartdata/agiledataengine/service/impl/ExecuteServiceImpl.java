/*
 * Both job entry points share refresh. It loads the schedule by instance_id, merges the stored
 * schedule_param under the params the job passed, and sets the tenant as routerKey and profile in
 * the service context. It then runs the trans rule with scheduleParam as a JSONObject. Every
 * outcome comes back as a DWJobResult: an unknown schedule or any exception inside the try becomes
 * an unsuccessful result with a message instead of a thrown error.
 */
package com.drarenor.smartdata.agiledataengine.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.app.container.exceptions.DWRuntimeException;
import com.drarenor.app.schedule.entity.DWJobResult;
import com.drarenor.app.service.DWServiceContext;
import com.drarenor.smartdata.agiledataengine.pojo.request.ScheduleDetailModel;
import com.drarenor.smartdata.agiledataengine.provider.ITransProvider;
import com.drarenor.smartdata.agiledataengine.service.IExecuteService;
import com.drarenor.smartdata.agiledataengine.service.srp.db.IScheduleDefineService;
import com.drarenor.smartdata.agiledataengine.service.srp.db.impl.TenantService;
import com.drarenor.smartdata.agiledataengine.util.JsonUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The job a fired schedule runs: the subscribed trans rule (ruleId) over the schedule's
 * scheduleParam, for the schedule's tenant. DAP passes the whole schedule_param
 * {tenantId, ruleId, instance_id, caller, appCode, scheduleParam}; xxl-job passes only instance_id
 * and the rest is the schedule_param stored with the schedule.
 */
@Service("executeService")
public class ExecuteServiceImpl implements IExecuteService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExecuteServiceImpl.class);

    @Autowired
    private IScheduleDefineService defineService;

    @Autowired
    private TenantService tenantService;

    @Autowired
    private ITransProvider transProvider;

    @Override
    public DWJobResult post(Map<String, Object> params) {
        return refresh(params);
    }

    @Override
    public DWJobResult postExecuteRemoteJob(Map<String, Object> params) {
        return refresh(params);
    }

    @SuppressWarnings("unchecked")
    private DWJobResult refresh(Map<String, Object> params) {
        // The instance_id value must be a String; this cast sits outside the try, so a wrong type
        // throws to the caller instead of becoming a failed result.
        String instanceId = (String) params.get("instance_id");
        LOGGER.info("ExecuteService#refresh schedule {}: {}", instanceId, JsonUtil.getJsonString(params));
        try {
            // a schedule deleted (valid = 0) or unknown here does not run any more
            ScheduleDetailModel schedule = defineService.getScheduleInfoByInstanceId(instanceId);
            if (schedule == null) {
                LOGGER.warn("排程{}已失效，不再执行", instanceId);
                return new DWJobResult(false, null, "schedule " + instanceId + " is not valid");
            }
            Map<String, Object> param = new HashMap<>(8);
            if (StringUtils.isNotBlank(schedule.getScheduleParam())) {
                // The stored param is merged first so that the job's own params can override it.
                param.putAll(JsonUtil.getObject(schedule.getScheduleParam()));
            }
            // The job's params win key by key. For example, stored {tenantId:"t1", ruleId:"r1"}
            // plus xxl-job params {instance_id:"i9"} gives all three keys, while DAP's full params
            // replace the stored values.
            param.putAll(params);
            // A missing or blank tenantId falls back to the tenant saved on the schedule.
            String tenantId = StringUtils.defaultIfBlank((String) param.get("tenantId"), schedule.getTenantId());
            String ruleId = (String) param.get("ruleId");
            // Used only if it is a Map; any other value, or no value, runs the rule with an empty
            // JSONObject.
            Object ruleParam = param.get("scheduleParam");

            // the job runs without a user: the tenant's profile comes from its licence key
            DWServiceContext context = DWServiceContext.getContext();
            // This is the routerKey header that BmdServiceImpl reads for routing.
            context.getRequestHeader().put("routerKey", tenantId);
            context.getProfile().put("tenantId", tenantId);
            // Runs after the tenantId put, so a tenantId key in the returned profile would replace
            // it.
            context.getProfile().putAll(tenantService.getProfile(tenantId));

            Object data = transProvider.postRunTrans(tenantId, ruleId,
                    ruleParam instanceof Map ? new JSONObject((Map<String, Object>) ruleParam) : new JSONObject());
            LOGGER.info("排程{}执行规则{}完成", instanceId, ruleId);
            return new DWJobResult(true, data, null);
        } catch (Exception e) {
            LOGGER.error("排程{}执行失败", instanceId, e);
            // A DWRuntimeException is reported as its error code followed by its message; any
            // other exception is reported as String.valueOf(e), which is its class name and
            // message.
            return new DWJobResult(false, null, e instanceof DWRuntimeException
                    ? ((DWRuntimeException) e).getErrorCode() + " " + e.getMessage() : String.valueOf(e));
        }
    }
}
