/*
 * Runs transformation computations through ITransSrp and returns only the data of each
 * ServiceResult. The rule-based overload passes the tenant, rule id and parameters straight
 * through. The second-pass overload applies a list of recasts to caller-supplied data. It reads an
 * optional "source" header from the current service context for extra logging, turns a null or
 * non-list result into an empty list, and throws a BusinessException when the result is an empty
 * list. The action-based overload runs that second pass and then adds metadata built by the
 * execution facade.
 */
package com.drarenor.smartdata.agiledataengine.provider.impl;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.app.service.DWServiceContext;
import com.drarenor.smartdata.agiledataengine.component.mapping.data.DataMappingManager;
import com.drarenor.smartdata.agiledataengine.dto.ErrorLog;
import com.drarenor.smartdata.agiledataengine.exception.BusinessException;
import com.drarenor.smartdata.agiledataengine.pojo.vo.ServiceResult;
import com.drarenor.smartdata.agiledataengine.provider.ITransProvider;
import com.drarenor.smartdata.agiledataengine.service.execution.IExecutionFacade;
import com.drarenor.smartdata.agiledataengine.service.srp.trans.ITransSrp;
import com.drarenor.smartdata.agiledataengine.util.DateUtils;
import com.drarenor.smartdata.agiledataengine.util.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TransProvider implements ITransProvider {

    private static final Logger LOGGER = LoggerFactory.getLogger(TransProvider.class);

    @Autowired
    private ITransSrp transSrp;

    @Autowired
    private IExecutionFacade executeFacade;

    /**
     * @param tenantId 租户id
     * @param ruleId
     * @param param
     * @return 计算结果数据
     */
    @Override
    public Object postRunTrans(String tenantId, String ruleId, Map<String, Object> param) {
        // The fourth argument is passed as null, and only the data of the ServiceResult reaches
        // the caller.
        ServiceResult serviceResult = transSrp.runTrans(tenantId, ruleId, param, null);
        return serviceResult.getData();
    }

    @Override
    public Object postRunTrans(List<Map<String, Object>> recasts, Object data, String tenantId) {
        // This object is built only for the input log line; its capacity of 3 matches the three
        // keys put below.
        JSONObject json = new JSONObject(3);
        json.put("tenantId", tenantId);
        json.put("recasts", recasts);
        json.put("data", data);
        // The "source" header is optional; when it is present, input and output are also logged at
        // error level and tagged with it, so one caller's entries can be picked out.
        String source = (String) DWServiceContext.getContext().getRequestHeader().get("source");
        LOGGER.info(String.format("二次计算入参:%s",JSONObject.toJSONString(json)));
        if(StringUtils.isNotEmpty(source))
            LOGGER.error(String.format("trans_%s_二次计算入参:%s",source,JSONObject.toJSONString(recasts)));
        ServiceResult serviceResult = transSrp.runTrans(tenantId, recasts, data);
        
        // A null or non-list result is replaced with an empty ArrayList and returned without
        // error, so a Map result becomes []. Only a real List that is empty takes the error
        // branch.
        if (serviceResult.getData() == null || !(serviceResult.getData() instanceof List)){
            serviceResult.setData(new ArrayList());
        }else if (CollectionUtils.isEmpty((List) serviceResult.getData())){
        	// This ErrorLog describes the "no rows after filtering" case, and its code becomes the
        	// code of the thrown BusinessException.
        	ErrorLog errorLog = new ErrorLog();
        	errorLog.setErrorCode("U.EE.500.0007");
        	errorLog.setErrorLocation("数据拉取二次计算");
        	errorLog.setErrorDescription("二次计算条件过滤后，无符合条件的数据");
        	errorLog.setErrorTimestamp(DateUtils.getCurrentDateTime());
        	errorLog.setErrorMessage("[拉取到的数据]以及[二次过滤条件]");
        	errorLog.setPossibleCausesAndGuidance("过滤条件设定不正确或者数据库不存在相关的数据");
            // The warning log holds the recasts and troubleshooting guidance, and it is written
            // before the throw so the case stays recorded.
            LogUtils.buildAgileLog(LogUtils.MODULE_ADE, "recastFilterData",
                    LogUtils.WARING,
                    "二次计算入参："+JSONObject.toJSONString(recasts), 
                    "二次计算条件过滤后，无符合条件的数据，可能是1.真的没有符合过滤条件的数据。"
                    + "2.数据流中join步骤数据不正常", 
                    "1.打开场景配置界面，找到场景中的过滤配置。\n"
                    + "2.检查过滤条件，确认其逻辑运算符、比较值等是否正确。\n"
                    + "3.调整过滤设置，保存并重新发版。\n"
                    + "4.去地端执行SQL检查数据的格式是否一致\n"
                    + "5.若问题未解决，联系平台技术支持人员并提供场景code。");
            LOGGER.error(String.format("trans_%s_二次计算出参:%s",source,errorLog.toString()));
            // The exception propagates to callers, including the action-based overload, which then
            // builds no metadata.
            throw new BusinessException(errorLog.getErrorCode(), errorLog.toString());
        }
        // On success the output is logged only when the source header was given.
        if(StringUtils.isNotEmpty(source))
            LOGGER.error(String.format("trans_%s_二次计算出参:%s",source,JSONObject.toJSONString(serviceResult.getData())));
        return serviceResult.getData();
    }

    @Override
    public Object postRunTrans(List<Map<String, Object>> recasts, Object data, String actionId, String tenantId) {
        // Delegates to the second-pass overload, so its empty-result exception fires before any
        // metadata is generated.
        Object obj = postRunTrans(recasts, data, tenantId);
        // Metadata for actionId is generated from the computed data wrapped in a
        // DataMappingManager.
        Object meta = executeFacade.generateMetaHandler(new DataMappingManager(obj), actionId, tenantId);
        // The result has the shape {"meta": ..., "data": ...}.
        JSONObject result = new JSONObject();
        result.put("meta", meta);
        result.put("data", obj);
        return result;
    }


}
