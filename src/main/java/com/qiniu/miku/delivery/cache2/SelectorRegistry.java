package com.qiniu.miku.delivery.cache2;

import java.util.HashMap;

/**
 * 筛选器注册表
 */
public final class SelectorRegistry {

    final HashRing config;
    final HashMap<String, IpSelector> selectors;

    /**
     * The map is kept as passed, not copied, so outside changes show here.
     */
    public SelectorRegistry(HashRing config, HashMap selectors) {
        this.config = config;
        this.selectors = selectors;
    }
}
