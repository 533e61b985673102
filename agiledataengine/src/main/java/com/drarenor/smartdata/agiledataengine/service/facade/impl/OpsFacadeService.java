/*
 * For each rule id in the request, collects the distinct instance ids of the rule's invalid
 * schedule rows. It sends them to the schedule client in one call using method code 4 and writes
 * one log row per schedule with the outcome. Processing stops with an exception at the first rule
 * whose call does not report status 200. Nothing happens unless the deploy cloud is "local".
 */
package com.drarenor.smartdata.agiledataengine.service.facade.impl;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.app.container.exceptions.DWRuntimeException;
import com.drarenor.smartdata.agiledataengine.client.IDwScheduleClient;
import com.drarenor.smartdata.agiledataengine.core.config.XxlJobConfig;
import com.drarenor.smartdata.agiledataengine.core.dict.TypeDict;
import com.drarenor.smartdata.agiledataengine.core.message.ErrorCode;
import com.drarenor.smartdata.agiledataengine.util.CollectionUtil;
import com.drarenor.smartdata.agiledataengine.pojo.request.OpsScheduleReq;
import com.drarenor.smartdata.agiledataengine.pojo.request.ScheduleDetailModel;
import com.drarenor.smartdata.agiledataengine.service.facade.IOpsFacadeService;
import com.drarenor.smartdata.agiledataengine.service.srp.db.IScheduleDefineService;
import com.drarenor.smartdata.agiledataengine.service.srp.db.IScheduleLogService;
import com.drarenor.smartdata.agiledataengine.util.JsonUtil;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Removes from the platform scheduler the schedules whose definition rows were invalidated
 * (valid = 0). In xxl-job mode a job is removed from the admin before its row is invalidated, and
 * the rows keep no DAP schedule, so there is nothing left to remove.
 */
@Service
public class OpsFacadeService implements IOpsFacadeService {
    private static final Logger LOGGER = LoggerFactory.getLogger(OpsFacadeService.class);

    @Autowired
    private IScheduleDefineService defineService;
    @Autowired
    private IScheduleLogService logService;
    @Autowired
    private XxlJobConfig xxlJobConfig;
    @Autowired
    private IDwScheduleClient dapClient;

    @Override
    public void deleteInvalidSchedule(OpsScheduleReq req) {
        // Any other deploy cloud value, including null, returns without work. A null or empty rule
        // list also does nothing.
        if (!"local".equals(xxlJobConfig.getDeployCloud()) || CollectionUtil.isEmpty(req.getRuleIds())) {
            return;
        }
        req.getRuleIds().forEach(ruleId -> {
            // distinct keeps each instance id once even when several definition rows share it, so
            // each schedule is sent and logged once per rule.
            List<String> scheduleIds = defineService.getInvalidScheduleInfoByRuleId(ruleId).stream()
                    .map(ScheduleDetailModel::getInstanceId).distinct().collect(Collectors.toList());
            // A rule with no invalid schedules is skipped. The return inside the lambda only ends
            // this rule's iteration.
            if (scheduleIds.isEmpty()) {
                return;
            }
            String result = dapClient.executeQuartz(scheduleIds, TypeDict.getMethodName(4));
            JSONObject resultObj = JsonUtil.getObject(result);
            // Only status 200 counts as success. A missing status reads as 0 through getIntValue
            // and is treated as a failure.
            boolean isSuccess = 200 == resultObj.getIntValue("status");
            // Logs are written before the exception below, so a failed call still leaves a 0 entry
            // for every schedule. The operation code 4 is the same one passed to the method
            // lookup.
            scheduleIds.forEach(scheduleId -> logService.saveScheduleLog(scheduleId, 4, "DevOps", isSuccess ? 1 : 0));
            LOGGER.info("OpsFacadeService#deleteInvalidSchedule rule {} schedules {}: {}", ruleId, scheduleIds, result);
            // Throwing inside forEach skips the remaining rules. Rules already handled keep their
            // deletions and log rows.
            if (!isSuccess) {
                throw new DWRuntimeException(ErrorCode.ERROR_SCHEDULE_HANDLE_CODE.getCode(),
                        ErrorCode.ERROR_SCHEDULE_HANDLE_CODE.getMessage());
            }
        });
    }
}
