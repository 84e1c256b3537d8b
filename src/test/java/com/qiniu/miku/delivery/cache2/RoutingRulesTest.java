/*
 * Tests the routing pieces: Murmur3Hasher against fixed expected values, consistent-hash selection
 * on a HashRing, and IpSelector failover and blocking. The ring helper adds weighted hosts and
 * fills and sorts sortedHashes itself. IpSelector is driven through checkAndFailover with a probe
 * function, and its blockUntil field is checked.
 */
package com.qiniu.miku.delivery.cache2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.qiniu.miku.delivery.core.Murmur3Hasher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RoutingRulesTest {

    @Test
    public void murmur3MatchesKnownValues() {
        Murmur3Hasher hasher = new Murmur3Hasher();
        // Empty input hashes to 0.
        assertEquals(0L, hasher.hash(""));
        assertEquals(0x248bfa47L, hasher.hash("hello"));
        assertEquals(0x2e4ff723L, hasher.hash("The quick brown fox jumps over the lazy dog"));
        // A tail of bytes 0x80 and over, here the UTF-8 of e-acute.
        assertEquals(0x10110787L, hasher.hash("\u00e9"));
    }

    /** Built as DomainCache builds a group's ring. */
    private static HashRing ring(String... hosts) {
        HashRing ring = new HashRing(new HashRing.HashRingOptions());
        for (String host : hosts) {
            // Each host gets weight 3.
            ring.add(host, 3);
        }
        // Hash points are collected into sortedHashes and sorted here, after the adds, so select
        // can walk them in order.
        ring.sortedHashes.addAll(ring.hashToHost.keySet());
        Collections.sort(ring.sortedHashes);
        return ring;
    }

    @Test
    public void ringSelectsDistinctHostsStablyPerKey() throws Exception {
        HashRing ring = ring("a", "b", "c");

        String[] two = ring.select("bkt/video/1.mp4", 2);
        assertEquals(2, two.length);
        assertNotEquals(two[0], two[1]);
        // The same key selects the same hosts, in the same order, every time.
        assertArrayEquals(two, ring.select("bkt/video/1.mp4", 2));
        // Asking for 5 hosts from a 3-host ring returns all 3, each once.
        assertEquals(3, ring.select("bkt/video/1.mp4", 5).length);
        assertEquals(0, ring("x").select("k", 0).length);
        // An empty ring returns an empty array.
        assertEquals(0, new HashRing(new HashRing.HashRingOptions()).select("k", 1).length);
        // A host of weight 0 holds no point on the ring.
        HashRing withEmptyHost = ring("a");
        withEmptyHost.add("z", 0);
        // Runs on another thread with a 5-second limit, so a select that keeps searching for a
        // second host fails the test rather than hanging it.
        assertArrayEquals(new String[]{"a"},
                CompletableFuture.supplyAsync(() -> withEmptyHost.select("k", 2)).get(5, TimeUnit.SECONDS));
    }

    @Test
    public void selectorFailsOverToBackupThenBlocks() {
        List<String> probed = new ArrayList<>();
        IpSelector pair = new IpSelector("edge", new String[]{"127.0.0.1:80", "127.0.0.2:80"}, 1);
        // The probe records each address and reports healthy only on its second call, so the first
        // address fails, the backup is probed, and the call returns 0.
        assertEquals(0, pair.checkAndFailover((host, ip) -> probed.add(ip) && probed.size() == 2));
        assertEquals(2, probed.size());
        assertNotEquals(probed.get(0), probed.get(1));
        // A successful failover sets no block.
        assertEquals(0, pair.blockUntil.get());

        IpSelector single = new IpSelector("edge", new String[]{"127.0.0.3:80"}, 1);
        long before = System.currentTimeMillis();
        // With one address and every probe failing, the call returns -1 and sets blockUntil at
        // least 1000 ms ahead.
        assertEquals(-1, single.checkAndFailover((host, ip) -> false));
        assertTrue(single.blockUntil.get() >= before + 1000);
    }
}
