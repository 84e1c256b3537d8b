/*
 * Holds a domain together with its list of IP strings; the list is stored and returned without
 * copying, so both sides see the same list.
 */
package com.qiniu.miku.delivery.log;

import java.util.List;

/**
 * 域名及其解析 IP 地址列表
 */
public final class DomainAddresses {
    private final String domain;
    private final List<String> ips;

    public DomainAddresses(String domain, List<String> ips) {
        this.domain = domain;
        this.ips = ips;
    }

    public final String getDomain() {
        return domain;
    }

    public final List<String> getIps() {
        return ips;
    }
}
