package com.qiniu.miku.delivery;

/**
 * Options read once by MikuDeliveryClient.create; a null Config means all defaults.
 */
public class Config {
    private static final int DEFAULT_WORKERS = 8;
    /**
     * 线程池 worker 数目，默认 8 个
     */
    public int workers = DEFAULT_WORKERS;
    /**
     * 缓存条目控制
     */
    public CacheConfig cacheConfig;
    /**
     * cacheURL 生成回调
     */
    public CacheURL cacheURL;
    /**
     * 自定义域名解析
     */
    public DNSResolver resolver;
    /**
     * 是否使用 HTTP DNS 解析
     */
    public boolean httpDNS;
}
