/*
 * Probes one address of a host through a caller-supplied ProbeChecker, rotating round-robin
 * through the address list and trying one backup address when the first probe fails. The shared
 * counter advances on every pick, so successive calls spread over the addresses. When both probes
 * fail, blockUntil is set to the current time plus blockMillis.
 */
package com.qiniu.miku.delivery.cache2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

/**
 * IP 筛选器
 */
public final class IpSelector {

    private final String host;
    /**
     * Starts at -1 so the first increment gives index 0.
     */
    private final AtomicLong counter = new AtomicLong(-1);
    private final ArrayList<String> ips;
    final int weight;
    private final long blockMillis;
    /**
     * Epoch milliseconds; 0 means no block has been set.
     */
    final AtomicLong blockUntil = new AtomicLong(0);

    public IpSelector(String host, String[] ips, int weight) {
        this.host = host;
        this.ips = new ArrayList<>(Arrays.asList(ips));
        this.weight = weight;
        // The block window is fixed at 1000 ms.
        this.blockMillis = 1_000;
    }

    /**
     * With one address there is no backup, so a backup request gets index -1. With three
     * addresses, a first main pick gives index 0 and the following backup pick gives 1.
     */
    private Candidate pickIp(int backupIndex) {
        if (this.ips.size() == 1) {
            if (backupIndex < 0) {
                return new Candidate(this.ips.get(0), 0);
            }
            return new Candidate("", -1);
        }
        int index = (int) (this.counter.addAndGet(1) % this.ips.size());
        if (index == backupIndex) {
            index = (int) (this.counter.addAndGet(1) % this.ips.size());
        }
        return new Candidate(this.ips.get(index), index);
    }

    /**
     * 检测主 IP 是否可达，不可达时检测备用 IP；均不可达时在 blockMillis 内标记为阻塞。
     *
     * @param probe 探测回调
     * @return 0 表示主 IP 或备用 IP 可用，-1 表示均不可用
     */
    public final int checkAndFailover(ProbeChecker probe) {
        int result = 0;
        Candidate main = pickIp(-1);

        // 调用探测回调验证主 IP
        if (probe.check(this.host, main.ip)) {
            return result;
        }

        // 主 IP 探测失败，尝试备用
        Candidate backup = pickIp(main.index);
        // An index below zero means a single address, so the check fails without a second probe.
        if (backup.index < 0 || !probe.check(this.host, backup.ip)) {
            // 备用也不可用
            result = -1;
        }

        if (result != 0) {
            this.blockUntil.set(System.currentTimeMillis() + this.blockMillis);
        }

        return result;
    }

    private static final class Candidate {

        public String ip;
        public int index;

        public Candidate(String ip, int index) {
            this.ip = ip;
            this.index = index;
        }
    }
}
