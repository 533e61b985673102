/*
 * Serves the IDwScheduleClient calls by invoking the in-process DWScheduler directly, then
 * wrapping each outcome through answer into the same JSON text the remote API returns. The method
 * argument picks the scheduler operation, and an unrecognised name becomes a failed answer rather
 * than an exception reaching the caller.
 */
package com.drarenor.smartdata.agiledataengine.client.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.app.schedule.DWScheduler;
import com.drarenor.smartdata.agiledataengine.client.IDwScheduleClient;
import com.drarenor.smartdata.agiledataengine.core.dict.TypeDict;
import com.drarenor.smartdata.agiledataengine.pojo.request.CrossReq;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Calls the platform scheduler in this process (local mode) and answers like the DAP API.
 */
@Component
public class DwScheduleClient implements IDwScheduleClient {

    private static final Logger LOGGER = LoggerFactory.getLogger(DwScheduleClient.class);

    @Autowired
    private DWScheduler scheduler;

    @Override
    public String addQuartz(List<Map<String, Object>> schedules, String method) {
        // Only "addSchedules" is accepted. Any other name is thrown inside answer, so the caller
        // receives status 500 with "unknown method ..." as statusDescription.
        if (!"addSchedules".equals(method)) {
            return answer(() -> {
                throw new IllegalArgumentException("unknown method " + method);
            });
        }
        return answer(() -> scheduler.addSchedules(schedules));
    }

    @Override
    public String executeQuartz(List<String> scheduleIds, String method) {
        // TypeDict codes 3, 4 and 5 select pause, delete and start; the first name equal to method
        // wins, and a name matching none falls through to the 500 answer below.
        if (TypeDict.getMethodName(3).equals(method)) {
            return answer(() -> scheduler.pauseSchedules(scheduleIds));
        }
        if (TypeDict.getMethodName(4).equals(method)) {
            return answer(() -> scheduler.deleteSchedules(scheduleIds));
        }
        if (TypeDict.getMethodName(5).equals(method)) {
            return answer(() -> scheduler.startSchedules(scheduleIds));
        }
        return answer(() -> {
            throw new IllegalArgumentException("unknown method " + method);
        });
    }

    @Override
    public String getQuartz(List<String> scheduleIds) {
        return answer(() -> scheduler.getSchedules(scheduleIds));
    }

    @Override
    @SuppressWarnings("unchecked")
    public String deleteQuartzCross(CrossReq req) {
        // Map items contribute schedule_id when that key is present, otherwise instance_id, and
        // other non-null items contribute their text; null items are skipped. For example,
        // [{"schedule_id":"s1"},{"instance_id":"i2"},"s3",null] deletes ["s1","i2","s3"]. A null
        // paramMap deletes an empty list.
        List<String> ids = new ArrayList<>();
        if (req.getParamMap() != null) {
            req.getParamMap().forEach(item -> {
                if (item instanceof Map) {
                    JSONObject obj = new JSONObject((Map<String, Object>) item);
                    ids.add(obj.containsKey("schedule_id") ? obj.getString("schedule_id") : obj.getString("instance_id"));
                } else if (item != null) {
                    ids.add(String.valueOf(item));
                }
            });
        }
        return answer(() -> scheduler.deleteSchedules(ids));
    }

    /**
     * Wraps a scheduler call as {"response":...,"status":200}. A RuntimeException gives status 500
     * with its message as statusDescription and no response; other throwables propagate.
     */
    private String answer(Supplier<Object> call) {
        JSONObject result = new JSONObject();
        try {
            // response is put before status, so a call that throws never leaves status 200 in the
            // result.
            result.put("response", call.get());
            result.put("status", 200);
        } catch (RuntimeException e) {
            LOGGER.error("排程接口调用失败", e);
            result.put("status", 500);
            result.put("statusDescription", e.getMessage());
        }
        return JSON.toJSONString(result);
    }
}
