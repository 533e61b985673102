/*
 * Creates, updates, pauses, starts, deletes and queries timed schedules, in one of two modes
 * picked by xxlJobConfig.getDeployCloud(): "local" sends schedules to dapClient, and any other
 * value registers cron jobs with the xxl-job admin through executorAdminClient. Each trigger of a
 * rule becomes one schedule instance with a fresh UUID instance id, and defineService stores it so
 * later calls can find it by rule id. updateSchedule compares stored trigger JSON with the
 * requested triggers, deletes leftovers, creates the new ones and pauses or starts the rest. Every
 * remote call is recorded per instance id through logService with a success flag of 1 or 0.
 */
package com.drarenor.smartdata.agiledataengine.service.facade.impl;

import cn.hutool.core.util.BooleanUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.app.container.exceptions.DWRuntimeException;
import com.drarenor.smartdata.agiledataengine.client.ExecutorAdminClient;
import com.drarenor.smartdata.agiledataengine.client.IDwScheduleClient;
import com.drarenor.smartdata.agiledataengine.core.config.XxlJobConfig;
import com.drarenor.smartdata.agiledataengine.core.dict.TypeDict;
import com.drarenor.smartdata.agiledataengine.core.message.ErrorCode;
import com.drarenor.smartdata.agiledataengine.util.CollectionUtil;
import com.drarenor.smartdata.agiledataengine.core.util.StringUtil;
import com.drarenor.smartdata.agiledataengine.dto.ScheduleCompareDto;
import com.drarenor.smartdata.agiledataengine.pojo.request.BatchScheduleReq;
import com.drarenor.smartdata.agiledataengine.pojo.request.CrossReq;
import com.drarenor.smartdata.agiledataengine.pojo.request.ExeTriggerReq;
import com.drarenor.smartdata.agiledataengine.pojo.request.ScheduleDetailModel;
import com.drarenor.smartdata.agiledataengine.pojo.request.ScheduleReq;
import com.drarenor.smartdata.agiledataengine.pojo.request.ScheduleUpdateReq;
import com.drarenor.smartdata.agiledataengine.pojo.request.TriggerReq;
import com.drarenor.smartdata.agiledataengine.pojo.request.xxl.XxlJobInfo;
import com.drarenor.smartdata.agiledataengine.producer.MessageProducer;
import com.drarenor.smartdata.agiledataengine.scheduler.ExecutorBlockStrategyEnum;
import com.drarenor.smartdata.agiledataengine.scheduler.ExecutorRouteStrategyEnum;
import com.drarenor.smartdata.agiledataengine.scheduler.MisfireStrategyEnum;
import com.drarenor.smartdata.agiledataengine.scheduler.ScheduleTypeEnum;
import com.drarenor.smartdata.agiledataengine.service.facade.IScheduleFacadeService;
import com.drarenor.smartdata.agiledataengine.service.srp.db.IScheduleDefineService;
import com.drarenor.smartdata.agiledataengine.service.srp.db.IScheduleLogService;
import com.drarenor.smartdata.agiledataengine.trans.CronModel;
import com.drarenor.smartdata.agiledataengine.trans.CronUtil;
import com.drarenor.smartdata.agiledataengine.trans.JobEnum;
import com.drarenor.smartdata.agiledataengine.util.JsonUtil;
import com.xxl.job.core.biz.model.ReturnT;
import com.xxl.job.core.glue.GlueTypeEnum;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Numeric call types used throughout this class: 1 create, 3 pause, 4 delete, 5 start. Updates use
 * 2, and they are only carried out outside local mode.
 */
@Service
public class ScheduleFacadeService implements IScheduleFacadeService {
    private static final Logger LOGGER = LoggerFactory.getLogger(ScheduleFacadeService.class);

    private IScheduleLogService logService;
    private IScheduleDefineService defineService;
    @Autowired
    private XxlJobConfig xxlJobConfig;
    @Autowired
    private MessageProducer rabbitMQProducer;
    @Autowired
    private ExecutorAdminClient executorAdminClient;
    @Autowired
    private IDwScheduleClient dapClient;

    /**
     * The two storage services come in through the constructor. The config, producer and both
     * clients are field-injected by Spring, so they are null if the class is built by hand.
     */
    public ScheduleFacadeService(IScheduleLogService logService, IScheduleDefineService defineService) {
        this.logService = logService;
        this.defineService = defineService;
    }

    /**
     * Every rule in the batch shares the request's tenantId. An empty or null enableStatus becomes
     * "Y". A failure on any trigger throws, and the rules and triggers after it are not processed.
     */
    @Override
    @Transactional("dw-transactionManager")
    public void createSchedule(BatchScheduleReq rule) {
        rule.getRuleList().forEach(request -> {
            //创建规则
            createQuartzSchedule(rule.getTenantId(), request.getRuleId(), request.getActionId(),
                    StringUtil.isEmpty(request.getEnableStatus()) ? "Y" : request.getEnableStatus(),
                    request.getTriggers(), request.getCaller(), request.getScheduleParam(), request.getAppCode());
        });
    }


    /**
     * 创建定时规则
     */
    private void createQuartzSchedule(String tenantId, String ruleId, String actionId, String enableStatus,
                                      List<TriggerReq> triggerList, String caller, JSONObject param, String appCode) {
        // Each trigger becomes its own schedule. The list holds only this trigger's param map, so
        // each log loop below runs once.
        triggerList.forEach(trigger -> {
            List<Map<String, Object>> scheduleParamList = new ArrayList<>();
            // A new random id for every trigger. In local mode it is stored as schedule_id, and in
            // both modes as instance_id. Later lookups, deletes and logs use it.
            String instanceId = UUID.randomUUID().toString();
            Map<String, Object> scheduleParam = initScheduleParam(instanceId, tenantId,
                    ruleId, enableStatus, caller, param, actionId, appCode);
            // The detail map is built in both modes but merged into the payload only in local
            // mode.
            Map<String, Object> scheduleDetail = getScheduleDetail(trigger);
            // In local mode the define row is saved before dapClient is called, with an empty
            // jobId and scheduleParam. The row exists even when the call then fails and this
            // method throws.
            if ("local".equals(xxlJobConfig.getDeployCloud())) {
                scheduleParam.putAll(scheduleDetail);
                scheduleParamList.add(scheduleParam);
                //本地记录排程
                saveScheduleDefine(tenantId, ruleId, actionId, instanceId,
                        JsonUtil.getJsonString(trigger), StringUtil.isEmpty(caller) ? "MonitorEngine" : caller,
                        1, "", "");
                //启动排程
                String result = dapClient.addQuartz(scheduleParamList, "addSchedules");
                // The call counts as a success only when the response JSON has status 200.
                // fastjson's getIntValue gives 0 for a missing key, so a response without status
                // is a failure.
                JSONObject resultObj = JsonUtil.getObject(result);
                boolean isSuccess = 200 == resultObj.getIntValue("status");
                //记录排程接口日志
                scheduleParamList.forEach(scheduleParam1 -> {
                    // In local mode the param map is the outer wrapper from initScheduleParam, so
                    // the id is read from "schedule_id". The inner map that holds "instance_id"
                    // sits under "schedule_param".
                    logService.saveScheduleLog(String.valueOf(scheduleParam1.get("schedule_id")), 1, "MonitorEngine",
                            isSuccess ? 1 : 0);
                });
                if (!isSuccess) {
                    LOGGER.error("调用api创建排程失败！{}", result);
                    throw new DWRuntimeException(ErrorCode.ERROR_SCHEDULE_CREATE_CODE.getCode(),
                            ErrorCode.ERROR_SCHEDULE_CREATE_CODE.getMessage());
                }
            } else {
                // Outside local mode the flat param map is kept. After a successful add it is
                // stored as JSON with the define row, and an update later reads it back.
                scheduleParamList.add(scheduleParam);
                //提交xxl-job任务
                XxlJobInfo job = buildXXLJobPO(tenantId, instanceId, trigger, null);
                ReturnT<String> addJob = executorAdminClient.add(job);
                // A null reply or any code other than ReturnT.SUCCESS_CODE counts as failure. The
                // define row is then not saved, but the log row is still written with flag 0.
                boolean isSuccess = Objects.nonNull(addJob) && ReturnT.SUCCESS_CODE == addJob.getCode();
                //提交成功后保存排程定义
                if (isSuccess) {
                    // addJob.getContent() is stored as the jobId. Delete and update later parse it
                    // with Integer.valueOf, so it must be numeric.
                    saveScheduleDefine(tenantId, ruleId, actionId, instanceId,
                            JsonUtil.getJsonString(trigger), StringUtil.isEmpty(caller) ? "MonitorEngine" : caller,
                            1, addJob.getContent(), JSON.toJSONString(scheduleParam));
                }
                // Here the flat map carries the id under "instance_id", unlike the local branch
                // above.
                scheduleParamList.forEach(scheduleParam1 -> {
                    logService.saveScheduleLog(String.valueOf(scheduleParam1.get("instance_id")), 1, "MonitorEngine",
                            isSuccess ? 1 : 0);
                });
                if (!isSuccess) {
                    LOGGER.error("调用xxl-job创建排程失败！{}", addJob);
                    throw new DWRuntimeException(ErrorCode.ERROR_SCHEDULE_CREATE_CODE.getCode(),
                            ErrorCode.ERROR_SCHEDULE_CREATE_CODE.getMessage());
                }
            }
        });
    }


    /**
     * 初始化排程参数
     */
    private Map<String, Object> initScheduleParam(String scheduleId, String tenantId, String ruleId,
                                                  String enableStatus, String caller, JSONObject param, String actionId, String appCode) {
        // Shared keys for both modes. scheduleId is the instance id made by the caller.
        Map<String, Object> scheduleParam = new HashMap<>(4);
        scheduleParam.put("tenantId", tenantId);
        scheduleParam.put("ruleId", ruleId);
        scheduleParam.put("instance_id", scheduleId);
        scheduleParam.put("caller", caller);
        scheduleParam.put("appCode", appCode);
        scheduleParam.put("scheduleParam", param);
        // In local mode the flat map is nested under schedule_param, with the action, enable
        // status and fixed job and module names added. schedule_id repeats the instance id.
        if ("local".equals(xxlJobConfig.getDeployCloud())) {
            Map<String, Object> paramMap = new HashMap<>(8);
            paramMap.put("schedule_param", scheduleParam);
            paramMap.put("actionId", actionId);
            paramMap.put("schedule_id", scheduleId);
            paramMap.put("job_name", "IExecuteService");
            paramMap.put("enable_status", enableStatus);
            paramMap.put("module_name", "AgileDataEngine");
            return paramMap;
        } else {
            return scheduleParam;
        }
    }

    /**
     * 方法描述 更新定时任务，删除或增加对应定时规则存入数据库
     * 更新规则 先拿到对应ruleId 定时规则列表后 触发规则json进行比对
     * 对比本次新增或更新的触发规则 存在的不变 不存在的新增 有原先排程存在本次并没有传入的则删除
     */
    @Override
    @Transactional("dw-transactionManager")
    public void updateSchedule(ScheduleUpdateReq rule, String ruleEnable) {
        // The second argument is true outside local mode, the same flag handleSchedule passes, so
        // both read the same stored records.
        List<ScheduleDetailModel> updateList = defineService.getScheduleInfoByRuleId(rule.getRuleId(),
                !"local".equals(xxlJobConfig.getDeployCloud()));
        updateTriggers(rule, ruleEnable, updateList);
    }

    private void updateTriggers(ScheduleUpdateReq rule, String ruleEnable, List<ScheduleDetailModel> updateList) {
        // The order is delete, then create, then pause or start. Example: stored triggers A and C
        // and requested A and B give a delete of C, a create of B and a pause or start of A.
        ScheduleCompareDto scheduleCompareDto = handleScheduleDifference(rule, updateList);
        //删除sourceScheduleMap中剩余的排程
        if (CollectionUtil.isNotEmpty(scheduleCompareDto.getSourceScheduleMap())) {
            // What is left in the source map after matching is stored schedules whose trigger was
            // not requested. They are deleted with call type 4.
            executeSchedule(scheduleCompareDto.getSourceScheduleMap().values(),
                    4);
        }
        //新增规则
        if (CollectionUtil.isNotEmpty(scheduleCompareDto.getAddSchedules())) {
            // The default "Y" is applied only inside this branch. ruleEnable stays null for the
            // pause-or-start step when nothing is added.
            if (StringUtil.isBlank(ruleEnable)) {
                ruleEnable = "Y";
            }
            createQuartzSchedule(rule.getTenantId(), rule.getRuleId(), rule.getActionId(),
                    ruleEnable,
                    scheduleCompareDto.getAddSchedules(), rule.getCaller(), rule.getScheduleParam(), rule.getAppCode());
        }
        //已存在规则按启用状态暂停或启动
        if (CollectionUtil.isNotEmpty(scheduleCompareDto.getExistsSchedules())) {
            // Only "N" pauses (3). Any other value, null included, starts (5). The booleans
            // returned by executeSchedule are not checked in this method.
            int callType = "N".equals(ruleEnable) ? 3 : 5;
            executeSchedule(scheduleCompareDto.getExistsSchedules(), callType);
        }
    }


    /**
     * 对源定时任务集合和当前更新的定时任务进行对比
     * 如果源定时任务中存在新任务中不存在的则需删除  将返回sourceScheduleMap 内部map将删除
     * 不存在的则需要新增   将返回addSchedules list将新增
     * 如果源定时任务中存在新任务中存在的   将返回existsSchedules 按启用状态暂停或启动
     * 如果源定时任务中不存在需新增的     将返回addSchedules list将新增
     */

    private ScheduleCompareDto handleScheduleDifference(ScheduleUpdateReq requestDetail, List<ScheduleDetailModel> sourceSchedule) {
        // Keys are stored trigger strings parsed to JSONObject. fastjson's JSONObject compares as
        // a map, so key order in the JSON text does not affect matching. If two stored schedules
        // have the same trigger JSON, the later one replaces the earlier in this map.
        Map<JSONObject, ScheduleDetailModel> sourceScheduleMap = new HashMap<>(4);
        sourceSchedule.forEach(schedule -> {
            ScheduleDetailModel model = sourceScheduleMap
                    .put(JsonUtil.getObject(schedule.getTriggers()), schedule);
        });
        List<TriggerReq> addSchedules = new ArrayList<>();
        List<ScheduleDetailModel> existsSchedules = new ArrayList<>();
        //判断需要删除和新增以及已存在的
        requestDetail.getTriggers().forEach(trigger -> {
            // The request trigger is serialized and parsed back, so both sides are JSONObjects
            // built the same way before the map lookup.
            JSONObject key = JsonUtil.getObject(JsonUtil.getJsonString(trigger));
            // remove rather than get. A matched schedule is taken out of the map, so the map ends
            // up holding only the ones to delete. A second identical request trigger finds nothing
            // and is treated as new.
            ScheduleDetailModel existsScheduleDetail = sourceScheduleMap.remove(key);
            if (null != existsScheduleDetail) {
                existsSchedules.add(existsScheduleDetail);
            } else {
                //没有相同的 则需要新增的
                addSchedules.add(trigger);
            }
        });
        // Only sizes are logged: schedules to delete, to add and to keep.
        LOGGER.info("ScheduleFacadeService#handleScheduleDifference sourceScheduleMap  :{}," +
                        "addSchedules  :{}, existsSchedules  :{} ", sourceScheduleMap.size(),
                addSchedules.size(),
                existsSchedules.size());
        ScheduleCompareDto scheduleCompareDto = new ScheduleCompareDto();
        scheduleCompareDto.setSourceScheduleMap(sourceScheduleMap);
        scheduleCompareDto.setAddSchedules(addSchedules);
        scheduleCompareDto.setExistsSchedules(existsSchedules);
        return scheduleCompareDto;
    }



    /**
     * 方法描述 删除定时任务，删除对应定时规则
     */
    @Override
    @Transactional("dw-transactionManager")
    public void deleteSchedule(ScheduleReq rule) {
        // Only this of the three handlers runs in the dw-transactionManager transaction. Stop and
        // start have no @Transactional.
        handleSchedule(rule, 4);
    }

    /**
     * 方法描述 暂停使用定时任务
     */
    @Override
    public void stopSchedule(ScheduleReq rule) {
        handleSchedule(rule, 3);
    }

    /**
     * 方法描述 启动使用定时任务
     */
    @Override
    public void startSchedule(ScheduleReq rule) {
        handleSchedule(rule, 5);
    }

    /**
     * 跨实例删除排程
     */
    @Override
    public void deleteScheduleCross(CrossReq req) {
        // Passed straight to dapClient in every mode. No define or log rows are touched.
        dapClient.deleteQuartzCross(req);
    }

    /**
     * 方法描述 查询定时任务信息
     */
    @Override
    public JSONObject getSchedule(ScheduleReq rule) {
        // An empty lookup returns an empty JSONObject, with no dataList or enable_status keys.
        List<ScheduleDetailModel> list = defineService.getScheduleInfoByRuleId(rule.getRuleId(),
                !"local".equals(xxlJobConfig.getDeployCloud()));
        if (CollectionUtil.isEmpty(list)) {
            return new JSONObject();
        }
        return getDapScheduleList(list);
    }

    private JSONObject getDapScheduleList(List<ScheduleDetailModel> list) {
        JSONObject result = new JSONObject();
        // The stored instance ids are sent to dapClient for the query, whatever the deploy mode.
        List<String> scheduleIdList = list.stream().map(ScheduleDetailModel::getInstanceId).collect(Collectors.toList());
        //查询排程信息
        String response = dapClient.getQuartz(scheduleIdList);
        JSONObject resultObj = JsonUtil.getObject(response);
        JSONArray schedules = new JSONArray();
        // On any status other than 200, dataList is left out and schedules stays empty, so
        // enable_status below is "".
        if (200 == resultObj.getIntValue("status")) {
            schedules = resultObj.getJSONArray("response");
            result.put("dataList", schedules);
        }
        // The status of the first returned schedule stands for the whole rule. The element must
        // hold a "data" object, or getJSONObject gives null and the chained getString throws.
        result.put("enable_status", schedules.isEmpty() ? "" :
                schedules.getJSONObject(0).getJSONObject("data").getString("enable_status"));
        return result;
    }

    /**
     * 按规则查询排程并执行对应操作
     *
     * @param rule     排程查询条件
     * @param callType 3 - 暂停; 4 - 删除; 5 - 启动
     */
    private void handleSchedule(ScheduleReq rule, int callType) {
        List<ScheduleDetailModel> list;
        // Both branches call the same lookup. The flag equals "not local", matching updateSchedule
        // and getSchedule.
        if ("local".equals(xxlJobConfig.getDeployCloud())) {
            list = defineService.getScheduleInfoByRuleId(rule.getRuleId(), false);
        } else {
            list = defineService.getScheduleInfoByRuleId(rule.getRuleId(),
                    true);
        }
        // No stored schedule for the rule is not an error. Only a warning is logged.
        if (CollectionUtil.isEmpty(list)) {
            LOGGER.warn("通过条件{}查询，暂无匹配排程记录", rule);
            return;
        }
        // A false result turns into a DWRuntimeException with the handle error code.
        boolean result = executeSchedule(list, callType);
        if (BooleanUtil.isFalse(result)) {
            throw new DWRuntimeException(ErrorCode.ERROR_SCHEDULE_HANDLE_CODE.getCode(),
                    ErrorCode.ERROR_SCHEDULE_HANDLE_CODE.getMessage());
        }
    }

    private boolean executeSchedule(Collection<ScheduleDetailModel> detailModels, int callType) {
        // The ids keep the order of detailModels. They drive the remote calls, the define-row
        // deletes and the logs.
        List<String> scheduleIdList = detailModels.stream().map(ScheduleDetailModel::getInstanceId).collect(Collectors.toList());
        if ("local".equals(xxlJobConfig.getDeployCloud())) {
            //调用dap根据排程Id触发对应操作
            String result = dapClient.executeQuartz(scheduleIdList, TypeDict.getMethodName(callType));
            JSONObject resultObj = JsonUtil.getObject(result);
            boolean isSuccess = 200 == resultObj.getIntValue("status");
            // In local mode define rows are removed synchronously, and only after dapClient
            // reports success on a delete.
            if (4 == callType && isSuccess) {
                scheduleIdList.forEach(instanceId -> {
                    //移除数据库定时管理中间表信息
                    defineService.deleteScheduleDefine(instanceId);
                });
            }
            // One flag for every id, since the batch call gives a single status.
            int flag = isSuccess ? 1 : 0;
            scheduleIdList.forEach(instanceId -> {
                //记录日志
                logService.saveScheduleLog(instanceId,
                        callType, "MonitorEngine", flag);
            });
            return isSuccess;
        }
        // Update path: the stored trigger and param are written first, then the xxl-job is rebuilt
        // with its existing id. Integer.valueOf throws if jobId is not numeric.
        if (callType == 2) {
            detailModels.stream().forEach(e -> {
                // 同时更新 TriggerReq对象的值
                defineService.updateTrigger(e.getTriggers(), e.getScheduleParam(), e.getInstanceId());
                executorAdminClient.update(buildXXLJobPO(e.getTenantId(), e.getInstanceId(), JSON.parseObject(e.getTriggers(), TriggerReq.class), Integer.valueOf(e.getJobId())));
            });
        }
        List<String> failedIds = new ArrayList<>();
        // Each job is removed one by one. A null reply or a non-success code marks that instance
        // as failed, and the loop goes on with the next.
        if (callType == 4) {
            detailModels.stream().forEach(model -> {
                // jobId is the content stored when the job was added. A blank or non-numeric value
                // throws NumberFormatException here and stops the loop.
                ReturnT<String> removeJob = executorAdminClient.remove(Integer.valueOf(model.getJobId()));
                if (Objects.isNull(removeJob) || ReturnT.SUCCESS_CODE != removeJob.getCode()) {
                    failedIds.add(model.getInstanceId());
                }
            });
            // These rows are deleted on another thread after the xxl-job removals. Spring
            // transactions are bound to the thread, so these deletes are not rolled back with the
            // caller's transaction. A failure here is only logged. The row of a job the admin did
            // not remove stays.
            CompletableFuture.runAsync(() -> {
                // failedIds is filled completely before runAsync is called, so the background
                // filter sees every failure.
                scheduleIdList.stream().filter(instanceId -> !failedIds.contains(instanceId)).forEach(instanceId -> {
                    //移除数据库定时管理中间表信息
                    defineService.deleteScheduleDefine(instanceId);
                });
            }).exceptionally(e -> {
                // Only the exception message is logged. The caller has already received its result
                // by then.
                LOGGER.error("ScheduleFacadeService#executeSchedule delete ocuur error :{}", e.getMessage());
                return null;
            });
        }
        scheduleIdList.forEach(instanceId -> {
            //记录日志
            logService.saveScheduleLog(instanceId,
                    callType, "MonitorEngine", failedIds.contains(instanceId) ? 0 : 1);
        });
        // Outside local mode the result is false only when the xxl-job admin did not remove a job.
        return failedIds.isEmpty();
    }


    /**
     * 获取排程配置详情 具体到每条规则
     */
    private Map<String, Object> getScheduleDetail(TriggerReq trigger) {
        // The branch checks run in order, so the first match sets schedule_type. Example: a
        // trigger with both assignTime and time set gets type 1, and time is ignored.
        Map<String, Object> paramMap = new HashMap<>(16);
        if (StringUtil.isNotBlank(trigger.getAssignTime())) {
            paramMap.put("schedule_type", 1);
            paramMap.put("assign_time", trigger.getAssignTime());
        } else if (StringUtil.isNotBlank(trigger.getMonth()) || StringUtil.isNotBlank(trigger.getWeekOfMonth()) || StringUtil.isNotBlank(trigger.getDayOfWeek()) || StringUtil.isNotBlank(trigger.getDayOfMonth()) || StringUtil.isNotBlank(trigger.getTime()) || StringUtil.isNotBlank(trigger.getTime2()) || StringUtil.isNotBlank(trigger.getTime3()) || StringUtil.isNotBlank(trigger.getTime1())) {
            // Any one non-blank calendar field selects type 2. All eight are then copied, blank or
            // not.
            paramMap.put("schedule_type", 2);
            paramMap.put("month", trigger.getMonth());
            paramMap.put("week_of_month", trigger.getWeekOfMonth());
            paramMap.put("day_of_week", trigger.getDayOfWeek());
            paramMap.put("day_of_month", trigger.getDayOfMonth());
            paramMap.put("time", trigger.getTime());
            paramMap.put("time1", trigger.getTime1());
            paramMap.put("time2", trigger.getTime2());
            paramMap.put("time3", trigger.getTime3());
        } else if (StringUtil.isNotBlank(trigger.getRepeatType())) {
            // Type 3 requires a non-blank repeatType and no assign time or calendar fields.
            paramMap.put("schedule_type", 3);
            paramMap.put("start_time", trigger.getStartTime());
            paramMap.put("end_time", trigger.getEndTime());
            paramMap.put("repeat_type", trigger.getRepeatType());
            paramMap.put("repeat_count", trigger.getRepeatCount());
            paramMap.put("frequency", trigger.getFrequency());
        } else {
            // The fallback when none of the fields above is set. The r_rule and interval fields
            // are copied as they are, even if all are null.
            paramMap.put("schedule_type", 4);
            paramMap.put("start_time", trigger.getStartTime());
            paramMap.put("end_time", trigger.getEndTime());
            paramMap.put("repeat_count", trigger.getRepeatCount());
            paramMap.put("minutely", trigger.getMinutely());
            paramMap.put("hourly", trigger.getHourly());
            paramMap.put("daily", trigger.getDaily());
            paramMap.put("weekly", trigger.getWeekly());
            paramMap.put("byday", trigger.getByday());
            paramMap.put("monthly", trigger.getMonthly());
            paramMap.put("bymonthday", trigger.getBymonthday());
            paramMap.put("byWeeklyday", trigger.getByweeklyday());
            paramMap.put("r_rule", trigger.getRRule());
        }
        return paramMap;
    }


    /**
     * 创建排程保存关系
     */
    private void saveScheduleDefine(String tenantId, String ruleId, String actionId, String scheduleId, String trigger, String caller, int valid, String jobId, String scheduleParam) {
        //记录排程定时器表
        ScheduleDetailModel model = new ScheduleDetailModel(scheduleId, ruleId, tenantId, actionId,
                trigger, caller, valid, jobId, scheduleParam);
        boolean isXxlJob = false;
        // The record counts as an xxl-job schedule only when both jobId and scheduleParam are
        // non-blank. Local mode passes "" for both, so it is false there.
        if (!StringUtil.isBlank(jobId) && !StringUtil.isBlank(scheduleParam)) {
            isXxlJob = true;
        }
        defineService.saveScheduleDefine(model, isXxlJob);
    }

    /**
     * 构建定时任务xxl-job 基础实体
     */
    private XxlJobInfo buildXXLJobPO(String tenantId, String instanceId, TriggerReq trigger, Integer jobId) {
        // The executor receives only the instance id as its parameter. It can then look up the
        // define row.
        JSONObject paramJson = new JSONObject(4);
        paramJson.put("instance_id", instanceId);
        XxlJobInfo xxlJobInfo = new XxlJobInfo();
        // jobId is null on create and the stored id on update. The tenant id is sent as author,
        // and triggerStatus 1 makes the job active when it is saved.
        return XxlJobInfo.builder().id(jobId).jobGroup(xxlJobConfig.getJobGroupId()).author(tenantId)
                .jobDesc("agile subscribe").scheduleType(ScheduleTypeEnum.CRON.name())
                .glueType(GlueTypeEnum.BEAN.name()).executorRouteStrategy(ExecutorRouteStrategyEnum.ROUND.name())
                .executorBlockStrategy(ExecutorBlockStrategyEnum.SERIAL_EXECUTION.name())
                .executorHandler("agileSubscribe").misfireStrategy(MisfireStrategyEnum.DO_NOTHING.name())
                .triggerStatus(1).scheduleConf(constructCronExpression(trigger))
                .executorParam(paramJson.toJSONString()).build();
    }

    private String constructCronExpression(TriggerReq trigger) {
        CronModel cronModel = new CronModel(trigger);
        // Day of month is checked after day of week. Example: a trigger with both dayOfWeek "2"
        // and dayOfMonth "15" ends as JobEnum.MONTH. With neither set, the job type stays as new
        // CronModel(trigger) left it.
        if (Objects.nonNull(trigger.getDayOfWeek()) && trigger.getDayOfWeek().length() > 0) {
            cronModel.setJobType(JobEnum.WEEK);
        }
        if (Objects.nonNull(trigger.getDayOfMonth()) && trigger.getDayOfMonth().length() > 0) {
            cronModel.setJobType(JobEnum.MONTH);
        }
        // The cron string becomes the xxl-job scheduleConf in buildXXLJobPO.
        return CronUtil.createCronExpression(cronModel);
    }

    /**
     * 单次触发定时任务（不改变原定时任务设置）
     */
    @Override
    public void executeTrigger(ExeTriggerReq req) {
        // The request is converted to JSON and back into a HashMap before sending. Stored
        // schedules and define rows are not read or changed.
        LOGGER.info("ScheduleFacadeService#executeTrigger :{}", JSON.toJSONString(req));
        //将消息投递到队列
        rabbitMQProducer.sendMessage(JSON.parseObject(JSON.toJSONString(req), HashMap.class));
    }

}
