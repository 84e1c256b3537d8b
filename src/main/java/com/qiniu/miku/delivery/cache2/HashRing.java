/*
 * Consistent-hash ring mapping string keys to hosts. Each host owns several points hashed from the
 * replica index prepended to its name with Murmur3. select finds the first point after the key's
 * hash and walks onward, collecting distinct hosts. Callers must rebuild sortedHashes from
 * hashToHost after adding hosts, because add does not update it.
 */
package com.qiniu.miku.delivery.cache2;

import com.qiniu.miku.delivery.core.Murmur3Hasher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.locks.ReentrantReadWriteLock;

final public class HashRing {

    final static class HashRingOptions {
    }

    private final HashMap<String, Integer> replicaCounts = new HashMap<String, Integer>();

    /**
     * On a hash collision the later host takes over the point.
     */
    HashMap<Long, String> hashToHost   = new HashMap<Long, String>();
    long                  version;
    /**
     * Replica count used when add is given no explicit count.
     */
    int                   replicas     = 43; // prime number

    ArrayList<Long>       sortedHashes = new ArrayList<Long>();

    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    private final Murmur3Hasher          hasher;

    public HashRing(HashRingOptions opt) {
        hasher = new Murmur3Hasher();
    }

    private void addReplicas(String host, int numberOfReplicas) {
        for (int i = 0; i < numberOfReplicas; i++) {
            hashToHost.put(hasher.hash(i + host), host);
        }
        replicaCounts.put(host, numberOfReplicas);
        version++;
    }

    final public void add(String host, int... replicas) {
        lock.writeLock().lock();
        try {
            // A host is added only once; later calls, even with another count, leave its points
            // unchanged.
            if (replicaCounts.containsKey(host)) {
                return;
            }

            int r = this.replicas;
            if (replicas.length > 0) {
                r = replicas[0];
            }
            addReplicas(host, r);
        } finally {
            lock.writeLock().unlock();
        }
    }

    final public String[] select(String key, int n) {
        lock.readLock().lock();
        ArrayList<String> hosts = new ArrayList<String>();

        try {

            if (hashToHost.size() == 0 || n <= 0) {
                return hosts.toArray(new String[0]);
            }

            // Clamping n to the number of distinct hosts that hold a point lets the walk below end
            // once every such host has been collected.
            int hostsOnRing = new HashSet<String>(hashToHost.values()).size();
            if (hostsOnRing < n) {
                n = hostsOnRing;
            }

            Long hash = hasher.hash(key);

            int start;
            for (start = 0; start < sortedHashes.size(); start++) {
                // Strictly greater: a key hashing exactly onto a point starts at the next point.
                if (sortedHashes.get(start) > hash) {
                    break;
                }
            }
            if (!(start < sortedHashes.size())) {
                start = 0;
            }

            // Walks clockwise with wraparound. Points 10(A), 20(B), 30(A) and key hash 25 give
            // start 30: A, then wrap to 10 (A again, skipped), then 20: B, so n=2 returns [A, B].
            for (int i = start; ; i++) {
                if (!(i < sortedHashes.size())) {
                    i = 0;
                }

                String addr = hashToHost.get(sortedHashes.get(i));

                if (!hosts.contains(addr)) {
                    hosts.add(addr);
                }

                if (hosts.size() == n) {
                    break;
                }
            }

        } finally {
            lock.readLock().unlock();
        }

        return hosts.toArray(new String[0]);
    }
}
