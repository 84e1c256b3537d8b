/*
 * Resolves a domain through InetAddress into a ResolveResult of textual addresses. Returns null
 * when the host is unknown or yields no addresses.
 */
package com.qiniu.miku.delivery.cache2;

import com.qiniu.miku.delivery.DNSResolver;
import com.qiniu.miku.delivery.ResolveResult;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

final public class SystemDnsResolver implements DNSResolver {

    @Override
    public ResolveResult resolve(String domain) {
        InetAddress[] addresses = null;
        try {
            addresses = InetAddress.getAllByName(domain);
        } catch (UnknownHostException e) {
            e.printStackTrace();
            return null;
        }
        if (addresses == null) {
            return null;
        }
        if (addresses.length <= 0) {
            return null;
        }

        ResolveResult result = new ResolveResult();
        ArrayList<String> ips = new ArrayList<String>();
        for (InetAddress address : addresses) {
            ips.add(address.getHostAddress());
        }

        result.IPs = ips;
        // default ttl
        result.TTL = 3600;

        return result;
    }

}
