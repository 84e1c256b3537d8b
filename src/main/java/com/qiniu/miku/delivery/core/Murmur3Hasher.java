/*
 * Computes the 32-bit MurmurHash3 (x86 variant, seed 0) of a string's UTF-8 bytes and returns it
 * as a non-negative long below 2^32.
 */
package com.qiniu.miku.delivery.core;

import java.nio.charset.StandardCharsets;

public final class Murmur3Hasher {

    public final long hash(String key) {
        int c1 = 0xcc9e2d51;
        int c2 = 0x1b873593;
        int r1 = 15;
        int r2 = 13;
        int m = 5;
        int n = 0xe6546b64;
        int h = 0;

        // Hashing UTF-8 bytes rather than chars makes results match other MurmurHash3 code given
        // the same bytes.
        byte[] bs = key.getBytes(StandardCharsets.UTF_8);
        int len = bs.length;

        // Bytes are read in little-endian 4-byte blocks: 6 bytes give one block and a 2-byte tail.
        int blocks = len >> 2;
        for (int i = 0; i < blocks; i++) {
            int offset = i << 2;
            int i1 = bs[offset] & 0xff;
            int i2 = (bs[offset + 1] & 0xff) << 8;
            int i3 = (bs[offset + 2] & 0xff) << 16;
            int i4 = (bs[offset + 3] & 0xff) << 24;

            int k = i1 | i2 | i3 | i4;

            k = k * c1;
            k = Integer.rotateLeft(k, r1);
            k *= c2;
            h ^= k;
            h = Integer.rotateLeft(h, r2);
            h = h * m + n;
        }

        int k1 = 0, tail = len - (blocks << 2);

        // Cases fall through so a 3-byte tail mixes all three bytes; a length that is a multiple
        // of 4 skips this step.
        switch (tail) {
            case 3:
                k1 ^= (bs[(blocks << 2) + 2] & 0xff) << 16;
            case 2:
                k1 ^= (bs[(blocks << 2) + 1] & 0xff) << 8;
            case 1:
                k1 ^= bs[blocks << 2] & 0xff;
                k1 = k1 * c1;
                k1 = Integer.rotateLeft(k1, r1);
                k1 *= c2;
                h ^= k1;
        }

        h ^= len;
        h ^= h >>> 16;
        h = h * 0x85ebca6b;
        h ^= h >>> 13;
        h = h * 0xc2b2ae35;
        h ^= h >>> 16;

        // Masking keeps the unsigned value, so an int result of -1 becomes 4294967295.
        return h & 0xffffffffL;
    }
}
