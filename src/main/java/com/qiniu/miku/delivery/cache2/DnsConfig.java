package com.qiniu.miku.delivery.cache2;

import com.qiniu.miku.delivery.Offset;

import java.util.ArrayList;

/**
 * DNS 配置返回结果
 *
 * <p>包含 groups[] (分组拓扑)、rules[] (路由规则)、cacheKey (URL 重写) 和
 * mediaOptimization (媒体优化阈值)。
 */
public final class DnsConfig {

    /**
     * When groups is null, only ttl is set. The other fields are filled only together with groups.
     */
    String bucket;                        // bucket 名称
    ArrayList<ZoneRecord> groups;         // 分组拓扑
    ArrayList<RouteRule> rules;           // 路由规则
    UrlRewriteConfig cacheKey;            // CacheKey URL 重写配置
    Offset mediaOptimization;             // 媒体优化阈值
    int ttl;
}
