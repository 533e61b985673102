/*
 * Builds the echo service URL from the application properties on every call, posts the params as
 * JSON with a head made from tenant, locale and token, and answers true only for a 2xx status. Any
 * exception along the way is logged with the params and turned into false, so the method never
 * throws to its caller.
 */
package com.drarenor.smartdata.agiledataengine.service.impl;

import com.alibaba.fastjson.JSON;
import com.drarenor.app.common.DWApplicationPropertiesUtils;
import com.drarenor.smartdata.agiledataengine.model.AthenaBasicHttpRequestHead;
import com.drarenor.smartdata.agiledataengine.service.AgileDataEchoService;
import com.drarenor.smartdata.agiledataengine.service.HttpService;
import com.drarenor.smartdata.agiledataengine.util.JsonUtil;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

/**
 * Submits the engine's exceptions to the echo service under "athena.adt.url". A failed submission
 * is only logged, so it never breaks the caller.
 */
@Service("agileDataEchoService")
public class AgileDataEchoServiceImpl implements AgileDataEchoService {

    private static final Logger LOGGER = LoggerFactory.getLogger(AgileDataEchoServiceImpl.class);

    /**
     * Injected through the constructor, so the service cannot be built without an HttpService.
     */
    private final HttpService httpService;

    public AgileDataEchoServiceImpl(HttpService httpService) {
        this.httpService = httpService;
    }

    /**
     * Called as (token, tenantId, locale, params); params come from AgileDataEchoUtil.buildSubmitParams.
     */
    @Override
    public Boolean exceptionSubmit(String token, String tenantId, String locale, Map<String, Object> params) {
        String url = DWApplicationPropertiesUtils.getProperty("application", "athena.adt.url") + API_PREFIX + "/exceptionSubmit";
        try {
            // The head takes its values in the order (tenantId, locale, token), unlike this
            // method's own parameters. The reply type is Object because its body is never read.
            ResponseEntity<Object> responseEntity = httpService.doPost(url, new AthenaBasicHttpRequestHead(tenantId, locale, token),
                    JsonUtil.getJsonString(params), Object.class);
            // Only the status decides the result, so a 2xx reply whose body reports an error still
            // yields true.
            return responseEntity.getStatusCode().is2xxSuccessful();
        } catch (Exception e) {
            LOGGER.error("异常回报提交失败，入参:{}，错误信息：{}", JSON.toJSONString(params), e.getMessage());
            return false;
        }
    }
}
