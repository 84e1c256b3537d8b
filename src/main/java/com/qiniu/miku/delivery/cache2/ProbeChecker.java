package com.qiniu.miku.delivery.cache2;

/**
 * 探测回调接口 — 供外部注入 IP 可达性检测逻辑。
 */
public interface ProbeChecker {

    /**
     * 检测指定 IP 是否可达。
     *
     * @param host 逻辑 key
     * @param ip   待检测的 IP 地址
     * @return true 表示可达，false 表示不可达
     */
    boolean check(String host, String ip);
}
