/*
 * Forwards an execution request to the remote execution engine and builds action metadata. execute
 * serializes the input to JSON and POSTs it to the engine's execute endpoint. The request carries
 * the caller's token, the tenant ID as routing key and the module's app token. It records an agile
 * log entry either way, and turns a null reply into an empty JSONObject. generateMetaHandler
 * builds metadata from the mapping manager's META/ExecutionParam handler, then merges in UI
 * metadata from the theme map client when an action ID is given. Both methods read the token (and
 * locale) from the current DWServiceContext rather than from their arguments.
 */
package com.drarenor.smartdata.agiledataengine.service.execution.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.app.service.DWServiceContext;
import com.drarenor.smartdata.agiledataengine.component.mapping.data.DataMappingHandler;
import com.drarenor.smartdata.agiledataengine.component.mapping.data.DataMappingManager;
import com.drarenor.smartdata.agiledataengine.component.mapping.data.MetaGenerator;
import com.drarenor.smartdata.agiledataengine.constant.StaticConstant;
import com.drarenor.smartdata.agiledataengine.model.input.ExecutionInputParamModule;
import com.drarenor.smartdata.agiledataengine.property.ModuleProperty;
import com.drarenor.smartdata.agiledataengine.service.HttpService;
import com.drarenor.smartdata.agiledataengine.service.client.IThemeMapClient;
import com.drarenor.smartdata.agiledataengine.service.execution.IExecutionFacade;
import com.drarenor.smartdata.agiledataengine.service.reporter.IReporter;
import com.drarenor.smartdata.agiledataengine.util.LogUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class ExecutionFacade implements IExecutionFacade{
	
	private static final Logger LOGGER = LoggerFactory.getLogger(ExecutionFacade.class);
	
	public static final String METRIC_ACTION_PREFIX = "METRIC_";
	
	private IThemeMapClient themeMapClient;
	
	private IReporter reporter;
	
	private HttpService httpService;
	
	/**
	 * The qualifier selects the reporter bean registered as errorLogReporter, not any other
	 * IReporter implementation.
	 */
	public ExecutionFacade(IThemeMapClient themeMapClient, @Qualifier("errorLogReporter") IReporter reporter, HttpService httpService) {
    	this.themeMapClient = themeMapClient;
    	this.reporter = reporter;
    	this.httpService = httpService;
    }

	
	/**
	 * The result is whatever HttpService.doPost returns, unchanged, except that a null reply is
	 * turned into an empty JSONObject.
	 */
	@Override
	public Object execute(ExecutionInputParamModule inputParam) {	
		DWServiceContext context = DWServiceContext.getContext();	
		LOGGER.info(String.format("trans_%s_老场景取数接收的参数:%s", "ExecutionFacade.execute",
				JSON.toJSONString(inputParam)));
		long startTime = System.currentTimeMillis();
		Map<String, String> header = new HashMap<>();
		header.put("Content-Type", "application/json;charset=UTF-8");
		header.put("token", context.getToken());
		// routerKey is filled with the tenant ID from the input, so the engine routes by tenant.
		header.put("routerKey", inputParam.getTenantId());
		header.put("digi-middleware-auth-app", ModuleProperty.APP_TOKEN_VALUE);
		Object resultData = httpService.doPost(StaticConstant.ATHENA_ADN_URL + "/restful/service/ExecutionEngine/execute", header, JSON.toJSONString(inputParam));
		long timeTaken = System.currentTimeMillis() - startTime;
		// A null reply is treated as a failed fetch: a warning agile log entry holds the input for
		// diagnosis, and callers get an empty object instead of null.
		if (resultData == null) {
			LOGGER.info(String.format("trans_%s_调用执行引擎老场景出参:*未查询到数据*", "ExecutionFacade.execute"));
			// 老场景调用执行引擎返回数据失败 记录日志
			LogUtils.buildAgileLog(LogUtils.MODULE_ADE, "getSceneData", LogUtils.WARING, JSONObject.toJSONString(inputParam),
					"", "检查下入参与执行引擎日志，检查是否取数过程中存在问题");
			return new JSONObject();
		}
		LOGGER.info("Trans老场景调用执行引擎 action:{} 总耗时 :{}ms", inputParam.getActionId(), timeTaken);
		LogUtils.buildAgileLog(LogUtils.MODULE_ADE, "getSceneData", LogUtils.SUCCESS, JSONObject.toJSONString(inputParam),
				"场景取数成功，具体数据不展示", "");
		return resultData;
	}

	/**
	 * Metadata is generated first from the mapping handler; only a non-blank actionId triggers the
	 * extra UI-metadata lookup and merge.
	 */
	@Override
	public Object generateMetaHandler(DataMappingManager dataMappingMgr, String actionId, String tenantId) {
		DataMappingHandler dataMappingHandler = dataMappingMgr.getDatMappingHandler("META", "ExecutionParam");
		// Locale comes from the incoming request header and is passed only to the UI-metadata
		// lookup.
		String locale = (String) DWServiceContext.getContext().getRequestHeader().get("locale");
		if (dataMappingHandler == null) {
			LOGGER.error("构建数据的dataMap结构失败");
		}
		MetaGenerator metaGenerator = new MetaGenerator(dataMappingHandler, actionId);
		JSONObject newMeta = metaGenerator.generate();
		// With a blank actionId there is no UI metadata to fetch, so the generated metadata is
		// returned as is.
		if (StringUtils.isBlank(actionId)) {
			return newMeta;
		}
		// Here the token is read from the request header map, whereas execute uses
		// context.getToken().
		JSONObject uiMeta = themeMapClient.getUIMetaData(actionId, (String) DWServiceContext.getContext().getRequestHeader().get("token"), tenantId, locale);
		newMeta = metaGenerator.merge(newMeta, uiMeta);

		return newMeta;
	}

}
