/*
 * Implements the schedule-definition service by passing each call straight to the injected
 * IScheduleDefineDao with the same arguments and result; only the instance-id lookup adds logic of
 * its own.
 */
package com.drarenor.smartdata.agiledataengine.service.srp.db.impl;

import com.drarenor.smartdata.agiledataengine.pojo.request.ScheduleDetailModel;
import com.drarenor.smartdata.agiledataengine.repository.dao.IScheduleDefineDao;
import com.drarenor.smartdata.agiledataengine.service.srp.db.IScheduleDefineService;

import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ScheduleDefineService implements IScheduleDefineService {
    @Autowired
    private IScheduleDefineDao defineDao;

    @Override
    public void saveScheduleDefine(ScheduleDetailModel model, boolean isXxlJob) {
        // The isXxlJob flag is passed through unchanged; how it affects what is stored is decided
        // by the DAO.
        defineDao.saveScheduleDefine(model, isXxlJob);
    }

    @Override
    public void deleteScheduleDefine(String instanceId) {
        defineDao.deleteScheduleDefine(instanceId);
    }

    @Override
    public int updateTrigger(String trigger, String schduleParam, String instanceId) {
        return defineDao.updateTrigger(trigger, schduleParam, instanceId);
    }

    @Override
    public List<ScheduleDetailModel> getScheduleInfoByRuleId(String ruleId, boolean isXxlJob) {
        return defineDao.getScheduleInfoByRuleId(ruleId, isXxlJob);
    }

    @Override
    public ScheduleDetailModel getScheduleInfoByInstanceId(String instanceId) {
        // The DAO returns a list for an instance id. A null or empty list yields null, and when
        // several rows match only the first is returned, in the order the DAO gives them.
        return Optional.ofNullable(defineDao.getScheduleInfoByInstanceId(instanceId))
                .filter(ls -> !ls.isEmpty())
                .map(ls -> ls.get(0))
                .orElse(null);
    }

    @Override
    public List<ScheduleDetailModel> getInvalidScheduleInfoByRuleId(String ruleId) {
        return defineDao.getInvalidScheduleInfoByRuleId(ruleId);
    }

    @Override
    public boolean isNotExist(String ruleId, String instanceId) {
        return defineDao.isNotExist(ruleId, instanceId);
    }

    @Override
    public void updateSchedueInfo(ScheduleDetailModel scheduleDetailModel) {
        defineDao.updateSchedueInfo(scheduleDetailModel);
    }
}
