package com.qiniu.miku.delivery;

/**
 * 下载范围 [start, end)；end 为 -1 表示直到文件末尾，保存为 Long.MAX_VALUE
 */
public class Range {
    public long start;
    public long end;

    public Range(long start, long end) {
        this.start = start;
        this.end = end == -1 ? Long.MAX_VALUE : end;
    }

    /**
     * "start-end", the form the cache stores and reads back with (\d+).(\d+).
     */
    @Override
    public String toString() {
        return start + "-" + end;
    }
}
