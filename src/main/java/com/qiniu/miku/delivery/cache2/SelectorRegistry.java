/*
 * Pairs a HashRing with a map of IpSelector objects by key, holding the references it is given.
 */
package com.qiniu.miku.delivery.cache2;

import java.util.HashMap;

/**
 * 筛选器注册表
 */
public final class SelectorRegistry {

    final HashRing ring;
    final HashMap<String, IpSelector> selectors;

    public SelectorRegistry(HashRing ring, HashMap<String, IpSelector> selectors) {
        this.ring = ring;
        this.selectors = selectors;
    }
}
