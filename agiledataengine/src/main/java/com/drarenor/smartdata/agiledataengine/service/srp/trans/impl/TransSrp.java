/*
 * Runs the Trans engine on request data in three ways. The two rule-based methods fetch a rule
 * JSON from the platform service at ModuleProperty.THEMEMAP_ACTION_RULE plus the rule id, and
 * throw CustomException when the rule is missing or has no version field. They then wrap the rule,
 * request, tenant and organization map in a TransDataManger and run it with the TransEngine bean
 * from the Spring context; the action variant also forwards a user token. The recast method builds
 * the rule itself and catches its own failures. Each method creates its ServiceResult as
 * unsuccessful and marks it successful only after the engine returns.
 */
package com.drarenor.smartdata.agiledataengine.service.srp.trans.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.executionengine.trans.TransDataManger;
import com.drarenor.athena.executionengine.trans.TransEngine;
import com.drarenor.smartdata.agiledataengine.dto.trans.element.MicroTrans;
import com.drarenor.smartdata.agiledataengine.enumtype.ErrorCodeEnum;
import com.drarenor.smartdata.agiledataengine.exception.CustomException;
import com.drarenor.smartdata.agiledataengine.pojo.vo.ServiceResult;
import com.drarenor.smartdata.agiledataengine.property.ModuleProperty;
import com.drarenor.smartdata.agiledataengine.service.srp.trans.ITransSrp;
import com.drarenor.smartdata.agiledataengine.util.ContextUtils;
import com.drarenor.smartdata.agiledataengine.util.ExceptionUtils;
import com.drarenor.smartdata.agiledataengine.util.JsonUtil;
import com.drarenor.smartdata.agiledataengine.util.PlatformServiceUtils;
import com.drarenor.smartdata.agiledataengine.util.TranCovertUtils;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class TransSrp implements ITransSrp {

    private static final Logger LOGGER = LoggerFactory.getLogger(TransSrp.class);

    @Override
    public ServiceResult runTrans(String tenantId, String ruleId, Map<String, Object> reqMap, Map<String, String> eocMap) {
        // Created unsuccessful so the null-input return below reports failure without further
        // steps.
        ServiceResult serviceResult = new ServiceResult(false);

        LOGGER.info("开始执行Trans处理:{}", JSON.toJSONString(reqMap));
        // 检验

        if (reqMap == null) {
            LOGGER.warn("执行Trans处理入参为空");
            // A null request map is not an error: the caller gets the unsuccessful result with no
            // data set, and the rule is never fetched.
            return serviceResult;
        }


        // 取rule规则
        String url = ModuleProperty.THEMEMAP_ACTION_RULE + ruleId;
        JSONObject ruleJsonObj = PlatformServiceUtils.getRuleInfo(url);
        if (ruleJsonObj == null) {
            LOGGER.error("通过ruleId:{}未获取到TransRule", ruleId);
            // A missing rule stops processing with an exception carrying the rule id rather than
            // an unsuccessful result.
            throw ExceptionUtils.buildCustomException(ErrorCodeEnum.TRANS_RULE_NOT_FOUND,ruleId);
        }
        LOGGER.info("调用接口返回的rule规则:{}", ruleJsonObj);
        String version = ruleJsonObj.getString("version");
        // A rule without a version field is treated as the old format and rejected outright.
        if (version == null)
        {
            LOGGER.error("请切换到Trans V2版本，V1版本不再维护");
            throw new CustomException(ErrorCodeEnum.TRANS_RULE_VERSION_ERROR.getCode(),ErrorCodeEnum.TRANS_RULE_VERSION_ERROR.getMessage());
        }

        //Trans执行，得到返回值
        TransDataManger transDataManger = new TransDataManger(ruleJsonObj, reqMap, tenantId, eocMap);
        // The engine is looked up from the application context on each call instead of being
        // injected.
        TransEngine transEngine = ContextUtils.getBean(TransEngine.class);
        serviceResult.setData(transEngine.runEngine(transDataManger));
        // Success is set only after runEngine returns; an exception thrown by the engine
        // propagates to the caller.
        serviceResult.setSuccess(true);
        LOGGER.info("Trans执行返回结果:{}", JSON.toJSONString(serviceResult.getData()));

        return serviceResult;
    }

    @Override
    public ServiceResult runTransByTransAction(String token,
                                               String tenantId,
                                               Map<String, String> eocMap,
                                               String ruleId,
                                               Map<String, Object> reqMap) {
        ServiceResult serviceResult = new ServiceResult(false);

        LOGGER.info("开始执行Trans处理:{}", JSON.toJSONString(reqMap));
        // 检验

        if (reqMap == null) {
            LOGGER.warn("执行Trans处理入参为空");
            return serviceResult;
        }
        // 取rule规则
        String url = ModuleProperty.THEMEMAP_ACTION_RULE + ruleId;
        // Same flow as the other runTrans, but the rule is fetched with the caller's token and
        // tenant id, and the token is also passed to TransDataManger.
        JSONObject ruleJsonObj = PlatformServiceUtils.getRuleInfoParaller(url, token, tenantId);
        if (ruleJsonObj == null) {
            LOGGER.error("通过ruleId:{}未获取到TransRule", ruleId);
            throw ExceptionUtils.buildCustomException(ErrorCodeEnum.TRANS_RULE_NOT_FOUND,ruleId);
        }
        LOGGER.info("调用接口返回的rule规则:{}", ruleJsonObj);
        String version = ruleJsonObj.getString("version");
        if (version == null)
        {
            LOGGER.error("请切换到Trans V2版本，V1版本不再维护");
            throw new CustomException(ErrorCodeEnum.TRANS_RULE_VERSION_ERROR.getCode(),ErrorCodeEnum.TRANS_RULE_VERSION_ERROR.getMessage());
        }

        //Trans执行，得到返回值
        TransDataManger transDataManger = new TransDataManger(ruleJsonObj, reqMap, tenantId, eocMap, token);
        TransEngine transEngine = ContextUtils.getBean(TransEngine.class);
        serviceResult.setData(transEngine.runEngine(transDataManger));
        serviceResult.setSuccess(true);
        LOGGER.info("Trans执行返回结果:{}", JSON.toJSONString(serviceResult.getData()));

        return serviceResult;
    }

    /**
     * 将recast转换为trans进行处理
     */
    @Override
    public ServiceResult runTrans(String tenantId, List<Map<String, Object>> recasts, Object data) {

        ServiceResult serviceResult = new ServiceResult(false);

        // Any exception here is caught and logged together with the input data and the recasts,
        // and the result is returned with success false and no data.
        try {
            // 由recast构建trans规则
            MicroTrans microTrans = TranCovertUtils.buildTransByRecast(recasts);
            //Trans执行，得到返回值
            TransDataManger transDataManger = new TransDataManger(JsonUtil.getObject(JsonUtil.getJsonString(microTrans)), data, tenantId);
            TransEngine transEngine = ContextUtils.getBean(TransEngine.class);
            serviceResult.setData(transEngine.runEngine(transDataManger));
            serviceResult.setSuccess(true);
            LOGGER.info("Trans执行返回结果:{}", JSON.toJSONString(serviceResult.getData()));
        }catch (Exception e){
            LOGGER.error("原数据："+ JsonUtil.getJsonString(data)
                    +"recasts："+JsonUtil.getJsonString(recasts));
            e.printStackTrace();
        }

        return serviceResult;
    }

}
