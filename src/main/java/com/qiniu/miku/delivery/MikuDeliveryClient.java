/*
 * Builds and owns the download client: create checks the app credentials, opens the disk cache,
 * starts stats logging, and wires an HttpClient, a DomainCache and a RangeFetcher to a fixed-size
 * thread pool. Tasks made by createTask call back into acquireLoader when started. acquireLoader
 * rewrites the URL through the domain cache and hands the task to a CachedFileLoader shared by
 * every task with the same rewritten URL. The closed flag gates close, clearCache, makeProxyURL
 * and acquireLoader; createTask does not check it, so a closed client fails only when the task
 * starts.
 */
package com.qiniu.miku.delivery;

import android.content.Context;
import android.text.TextUtils;

import com.qiniu.miku.delivery.cache.DiskCache;
import com.qiniu.miku.delivery.cache2.DomainCache;
import com.qiniu.miku.delivery.core.DefaultLogger;
import com.qiniu.miku.delivery.exception.MikuException;
import com.qiniu.miku.delivery.util.HttpHeaderParser;
import com.qiniu.miku.delivery.util.MikuLog;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MikuDeliveryClient {
    private final Context appContext;
    private final DiskCache cache;
    private final RangeFetcher dispatcher;
    private final DomainCache domainCache;
    /**
     * Keyed by the rewritten cache URL, so tasks whose URLs rewrite to the same address share one
     * loader.
     */
    private final ConcurrentHashMap<String, CachedFileLoader> loaders;
    private final TokenRegistry proxyServer;
    private final boolean httpDNS;
    private final ThreadPoolExecutor executor;
    /**
     * Volatile so a close on one thread is seen by tasks starting on other threads.
     */
    private volatile boolean closed = false;

    MikuDeliveryClient(Context context, DiskCache cache, RangeFetcher dispatcher, DomainCache domainCache, boolean httpDNS, ThreadPoolExecutor executor) {
        // Keeps the application context rather than the caller's context, which may be
        // shorter-lived.
        this.appContext = context.getApplicationContext();
        this.cache = cache;
        this.dispatcher = dispatcher;
        this.domainCache = domainCache;
        this.httpDNS = httpDNS;
        this.loaders = new ConcurrentHashMap<>();
        this.executor = executor;
        // The registry receives this client, so it is created after every other field has been
        // assigned.
        this.proxyServer = new TokenRegistry(this);
    }

    /**
     * 创建 Client 对缓存资源进行管理
     * @param context   应用 Context
     * @param appID     SDK 用户业务 ID，用以统计
     * @param appSalt   SDK 用户业务用以唯一标识的 Salt 值，用以统计
     * @param config    配置项参数
     * @return          Client 对象
     */
    public static MikuDeliveryClient create(Context context, String appID, String appSalt, Config config) {
        // Missing credentials make create return null instead of throwing, so callers must check
        // the result.
        if (TextUtils.isEmpty(appID) || TextUtils.isEmpty(appSalt)) {
            MikuLog.error("MikuDeliveryClient", "Invalid authorization params, check appID & appSalt please!");
            return null;
        }
        // Defaults are written into the caller's config object in place: a null config gets 8
        // workers, and a missing cacheConfig becomes size 0 with a null directory and name, whose
        // handling is left to DiskCache.open.
        if (config == null) {
            config = new Config();
        }
        if (config.cacheConfig == null) {
            config.cacheConfig = new CacheConfig(0, null, null);
        }
        DiskCache cache = DiskCache.open(context, config.cacheConfig.dir,
                config.cacheConfig.dbName, config.cacheConfig.cacheSize);
        if (cache == null) {
            MikuLog.error("MikuDeliveryClient", "create client failed, cache open error!");
            return null;
        }
        // 开启埋点统计
        DefaultLogger.init(context, appID, appSalt, context.getFilesDir().getPath());
        // Stats logging and the network stack are set up only after the cache has opened, so a
        // failed create returns before reaching them.
        HttpClient connector = new HttpClient(context.getApplicationContext());
        DomainCache domainCache = DomainCache.create(cache, appID, appSalt, config.resolver, config.cacheURL);
        RangeFetcher fetcher = RangeFetcher.create(connector, domainCache);

        // Core and maximum size both equal workers, so the pool stays fixed. The
        // PriorityBlockingQueue has no comparator, so queued Runnables must be Comparable for
        // their ordering.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(config.workers, config.workers,
                0L, TimeUnit.SECONDS,
                new PriorityBlockingQueue<Runnable>(), new ClientThreadFactory());

        return new MikuDeliveryClient(context, cache, fetcher, domainCache,
                config.httpDNS, executor);
    }

    /**
     * 关闭 MikuDeliveryClient
     */
    public void close() {
        // A repeated close only logs and returns.
        if (closed) {
            MikuLog.error("MikuDeliveryClient", "MikuDeliveryClient has already closed!");
            return;
        }
        closed = true;
        // The proxy registry stops first. The pool is then shut down, which lets running work
        // finish but rejects new work. The cache closes last.
        this.proxyServer.stop();
        this.executor.shutdown();
        this.cache.close();
    }

    /**
     * 清理缓存文件
     */
    public void clearCache() {
        if (closed) {
            MikuLog.error("MikuDeliveryClient", "MikuDeliveryClient has already closed!");
            return;
        }
        // Only drops map entries, so loaders already held by running tasks are not stopped, while
        // later tasks get fresh loaders.
        this.loaders.clear();
        this.cache.clear();
        this.domainCache.clear();
    }

    /**
     * 创建资源下载 Task
     * @param url 资源 URL
     * @return 文件下载 Task
     */
    public Task createTask(String url) {
        // Whole resource with no custom expiry: the range becomes Range(0, -1) and the expiry
        // becomes 0.
        return createTask(url, null);
    }

    /**
     * 创建范围资源下载 Task
     * @param url   资源 URL
     * @param range range 对象
     * @return  文件下载 Task
     */
    public Task createTask(String url, Range range) {
        return createTask(url, range, 0);
    }

    /**
     * 创建范围资源下载 Task
     * @param url       资源 URL
     * @param range     range 对象
     * @param expiry    缓存自定义过期时间
     * @return  文件下载 Task
     */
    public Task createTask(String url, Range range, long expiry) {
        // A null range is replaced by Range(0, -1), the form the shorter overloads use for the
        // whole resource.
        if (range == null) {
            range = new Range(0, -1);
        }
        // 去除 URL 中 # 之后的片段
        int poundIndex = url.indexOf("#");
        if (poundIndex > 0) {
            url = url.substring(0, poundIndex);
        }
        return new Task(this, url, range, expiry);
    }

    /**
     * 生成资源的代理 URL
     *
     * @param url 资源 URL
     * @return 代理 URL
     */
    public String makeProxyURL(String url) {
        // Returns null once closed instead of a proxy URL.
        if (closed) {
            MikuLog.error("MikuDeliveryClient", "MikuDeliveryClient has already closed!");
            return null;
        }
        return proxyServer.register(url);
    }

    /**
     * Called from Task.start; a MikuException thrown here propagates out of start.
     */
    final CachedFileLoader acquireLoader(Task task) throws MikuException {
        if (closed) {
            throw new MikuException("MikuDeliveryClient has already closed!");
        }
        // 判断 host
        String cacheURL = "";
        try {
            // The prefix test accepts any URL beginning with "http", including "https". The
            // rewrite and the media threshold are both looked up with the task's original URL.
            if (HttpHeaderParser.getHost(task.getUrl()) != null && task.getUrl().startsWith("http")) {
                cacheURL = this.domainCache.rewriteUrl(task.getUrl());
                task.setMediaThreshold(this.domainCache.getMediaThreshold(task.getUrl()));
            } else {
                MikuLog.error("MikuDeliveryClient", "Invalid url!");
                throw new MikuException("Invalid url!");
            }
        } catch (MikuException exp) {
            task.exceptionOccurred(exp);
            task.reportStats();
            throw exp;
        }
        // putIfAbsent followed by get makes concurrent callers with the same key end up with one
        // loader. A new loader is constructed on every call, and it is discarded when the key
        // already exists.
        this.loaders.putIfAbsent(cacheURL, new CachedFileLoader(appContext, this));
        CachedFileLoader loader = this.loaders.get(cacheURL);
        // The loader gets the rewritten URL, not the task's original one.
        loader.serve(cacheURL, task);
        return loader;
    }

    final DiskCache getCache() {
        return this.cache;
    }

    final RangeFetcher getDispatcher() {
        return this.dispatcher;
    }

    final boolean isHttpDNS() {
        return this.httpDNS;
    }

    final ThreadPoolExecutor getExecutor() { return this.executor; }
}
