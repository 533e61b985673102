/*
 * Builds the shared RestTemplate on a pooled Apache HttpClient. Each request passes through
 * AddSecurityTokenHeaderInterceptor, takes a connection from a pool sized by the maxTotal and
 * maxPerRoute properties, and is limited by three timeouts. Requests that get no HTTP response are
 * retried. The class also turns on Spring Retry annotations and async methods with class-based
 * proxies.
 */
package com.drarenor.smartdata.agiledataengine.core.config;

import java.util.Arrays;

import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.retry.annotation.EnableRetry;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.web.client.RestTemplate;

@EnableRetry
@Configuration
@EnableAsync(proxyTargetClass = true)
public class RestTemplateConfig {

    private static final Logger LOGGER = LoggerFactory.getLogger(RestTemplateConfig.class);

    @Value("${httpClientMaxTotal}")
    private int maxTotal;

    @Value("${httpClientMaxPerRoute}")
    private int maxPerRoute;

    @Value("${httpClientRequestTimeOutMilliSecond}")
    private int requestTimeOutMilliSecond;

    @Value("${httpClientConnectTimeOutMilliSecond}")
    private int connectTimeOutMilliSecond;

    @Value("${httpClientSocketTimeOutMilliSecond}")
    private int socketTimeOutMilliSecond;

    /**
     * Upper bound on the execution count for which a NoHttpResponseException is retried.
     */
    private static final int MAX_RETRY = 5;

    @Bean
    public RestTemplate restTemplate() {
        // httpRequestFactory is a plain private method, so each call of this bean method builds a
        // new client around the shared connection manager.
        RestTemplate restTemplate = new RestTemplate(httpRequestFactory());
        ClientHttpRequestInterceptor interceptor=new AddSecurityTokenHeaderInterceptor();
        restTemplate.setInterceptors(Arrays.asList(interceptor));
        return restTemplate;
    }

    private ClientHttpRequestFactory httpRequestFactory() {
        return new HttpComponentsClientHttpRequestFactory(httpClient());
    }

    private HttpClient httpClient() {
        // Called through the configuration proxy, so the pool sized here is the same instance as
        // the httpClientConnectionManager bean.
        PoolingHttpClientConnectionManager connectionManager = getConnectionManager();
        connectionManager.setMaxTotal(maxTotal);
        connectionManager.setDefaultMaxPerRoute(maxPerRoute);
        // Socket timeout limits waiting for data, connect timeout limits opening the TCP
        // connection, and connection request timeout limits waiting for a free pooled connection.
        RequestConfig requestConfig = RequestConfig.custom().setSocketTimeout(socketTimeOutMilliSecond)
                .setConnectTimeout(connectTimeOutMilliSecond).setConnectionRequestTimeout(requestTimeOutMilliSecond)
                .build();
        return HttpClientBuilder.create().setDefaultRequestConfig(requestConfig).setConnectionManager(connectionManager).setRetryHandler((exception, executionCount, context) -> {
            // Only NoHttpResponseException is retried; executionCount starts at 1, so with
            // MAX_RETRY 5 a request can run up to 6 times, and any other IOException is not
            // retried.
            if (exception instanceof NoHttpResponseException && executionCount <= MAX_RETRY) {
                LOGGER.error("[HttpClient]No response from server on " + executionCount + " call");
                return true;
            }
            return false;
        }).build();
    }

    @Bean(value = "httpClientConnectionManager")
    public PoolingHttpClientConnectionManager getConnectionManager() {
        return new PoolingHttpClientConnectionManager();
    }
}
