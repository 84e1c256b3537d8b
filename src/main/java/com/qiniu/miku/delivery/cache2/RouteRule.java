package com.qiniu.miku.delivery.cache2;

import java.util.ArrayList;

/**
 * 路由规则
 *
 * <p>每条规则包含匹配模式、服务比例和目标分组列表。
 *
 * <pre>
 * Rule {
 *   pattern      -- 路径匹配模式
 *   serviceRate  -- 服务比例
 *   groups[]     -- { groupIndex, weight, splitN }
 * }
 * </pre>
 */
public final class RouteRule {

    /**
     * Filled by HttpDnsResolver.parseConfig from "pattern", "servicerate" and "groups". Each
     * target comes from "groupidx", "weight" and "splitn".
     */
    String pattern;
    float serviceRate;
    ArrayList<RuleTarget> groups;

    /**
     * 规则目标 — 一条规则可指向多个分组
     */
    public static final class RuleTarget {
        int groupIndex;  // 分组下标
        int weight;      // 该分组的权重
        int splitN;      // 拆分数
    }
}
