package com.drarenor.smartdata.agiledataengine.client;

import com.drarenor.smartdata.agiledataengine.pojo.request.CrossReq;

import java.util.List;
import java.util.Map;

/**
 * The platform's (DAP) quartz schedule API, used in local mode. Every call answers the API's JSON
 * text {"status":200,"response":...}; another status means the call failed.
 */
public interface IDwScheduleClient {

    /**
     * Registers the schedule maps; method is the API method, "addSchedules".
     */
    String addQuartz(List<Map<String, Object>> schedules, String method);

    /**
     * Pauses, deletes or starts the schedules; method is TypeDict.getMethodName(3|4|5).
     */
    String executeQuartz(List<String> scheduleIds, String method);

    /**
     * The schedules by id: response is a list of {schedule_id, data: the schedule map, ...}.
     */
    String getQuartz(List<String> scheduleIds);

    /**
     * Deletes the schedules named in req.paramMap (ids, or objects with schedule_id/instance_id),
     * whichever instance registered them.
     */
    String deleteQuartzCross(CrossReq req);
}
