/*
 * Carries the IP list and TTL that a DNSResolver returns for one host.
 */
package com.qiniu.miku.delivery;

import java.util.List;

public class ResolveResult {
    public List<String> IPs;
    public int TTL;
}
