/*
 * Creates plain threads named "MikuDelivery-Client-Thread-N", where N counts up from 1 per
 * factory; the atomic increment keeps numbers distinct across calling threads.
 */
package com.qiniu.miku.delivery;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

final class ClientThreadFactory implements ThreadFactory {

    private final AtomicInteger count = new AtomicInteger();

    @Override
    public Thread newThread(Runnable r) {
        Thread thread = new Thread(r);
        thread.setName("MikuDelivery-Client-Thread-" + count.incrementAndGet());
        return thread;
    }
}
