package com.qiniu.miku.delivery;

/**
 * Supplied through Config.cacheURL and passed by create() into DomainCache.create.
 */
public interface CacheURL {
    /**
     * 缓存 URL 生成回调：传入原始 URL，返回资源的缓存地址
     */
    String cacheURLFn(String originURL);
}
