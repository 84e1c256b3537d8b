package com.qiniu.miku.delivery;

/**
 * Supplied through Config.resolver and passed by create() into DomainCache.create.
 */
public interface DNSResolver {
    /**
     * 传入需要进行 DNS 解析的域名，使用户预设的解析能力进行解析
     */
    ResolveResult resolve(String host);
}
