/*
 * Holds a single mutable long offset, writable within this package.
 */
package com.qiniu.miku.delivery;

/**
 * 偏移量容器
 */
public final class Offset {

    long offset;

    public Offset(long offset) {
        this.offset = offset;
    }
}
