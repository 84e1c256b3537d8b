/*
 * Maps sequential numeric tokens to config strings and owns the local server that resolves them.
 * Constructing it starts the server. register returns a local URL ending in the token, and lookup
 * turns a request path back into its config.
 */
package com.qiniu.miku.delivery;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 本地 HTTP 服务使用的 Token 注册表，用于将 URL token 转成具体任务。
 */
final class TokenRegistry {

    private final ConcurrentHashMap<String, String> tokens = new ConcurrentHashMap<>();
    private final LocalHttpServer server;
    private final String baseUrl;
    private final AtomicInteger counter = new AtomicInteger(0);

    public TokenRegistry(MikuDeliveryClient client) {
        this.server = new LocalHttpServer(this, client);
        server.start();
        this.baseUrl = server.getAddress() + "/";
    }

    /**
     * 注册一个 token 及其对应的任务配置，返回本地 URL。
     */
    public String register(String config) {
        // Ids start at 1, so the first call returns the server address plus "/1". An unregistered
        // token makes lookup return null.
        int id = counter.addAndGet(1);
        tokens.put(String.valueOf(id), config);
        return baseUrl + id;
    }

    /**
     * 根据 token 查询任务配置。
     */
    public String lookup(String token) {
        return tokens.get(token);
    }

    public void stop() {
        server.stop();
    }
}
