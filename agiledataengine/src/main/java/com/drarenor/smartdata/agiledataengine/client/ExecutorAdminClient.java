/*
 * Sends job add, update and remove requests to the xxl-job admin as URL-encoded form posts and
 * turns each JSON reply into a ReturnT. add and update flatten an XxlJobInfo through fastjson into
 * form fields, while remove sends only the id. All three go through post, which builds the target
 * URL and turns a failed HTTP call into a FAIL_CODE result instead of throwing, so callers check
 * the returned code rather than catch.
 */
package com.drarenor.smartdata.agiledataengine.client;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.smartdata.agiledataengine.pojo.request.xxl.XxlJobInfo;
import com.xxl.job.core.biz.model.ReturnT;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * The xxl-job admin's job API (cloud mode): form posts to /jobinfo/add, /jobinfo/update and
 * /jobinfo/remove of the first address in xxl.job.admin.addresses, answered as ReturnT
 * {"code","msg","content"}; add's content is the new job id.
 */
@Component
public class ExecutorAdminClient {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExecutorAdminClient.class);

    @Value("${xxl.job.admin.addresses}")
    private String adminAddresses;

    @Autowired
    private RestTemplate restTemplate;

    public ReturnT<String> add(XxlJobInfo jobInfo) {
        return post("/jobinfo/add", form(jobInfo));
    }

    public ReturnT<String> update(XxlJobInfo jobInfo) {
        return post("/jobinfo/update", form(jobInfo));
    }

    public ReturnT<String> remove(Integer id) {
        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("id", String.valueOf(id));
        return post("/jobinfo/remove", form);
    }

    /**
     * Only non-null properties are sent, each as its String.valueOf text, so a null property
     * leaves that field out of the form rather than posting "null". The keys are fastjson's
     * property names for XxlJobInfo.
     */
    private MultiValueMap<String, String> form(XxlJobInfo jobInfo) {
        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        ((JSONObject) JSON.toJSON(jobInfo)).forEach((key, value) -> {
            if (value != null) {
                form.add(key, String.valueOf(value));
            }
        });
        return form;
    }

    private ReturnT<String> post(String path, MultiValueMap<String, String> form) {
        // Only the first comma-separated address is used, trimmed, with any trailing slashes
        // stripped so the path joins with exactly one slash; for example "a/admin// , b" gives
        // "a/admin/jobinfo/add".
        String url = adminAddresses.split(",")[0].trim().replaceAll("/+$", "") + path;
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        try {
            JSONObject body = JSON.parseObject(restTemplate.postForObject(url, new HttpEntity<>(form, headers), String.class));
            // The content field carries the payload, such as the new job id for add, and is copied
            // as text.
            ReturnT<String> result = new ReturnT<>(body.getIntValue("code"), body.getString("msg"));
            result.setContent(body.getString("content"));
            LOGGER.info("xxl-job admin {} {}: {}", path, form, body);
            return result;
        } catch (RestClientException e) {
            // Only RestClientException is caught here; the logged url shows which admin address
            // was tried, and the caller gets FAIL_CODE with the exception message.
            LOGGER.error("xxl-job admin {} failed", url, e);
            return new ReturnT<>(ReturnT.FAIL_CODE, e.getMessage());
        }
    }
}
