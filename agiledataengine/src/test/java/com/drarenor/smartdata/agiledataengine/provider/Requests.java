package com.drarenor.smartdata.agiledataengine.provider;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** The request bodies under src/test/resources/requests, as tenant T100 and the given user sends them. */
final class Requests {

    private Requests() {
    }

    static JSONObject load(String name, String userId) {
        try (InputStream in = Requests.class.getResourceAsStream("/requests/" + name)) {
            JSONObject body = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            body.put("tenantId", "T100");
            body.put("userId", userId);
            return body;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The rows of the first pull data of an answered snapshot. */
    static JSONArray rows(JSONObject answer) {
        return answer.getJSONObject("data").getJSONObject("context").getJSONArray("pullData")
                .getJSONObject(0).getJSONObject("data").getJSONArray("data");
    }
}
