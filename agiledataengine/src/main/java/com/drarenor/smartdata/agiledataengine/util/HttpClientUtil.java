/*
 * Sends GET and POST requests through Apache HttpClient and returns the response body as a string
 * only when the status equals the success constant, otherwise null. Clients are built lazily, one
 * per host part of the URL, and cached in a concurrent map. Every cached client shares the single
 * pooling connection manager made on first use, so the total and per-route limits from
 * StaticConstant apply across all hosts. Each request gets its headers and three timeouts from
 * setHttpReqConfig and a retry handler. I/O failures are logged rather than thrown. parseErrorInfo
 * turns a JSON error body into an ErrorCodeDto.
 */
package com.drarenor.smartdata.agiledataengine.util;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.smartdata.agiledataengine.constant.CommonConstant;
import com.drarenor.smartdata.agiledataengine.constant.StaticConstant;
import com.drarenor.smartdata.agiledataengine.model.ErrorCodeDto;

import java.io.IOException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLHandshakeException;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Http请求工具类，基于Apache HttpClient封装(带连接池)
 */
public class HttpClientUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(HttpClientUtil.class);

    /**
     * Guards the creation of cached clients and of the shared connection manager in getHttpClient.
     */
    private static final Object SYNCLOCK = new Object();

    /**
     * Used both to encode the POST body and to decode every response body.
     */
    private static final String CHARSET = "UTF-8";

    private static final String METHOD_POST = "POST";

    private static final String METHOD_GET = "GET";

    /**
     * 按域名缓存的HttpClient
     */
    private static Map<String, CloseableHttpClient> httpClientPool = new ConcurrentHashMap<>();

    /**
     * Stays null until the first getHttpClient call. It is only assigned under SYNCLOCK, so all
     * clients end up on the same instance.
     */
    private static PoolingHttpClientConnectionManager connectionManager = null;

    private HttpClientUtil() {}

    private static HttpRequestRetryHandler getHttpRequestRetryHandler(final int retryCount) {
        // HttpClient consults this handler after an IOException. executionCount counts the
        // attempts made so far, starting at 1. With retryCount 3, a failure on attempts 1 to 3 is
        // retried and a failure on attempt 4 is not, so a request runs at most four times.
        return (exception, executionCount, context) -> {
            // 设置恢复策略，在发生异常时候将自动重试N次
            if (exception instanceof UnknownHostException) {
                // 未知主机，不重试
                return false;
            }
            // Unknown-host and TLS handshake failures fail at once, because repeating the attempt
            // would not change the outcome.
            if (exception instanceof SSLHandshakeException) {
                // 不要重试SSL握手异常
                return false;
            }

            return executionCount <= retryCount;
        };
    }

    /**
     * 创建HttpClient连接池管理器
     */
    private static void createHttpClientConnectionManager() {
        // The early return keeps a single manager for the whole process. The only caller holds
        // SYNCLOCK, so this check-then-create cannot race.
        if (null != connectionManager) {
            return;
        }

        PlainConnectionSocketFactory socketFactory = PlainConnectionSocketFactory.getSocketFactory();
        SSLConnectionSocketFactory sslSocketFactory = SSLConnectionSocketFactory.getSocketFactory();
        // Maps each URL scheme to a socket factory, so one pool can open both plain and TLS
        // connections. TLS uses the default SSL socket factory.
        Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create()
                .register("http", socketFactory)
                .register("https", sslSocketFactory).build();

        connectionManager = new PoolingHttpClientConnectionManager(registry);
        //连接池最大连接数
        connectionManager.setMaxTotal(StaticConstant.HTTP_MAXTOTAL);
        //每个路由最大连接数
        connectionManager.setDefaultMaxPerRoute(StaticConstant.HTTP_MAXPERROUTE);
    }

    /**
     * @param url 根据url中的域名获取HttpClient对象
     * @return
     */
    private static CloseableHttpClient getHttpClient(String url) {
        //根据域名获取连接池的HttpClient
        String domainName = url.split("/")[2];
        if (httpClientPool.get(domainName) == null) {
            synchronized (SYNCLOCK) {
                if (httpClientPool.get(domainName) == null) {
                    createHttpClientConnectionManager();
                    // Every per-host client is built on the shared connectionManager with a
                    // three-retry handler, so the clients differ only in their cache key.
                    CloseableHttpClient httpClient = HttpClients.custom().setConnectionManager(connectionManager).setRetryHandler(getHttpRequestRetryHandler(3)).build();
                    httpClientPool.put(domainName, httpClient);
                }
            }
        }

        // Reads the map again instead of keeping a local variable, because the client may have
        // been put there by another thread.
        return httpClientPool.get(domainName);
    }


    /**
     * 设置HttpRequestBase请求基本配置
     *
     * @param httpRequestBase HttpPost或HttpGet
     * @param headers         参数
     */
    private static void setHttpReqConfig(HttpRequestBase httpRequestBase, Map<String, String> headers) {
        //请求头
        if (CollectionUtil.isNotEmpty(headers)) {
            // setHeader replaces any header of the same name, so a key in the map overrides a
            // default header already on the request.
            for (Map.Entry<String, String> item : headers.entrySet()) {
                httpRequestBase.setHeader(item.getKey(), item.getValue());
            }
        }

        // RequestConfig takes these values in milliseconds: the wait for a pooled connection, the
        // TCP connect, and the wait between data packets.
        RequestConfig requestConfig = RequestConfig.custom()
                //设置从连接池获取连接实例的超时
                .setConnectionRequestTimeout(StaticConstant.HTTP_REQUEST_TIMEOUT)
                //设置连接超时
                .setConnectTimeout(StaticConstant.HTTP_CONNECT_TIMEOUT)
                //设置读取超时
                .setSocketTimeout(StaticConstant.HTTP_SOCKET_TIMEOUT)
                .build();
        httpRequestBase.setConfig(requestConfig);
    }

    /**
     * post请求，contentt-type：application/json
     *
     * @param url        地址
     * @param jsonParams 参数
     * @return
     */
    public static String doPost(String url, String jsonParams) {
        // The only header is a JSON Content-Type, so the two-argument form suits callers that need
        // no auth headers.
        Map<String, String> headerMap = new HashMap<>(1);
        headerMap.put("Content-Type", "application/json;charset=UTF-8");
        return HttpClientUtil.doPost(url, headerMap, jsonParams);
    }

    /**
     * post请求，content-type：application/json
     *
     * @param url        地址
     * @param headers    请求头参数
     * @param jsonParams 参数
     * @return
     */
    public static String doPost(String url, Map<String, String> headers, String jsonParams) {
        LOGGER.debug("httpClient post 请求url：{}", url);
        // 只记录请求头名称，避免token等敏感值写入日志
        LOGGER.debug("httpClient post 请求header：{}", headers == null ? null : headers.keySet());
        LOGGER.debug("httpClient post 请求入参：{}", jsonParams);

        HttpPost httppost = new HttpPost(url);
        String respContent = null;
        setHttpReqConfig(httppost, headers);
        CloseableHttpResponse response = null;
        try {
            // A blank or null body leaves the POST without an entity.
            if (StringUtil.isNotBlank(jsonParams)) {
                StringEntity postString = new StringEntity(jsonParams, CHARSET);
                httppost.setEntity(postString);
            }

            //获取post执行之后的http状态
            //创建HttpClientContext上下文
            HttpClientContext context = HttpClientContext.create();

            // A fresh context is made for each call. getHttpClient runs inside the try, so a
            // failure while building the client is caught below as well.
            response = HttpClientUtil.getHttpClient(url).execute(httppost, context);
            LOGGER.debug("[{}]post请求返回的http状态:{}", url, response.getStatusLine().getStatusCode());
            //返回200才是成功
            if (response.getStatusLine().getStatusCode() == CommonConstant.HTTP_STATUS_SUCCESS) {
                //获取返回的内容
                HttpEntity entity = response.getEntity();
                //获取返回的字符串
                respContent = EntityUtils.toString(entity, CHARSET);
                // Consuming the already-read entity marks the stream as done, so close below can
                // hand the connection back to the pool.
                EntityUtils.consume(entity);
            }
        } catch (Exception e) {
            // Catches every Exception, so callers cannot tell a failed request from a non-success
            // status: both give null.
            LOGGER.error("[{}]post请求失败:{}", url, e);
        } finally {
            try {
                if (null != response) {
                    // Closing in finally releases the pooled connection even when reading the body
                    // threw.
                    response.close();
                }
            } catch (IOException e) {
                LOGGER.error("[{}]post请求结束释放response对象异常:{}", url, e);
            }
        }

        LOGGER.debug("[{}]post请求返回的结果:{}", url, respContent);
        return respContent;
    }

    public static String doGet(String url) {
        // Passes no query parameters, so the request goes to the URL as given with the default
        // JSON Content-Type.
        return doGet(url, null);
    }

    /**
     * http get请求，默认content-type:application/json
     *
     * @param url   地址
     * @param param 参数
     * @return
     */
    private static String doGet(String url, Map<String, Object> param) {
        Map<String, String> headerMap = new HashMap<>(2);
        headerMap.put("Content-Type", "application/json;charset=UTF-8");
        return HttpClientUtil.doGet(url, headerMap, param);
    }

    /**
     * http get连接，content-type：application/json
     *
     * @param url     地址
     * @param headers 请求头
     * @param param   参数
     * @return
     */
    public static String doGet(String url, Map<String, String> headers, Map<String, Object> param) {
        LOGGER.debug("httpClient get 请求url：{}", url);
        // 只记录请求头名称，避免token等敏感值写入日志
        LOGGER.debug("httpClient get 请求header：{}", headers == null ? null : headers.keySet());
        //http参数
        if (CollectionUtil.isNotEmpty(param)) {
            StringBuilder sbParam = new StringBuilder();
            sbParam.append("?");
            for (Map.Entry<String, Object> entry : param.entrySet()) {
                sbParam.append(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8)).append("=")
                        .append(URLEncoder.encode(String.valueOf(entry.getValue()), StandardCharsets.UTF_8)).append("&");
            }
            url += sbParam;
        }

        HttpGet httpget = new HttpGet(url);
        setHttpReqConfig(httpget, headers);
        CloseableHttpResponse response = null;

        String respContent = null;

        // Only IOException is caught below, so a runtime exception from building the client or
        // executing the request reaches the caller.
        try {
            // Uses the URL with the query string appended, and that URL also picks the cached
            // client.
            response = HttpClientUtil.getHttpClient(url).execute(httpget, HttpClientContext.create());
            LOGGER.debug("[{}]get请求返回的http状态:{}", url, response.getStatusLine().getStatusCode());
            if (response.getStatusLine().getStatusCode() == CommonConstant.HTTP_STATUS_SUCCESS) {
                HttpEntity entity = response.getEntity();
                respContent = EntityUtils.toString(entity, CHARSET);
                EntityUtils.consume(entity);
            }
        } catch (IOException e) {
            LOGGER.error("[{}]get请求异常:{}", url, e);
        } finally {
            try {
                if (null != response) {
                    response.close();
                }
            } catch (IOException e) {
                LOGGER.error("[{}]get请求结束释放response对象异常:{}", url, e);
            }
        }

        LOGGER.debug("[{}]get请求返回的结果:{}", url, respContent);
        return respContent;
    }

    /**
     * 转换错误报文
     * @param message
     * @return
     */
    public static ErrorCodeDto parseErrorInfo(String message) {
        // The message is parsed once for each field. Malformed JSON raises fastjson's parse
        // exception to the caller, and a null parse result leaves both fields null.
        String errorCode = Optional.ofNullable(JSONObject.parseObject(message)).map(m -> m.getString("errorCode")).orElse(null);
        String errorMessage = Optional.ofNullable(JSONObject.parseObject(message)).map(m -> m.getString("errorMessage")).orElse(null);
        // Both fields must be non-empty: {"errorCode":"E1"} on its own returns null.
        if(StringUtils.isNotEmpty(errorCode) && StringUtils.isNotEmpty(errorMessage)) {
            return new ErrorCodeDto(errorCode, errorMessage);
        }
        return null;
    }

}
