/*
 * Holds one host's cached resolution: routing zones, rules and rewrite config from HTTP DNS, or
 * plain IP selectors from the system resolver, with an absolute expiry in epoch milliseconds.
 */
package com.qiniu.miku.delivery.cache2;

import com.qiniu.miku.delivery.Offset;

import java.util.List;

final class DomainEntry {
    final String                     domain;
    final List<SelectorRegistry>  zones;
    final List<RouteRule>         rules;
    final UrlRewriteConfig        urlConfig;
    final Offset                  mediaThreshold;
    final long                       expiresAt;
    /**
     * Set only for resolver answers; when both this and zones are null, DomainCache redirects to
     * its backup cache.
     */
    final List<IpSelector>  ips;

    DomainEntry(
            String domain,
            List<SelectorRegistry> zones, List<RouteRule> rules,
            UrlRewriteConfig urlConfig, Offset mediaThreshold,
            List<IpSelector> ips, long expiresAt) {
        this.domain = domain;
        this.zones = zones;
        this.rules = rules;
        this.urlConfig = urlConfig;
        this.mediaThreshold = mediaThreshold;
        this.ips = ips;
        this.expiresAt = expiresAt;
    }

}
