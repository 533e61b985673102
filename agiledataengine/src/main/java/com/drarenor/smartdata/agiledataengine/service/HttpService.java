/*
 * HTTP client contract built on Spring's ResponseEntity. The GET and POST overloads differ in
 * whether they take a request head and a map or JSON body. They also differ in whether the
 * response type is a Class or a ParameterizedTypeReference, which keeps generic types such as List
 * of a model intact.
 */
package com.drarenor.smartdata.agiledataengine.service;

import com.drarenor.smartdata.agiledataengine.model.AthenaBasicHttpRequestHead;

import java.util.Map;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.ResponseEntity;

public interface HttpService {
    <T> ResponseEntity<T> doGet(String path, Class<T> type);

    <T> ResponseEntity<T> doGet(String path, ParameterizedTypeReference<T> type);

    <T> ResponseEntity<T> doGet(String uri, AthenaBasicHttpRequestHead head, Map<String, ?> data, Class<T> type);

    <T> ResponseEntity<T> doGet(String uri, AthenaBasicHttpRequestHead head, Map<String, ?> data, ParameterizedTypeReference<T> type);

    <T> ResponseEntity<T> doGet(String uri, AthenaBasicHttpRequestHead head, ParameterizedTypeReference<T> type);

    <T> ResponseEntity<T> doPost(String uri, AthenaBasicHttpRequestHead head, Map<String, ?> data, Class<T> type);

    <T> ResponseEntity<T> doPost(String uri, AthenaBasicHttpRequestHead head, String json, Class<T> type);

    /**
     * Unlike the typed overloads, this one takes the body as any Object with a raw Class and
     * returns a raw Map.
     */
    Map doPostForEntity(String path, AthenaBasicHttpRequestHead head, Object data, Class clazz);

    <T> ResponseEntity<T> doPost(String uri, AthenaBasicHttpRequestHead head, String json, ParameterizedTypeReference<T> type);

    <T> ResponseEntity<T> doPost(String uri, AthenaBasicHttpRequestHead head, Map<String, ?> data, ParameterizedTypeReference<T> type);

    <T> ResponseEntity<T> doPost(String uri, AthenaBasicHttpRequestHead head, ParameterizedTypeReference<T> type);

    <T> ResponseEntity<T> doPost(String uri, AthenaBasicHttpRequestHead head, Class<T> type);
    <T> ResponseEntity<T> doPost(String path, ParameterizedTypeReference<T> type);

    /**
     * This overload skips ResponseEntity. Headers come in as a plain string map, the body as a
     * string, and the response as a String.
     */
    String doPost(String url, Map<String,String> headerMap , String paramMap);
}
