/*
 * Sends GET and POST requests through one injected RestTemplate and returns the responses. Most
 * overloads follow the same path: processHeaders builds headers from an
 * AthenaBasicHttpRequestHead, restTemplate.exchange sends the request, and checkResponse turns an
 * UNAUTHORIZED status into an exception. processHeaders throws CustomException when the head has
 * no tenant id, so such a request is never sent. Overloads without a head send no headers and pass
 * a fixed "zh_CN" locale, while doPostForEntity and the doPost taking a header map call neither
 * processHeaders nor checkResponse.
 */
package com.drarenor.smartdata.agiledataengine.service.impl;

import com.drarenor.smartdata.agiledataengine.exception.CustomException;
import com.drarenor.smartdata.agiledataengine.model.AthenaBasicHttpRequestHead;
import com.drarenor.smartdata.agiledataengine.service.HttpService;

import java.util.Map;

import lombok.SneakyThrows;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestTemplate;

@Service("httpService")
public class HttpServiceImpl implements HttpService {

    /**
     * Application token read from the iamApToken property; it is sent as digi-middleware-auth-app
     * on every request built by processHeaders.
     */
    @Value("${iamApToken}")
    private String appToken;

    /**
     * Shared by every request method here, so all of them use the same RestTemplate and its
     * configuration.
     */
    @Autowired
    private RestTemplate restTemplate;

    /**
     * 处理请求头
     *
     * @param athenaBasicHttpRequestHead
     * @return 请求头
     */
    private HttpHeaders processHeaders(String url, AthenaBasicHttpRequestHead athenaBasicHttpRequestHead) {
        // 组装Headers
        HttpHeaders httpHeaders = new HttpHeaders();
        // Core headers are set unconditionally, so any null value from the head is passed to
        // HttpHeaders.set as it is.
        httpHeaders.set("digi-middleware-auth-app", appToken);
        // The same user token goes out under two header names, digi-middleware-auth-user and
        // token.
        httpHeaders.set("digi-middleware-auth-user", athenaBasicHttpRequestHead.getUserToken());
        httpHeaders.set("token", athenaBasicHttpRequestHead.getUserToken());
        httpHeaders.set("client-agent", athenaBasicHttpRequestHead.getClientAgent());
        httpHeaders.set("locale", athenaBasicHttpRequestHead.getLocale());
        // String.valueOf always produces text here, so this header is never skipped, unlike the
        // optional ones below.
        httpHeaders.set("locally", String.valueOf(athenaBasicHttpRequestHead.getLocally()));

        // parseMediaType throws when the content type is empty or malformed, so the head must
        // carry a valid type such as "application/json".
        httpHeaders.setContentType(MediaType.parseMediaType(athenaBasicHttpRequestHead.getContentType()));

        // getTenantId throws instead of returning an empty value, so whenever this line completes,
        // routerKey is set.
        String tenantId = this.getTenantId(url, athenaBasicHttpRequestHead);
        if (StringUtils.hasLength(tenantId)) {
            httpHeaders.set("routerKey", tenantId);
        }

        // messageId and source are added only when non-empty, so blank values are left out of the
        // request instead of being sent empty.
        if (StringUtils.hasLength(athenaBasicHttpRequestHead.getMessageId())) {
            httpHeaders.set("messageId", athenaBasicHttpRequestHead.getMessageId());
        }
        if (StringUtils.hasLength(athenaBasicHttpRequestHead.getSource())) {
            httpHeaders.set("source", athenaBasicHttpRequestHead.getSource());
        }
        // getProxyToken maps an empty token to null, and the hasLength check then drops it, so
        // digi-proxy-token appears only with a real value.
        String proxyToken = this.getProxyToken(athenaBasicHttpRequestHead);
        if (StringUtils.hasLength(proxyToken)) {
            httpHeaders.set("digi-proxy-token", proxyToken);
        }
        return httpHeaders;
    }

    /**
     * Makes tenant id mandatory: with tenantId "" or null, a CustomException naming the url is
     * thrown before any request goes out.
     */
    private String getTenantId(String url, AthenaBasicHttpRequestHead athenaBasicHttpRequestHead) {
        String tenantId = athenaBasicHttpRequestHead.getTenantId();
        if (StringUtils.hasLength(tenantId)) {
            return tenantId;
        } else {
            throw new CustomException("API request header tenantId is empty! url：" + url);
        }
    }

    /**
     * Normalises an empty proxy token to null so callers need only one check.
     */
    private String getProxyToken(AthenaBasicHttpRequestHead athenaBasicHttpRequestHead) {
        String proxyToken = athenaBasicHttpRequestHead.getProxyToken();
        if (StringUtils.hasLength(proxyToken)) {
            return proxyToken;
        } else {
            return null;
        }
    }

    /**
     * HttpEntity.EMPTY sends neither headers nor a body, so no tenant id is required on this path.
     */
    public <T> ResponseEntity<T> doGet(String url, Class<T> clazz) {
        ResponseEntity<T> responseEntity = restTemplate.exchange(url, HttpMethod.GET, HttpEntity.EMPTY, clazz);
        this.checkResponse(url, responseEntity, "zh_CN");
        return responseEntity;
    }


    /**
     * Same as the Class variant, but a ParameterizedTypeReference keeps generic response types,
     * for example a list of objects, that a Class cannot express.
     */
    public <T> ResponseEntity<T> doGet(String url, ParameterizedTypeReference<T> responseType) {
        ResponseEntity<T> responseEntity = restTemplate.exchange(url, HttpMethod.GET, HttpEntity.EMPTY, responseType);
        this.checkResponse(url, responseEntity, "zh_CN");
        return responseEntity;
    }

    @Override
    public <T> ResponseEntity<T> doGet(String url, AthenaBasicHttpRequestHead athenaBasicHttpRequestHead, Map<String, ?> uriVariables, Class<T> clazz) {
        // 本次请求的entity
        HttpEntity<String> requestEntity = new HttpEntity<>(null, this.processHeaders(url, athenaBasicHttpRequestHead));
        // uriVariables fill named placeholders in the url; for example "/item/{id}" with the map
        // {id=5} becomes "/item/5".
        ResponseEntity<T> responseEntity = restTemplate.exchange(url, HttpMethod.GET, requestEntity, clazz, uriVariables);
        this.checkResponse(url, responseEntity, athenaBasicHttpRequestHead.getLocale());
        return responseEntity;
    }

    @Override
    public <T> ResponseEntity<T> doGet(String url, AthenaBasicHttpRequestHead athenaBasicHttpRequestHead, Map<String, ?> uriVariables, ParameterizedTypeReference<T> responseType) {
        // 本次请求的entity
        HttpEntity<String> requestEntity = new HttpEntity<>(null, this.processHeaders(url, athenaBasicHttpRequestHead));
        ResponseEntity<T> responseEntity = restTemplate.exchange(url, HttpMethod.GET, requestEntity, responseType, uriVariables);
        this.checkResponse(url, responseEntity, athenaBasicHttpRequestHead.getLocale());
        return responseEntity;
    }

    @Override
    public <T> ResponseEntity<T> doGet(String url, AthenaBasicHttpRequestHead athenaBasicHttpRequestHead, ParameterizedTypeReference<T> responseType) {
        // 本次请求的entity
        HttpEntity<String> requestEntity = new HttpEntity<>(null, this.processHeaders(url, athenaBasicHttpRequestHead));
        // No uriVariables are passed, so the url is used without named-placeholder values.
        ResponseEntity<T> responseEntity = restTemplate.exchange(url, HttpMethod.GET, requestEntity, responseType);
        this.checkResponse(url, responseEntity, athenaBasicHttpRequestHead.getLocale());
        return responseEntity;
    }

    /**
     * Although this is a POST, the entity body is null, so only the headers and the expanded URL
     * carry data.
     */
    public <T> ResponseEntity<T> doPost(String url, AthenaBasicHttpRequestHead athenaBasicHttpRequestHead, Map<String, ?> uriVariables, Class<T> clazz) {
        HttpEntity<String> requestEntity = new HttpEntity<>(null, this.processHeaders(url, athenaBasicHttpRequestHead));
        ResponseEntity<T> responseEntity = restTemplate.exchange(url, HttpMethod.POST, requestEntity, clazz, uriVariables);
        this.checkResponse(url, responseEntity, athenaBasicHttpRequestHead.getLocale());
        return responseEntity;
    }

    @Override
    public <T> ResponseEntity<T> doPost(String url, AthenaBasicHttpRequestHead athenaBasicHttpRequestHead, String bodyPayload, Class<T> clazz) {
        // The string body is sent unchanged with the content type taken from the head, so the
        // caller must serialise it to match that type.
        HttpEntity<String> requestEntity = new HttpEntity<>(bodyPayload, this.processHeaders(url, athenaBasicHttpRequestHead));
        ResponseEntity<T> responseEntity = restTemplate.exchange(url, HttpMethod.POST, requestEntity, clazz);
        this.checkResponse(url, responseEntity, athenaBasicHttpRequestHead.getLocale());
        return responseEntity;
    }

    @Override
    public Map doPostForEntity(String url, AthenaBasicHttpRequestHead athenaBasicHttpRequestHead, Object bodyPayload, Class clazz) {
        // Unlike the other overloads, the body may be any object, which RestTemplate converts
        // using the content type set in processHeaders.
        HttpEntity<Object> requestEntity = new HttpEntity<>(bodyPayload, this.processHeaders(url, athenaBasicHttpRequestHead));
        // postForObject returns only the body, and no status check runs; if clazz does not produce
        // a Map, this cast throws ClassCastException.
        return (Map) restTemplate.postForObject(url,requestEntity,clazz);
    }

    @Override
    public <T> ResponseEntity<T> doPost(String url, AthenaBasicHttpRequestHead athenaBasicHttpRequestHead, String bodyPayload, ParameterizedTypeReference<T> responseType) {
        HttpEntity<String> requestEntity = new HttpEntity<>(bodyPayload, this.processHeaders(url, athenaBasicHttpRequestHead));
        ResponseEntity<T> responseEntity = restTemplate.exchange(url, HttpMethod.POST, requestEntity, responseType);
        this.checkResponse(url, responseEntity, athenaBasicHttpRequestHead.getLocale());
        return responseEntity;
    }

    public <T> ResponseEntity<T> doPost(String url, AthenaBasicHttpRequestHead athenaBasicHttpRequestHead, Map<String, ?> uriVariables, ParameterizedTypeReference<T> responseType) {
        HttpEntity<String> requestEntity = new HttpEntity<>(null, this.processHeaders(url, athenaBasicHttpRequestHead));
        ResponseEntity<T> responseEntity = restTemplate.exchange(url, HttpMethod.POST, requestEntity, responseType, uriVariables);
        this.checkResponse(url, responseEntity, athenaBasicHttpRequestHead.getLocale());
        return responseEntity;
    }

    public <T> ResponseEntity<T> doPost(String url, AthenaBasicHttpRequestHead athenaBasicHttpRequestHead, ParameterizedTypeReference<T> responseType) {
        HttpEntity<String> requestEntity = new HttpEntity<>(null, this.processHeaders(url, athenaBasicHttpRequestHead));
        ResponseEntity<T> responseEntity = restTemplate.exchange(url, HttpMethod.POST, requestEntity, responseType);
        this.checkResponse(url, responseEntity, athenaBasicHttpRequestHead.getLocale());
        return responseEntity;
    }

    public <T> ResponseEntity<T> doPost(String url, AthenaBasicHttpRequestHead athenaBasicHttpRequestHead, Class<T> clazz) {
        HttpEntity<String> requestEntity = new HttpEntity<>(null, this.processHeaders(url, athenaBasicHttpRequestHead));
        ResponseEntity<T> responseEntity = restTemplate.exchange(url, HttpMethod.POST, requestEntity, clazz);
        this.checkResponse(url, responseEntity, athenaBasicHttpRequestHead.getLocale());
        return responseEntity;
    }

    /**
     * SneakyThrows lets this method throw the checked Exception below without declaring it, so
     * callers receive it unchecked.
     */
    @SneakyThrows
    private void checkResponse(String url, ResponseEntity responseEntity, String locale) {
        //获取token的请求无需判断
        if (!url.contains("/oauth/oauth/token")) {
            // Requests to the token endpoint are exempt, so a 401 from a token request is returned
            // to the caller; for all other URLs it becomes an exception meaning "login expired".
            if (responseEntity.getStatusCode() == HttpStatus.UNAUTHORIZED) {
                throw new Exception("登录过期");
            }
        }
    }

    /**
     * Sends a POST with no headers and no body; the response is still checked with the fixed
     * "zh_CN" locale.
     */
    public <T> ResponseEntity<T> doPost(String url, ParameterizedTypeReference<T> responseType) {
        ResponseEntity<T> responseEntity = restTemplate.exchange(url, HttpMethod.POST, HttpEntity.EMPTY, responseType);
        this.checkResponse(url, responseEntity, "zh_CN");
        return responseEntity;
    }

    @Override
    public String doPost(String url, Map<String,String>header, String body) {
        HttpHeaders httpHeaders = new HttpHeaders();
        // set replaces any earlier value for the same header name, so each key in the map ends up
        // with exactly one value.
        header.forEach((k,v)->{
            httpHeaders.set(k,v);
        });
        HttpEntity<String> requestEntity = new HttpEntity<>(body, httpHeaders);
        ResponseEntity<String> responseEntity = restTemplate.exchange(url, HttpMethod.POST, requestEntity, String.class);
        // Only the body text is returned, so the caller never sees the status code or response
        // headers.
        return responseEntity.getBody();
    }
}
