package com.drarenor.iam;

import com.alibaba.fastjson.JSON;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the maker's IAM SDK: sends the call's parameters as JSON to its URL and answers
 * the status and body.
 */
public final class IAMService {

    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    private IAMService() {
    }

    public static Object invoke(ServiceModel model) throws Exception {
        String body = JSON.toJSONString(model.getParams());
        HttpRequest request = HttpRequest.newBuilder(URI.create(model.getInvokeURL()))
                .header("Content-Type", "application/json")
                .method(String.valueOf(model.getRequestMethod()), HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8))
                .build();
        HttpResponse<String> response = CLIENT.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        return new HttpResponseModel(response.statusCode(), response.body());
    }
}
