/*
 * Fetches a byte range over HTTP. It asks DomainCache for endpoints, tries each through the
 * HttpClient engine, and falls back to a request with no chosen IP using the URL's own host. Every
 * attempt gets a DownloadLog: failed attempts are logged at once, while a successful response's
 * log stays in metrics until finish logs and removes it. Callers therefore pair each response from
 * fetch with a finish call. Both the engine and the request must be the HttpClient types these
 * methods cast to.
 */
package com.qiniu.miku.delivery;

import android.text.TextUtils;

import com.qiniu.miku.delivery.cache2.DomainCache;
import com.qiniu.miku.delivery.core.Connector;
import com.qiniu.miku.delivery.core.DefaultLogger;
import com.qiniu.miku.delivery.core.Request;
import com.qiniu.miku.delivery.core.Response;
import com.qiniu.miku.delivery.exception.HttpException;
import com.qiniu.miku.delivery.log.DoLog;
import com.qiniu.miku.delivery.log.DownloadLog;
import com.qiniu.miku.delivery.util.HttpHeaderParser;
import com.qiniu.miku.delivery.util.SystemUtils;

import java.net.HttpURLConnection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * HTTP Range 拉取器
 * <p>
 * 构建 IP/Host/X-Miku-Agent 头，并将请求交给底层 {@link Connector} 进行网络拉取
 */
public final class RangeFetcher {

    /**
     * 底层 HTTP 客户端
     */
    private final Connector engine;

    /**
     * 域名/IP 选择器
     */
    private final DomainCache resolver;

    /**
     * Logs for successful responses, keyed by the response object, waiting for finish; getMetrics
     * lets callers read them first.
     */
    private final ConcurrentHashMap<Response, DownloadLog> metrics = new ConcurrentHashMap<>();

    /**
     * When not -1, this port replaces any port parsed from the IP.
     */
    private int preferredPort = -1;

    private RangeFetcher(Connector engine, DomainCache resolver) {
        this.engine = engine;
        this.resolver = resolver;
    }

    /**
     * 创建 RangeFetcher
     *
     * @param client   HTTP 客户端
     * @param resolver 域名/IP 选择器
     */
    public static RangeFetcher create(Connector client, DomainCache resolver) {
        return new RangeFetcher(client, resolver);
    }

    /**
     * 应用 IP/Host/X-Miku-Agent 头到请求
     *
     * @param request  请求对象
     * @param realIp   选择的 IP（可能带端口）
     * @param realHost 目标域名
     * @param withPort IP 是否可能带端口
     */
    private void applyHeaders(Request request, String realIp, String realHost, boolean withPort) {
        int port = -1;
        // IP 可能携带端口，需要拆分
        if (withPort && realIp.contains(":")) {
            int i = realIp.indexOf(":");
            port = Integer.parseInt(realIp.substring(i + 1));
            realIp = realIp.substring(0, i);
        }
        port = preferredPort == -1 ? port : preferredPort;
        HttpClient.HttpRequest httpRequest = (HttpClient.HttpRequest) request;
        httpRequest.setIp(realIp);
        httpRequest.setPort(port);
        httpRequest.addHeader("Host", realHost);
        httpRequest.addHeader("X-Miku-Agent", "miku-delivery-android/1.1.2");
    }

    /**
     * 执行请求，并进行基础日志与指标记录
     */
    private Response execute(Request request, DownloadLog metrics, boolean tryHlb) throws HttpException {
        Response response;
        try {
            // tConn is the time in seconds from the metrics timestamp, set in newMetrics, to the
            // moment the response arrived.
            response = ((HttpClient) engine).execute(request, tryHlb);
            metrics.tConn = (System.currentTimeMillis() - metrics.timestamp) / 1000.0f;
        } catch (HttpException e) {
            metrics.errorMessage = e.getClass().getSimpleName();
            metrics.errorDescription = e.getMessage();
            DefaultLogger.getInstance().log(metrics);
            throw e;
        }
        metrics.statusCode = response.getStatusCode();
        metrics.requestId = HttpHeaderParser.getRequestId(response.getHeaders());
        // Only 200 and 206 count as success. Any other status closes the body, logs at once and
        // throws, so a returned response always has one of those two codes.
        boolean isSuccess = response.getStatusCode() == HttpURLConnection.HTTP_OK || response.getStatusCode() == HttpURLConnection.HTTP_PARTIAL;
        if (isSuccess) {
            this.metrics.put(response, metrics);
        } else {
            SystemUtils.closeQuietly(response.getInputStream());
            HttpException e = new HttpException("Http status code error : " + response.getStatusCode());
            metrics.errorMessage = e.getClass().getSimpleName();
            metrics.errorDescription = e.getMessage();
            DefaultLogger.getInstance().log(metrics);
            throw e;
        }
        return response;
    }

    /**
     * 生成初始下载指标对象
     */
    private static DownloadLog newMetrics(Range range, String region, String taskId, String ftaskId, String dId, String domain, String ip, int times) {
        DownloadLog metrics = new DownloadLog();
        // A null region is stored as an empty string. retry records which attempt this is,
        // counting from 0 across endpoint tries and the fallback.
        metrics.eltId = region == null ? "" : region;
        metrics.timestamp = System.currentTimeMillis();
        metrics.taskId = taskId;
        metrics.ftaskId = ftaskId;
        metrics.dId = dId;
        metrics.domain = domain;
        metrics.ip = ip;
        metrics.rangeStart = range.start;
        metrics.rangeEnd = range.end;
        metrics.retry = times;
        return metrics;
    }

    /**
     * 创建一个请求对象，后续用于 {@link #fetch} 请求
     */
    public Request newRequest(String url) {
        return new HttpClient.HttpRequest(url);
    }

    /**
     * 执行一次 Range 拉取
     *
     * @param request 请求对象
     * @param range   请求分片范围
     * @param dLog    下载日志
     */
    public Response fetch(Request request, Range range, String taskId, String ftaskId, DoLog dLog, boolean tryHlb) throws HttpException {
        HttpClient.HttpRequest httpRequest = (HttpClient.HttpRequest) request;
        String host = httpRequest.getUrlHost();
        String url = httpRequest.getUrl();
        AtomicReference<Response> lastResponse = new AtomicReference<>();
        AtomicReference<HttpException> lastError = new AtomicReference<>();
        // Counts attempts across all endpoint callbacks and the fallback, so each log gets a
        // distinct retry number and lookup time is recorded only on the first callback.
        AtomicInteger times = new AtomicInteger(0);
        long lookupStart = System.currentTimeMillis();
        try {
            // 回调返回 true 表示请求成功
            resolver.selectEndpoint(url, tryHlb, (region, ip) -> {
                // An endpoint with a region is treated as cached: its IP may carry a port, and the
                // attempt is executed with tryHlb set.
                boolean cached = !TextUtils.isEmpty(region);
                if (times.get() == 0) {
                    dLog.tLookup = (System.currentTimeMillis() - lookupStart) / 1000.0f;
                }
                applyHeaders(httpRequest, ip, host, cached);
                DownloadLog metrics = newMetrics(range, region, taskId, ftaskId, dLog.id, host, ip, times.getAndAdd(1));
                try {
                    Response response = execute(httpRequest, metrics, cached);
                    lastError.set(null);
                    lastResponse.set(response);
                    return true;
                } catch (HttpException e) {
                    lastError.set(e);
                    return false;
                }
            });
        } catch (Exception e) {
            // Errors from endpoint selection are printed and swallowed, so the code below still
            // runs and tries the fallback.
            e.printStackTrace();
        }
        Response response = lastResponse.get();
        // 根据状态码决定是否需要以源站域名重试
        boolean needRetry = response == null ||
                response.getStatusCode() == 429 ||
                response.getStatusCode() == 404 ||
                response.getStatusCode() >= 500;
        if (needRetry) {
            // The fallback passes no IP and does not treat the endpoint as cached, leaving the
            // connection to the URL's own host.
            applyHeaders(httpRequest, null, host, false);
            response = execute(httpRequest, newMetrics(range, "", taskId, ftaskId, dLog.id, host, "", times.getAndAdd(1)), false);
            lastError.set(null);
            lastResponse.set(response);
        }
        // Throws any endpoint error still recorded; a successful attempt or the fallback clears it
        // first.
        if (lastError.get() != null) {
            throw lastError.get();
        }
        return lastResponse.get();
    }

    public DownloadLog getMetrics(Response response) {
        return metrics.get(response);
    }

    /**
     * 完成一次 Range 拉取，并写入日志
     */
    public void finish(Response response) {
        DownloadLog metrics = this.metrics.remove(response);
        if (metrics != null) {
            DefaultLogger.getInstance().log(metrics);
        }
    }
}
