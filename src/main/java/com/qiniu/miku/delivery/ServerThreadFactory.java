/*
 * Creates plain threads named "MikuDelivery-Server-Thread-N", where N counts up from 1 per
 * factory.
 */
package com.qiniu.miku.delivery;

import java.util.concurrent.ThreadFactory;

final class ServerThreadFactory implements ThreadFactory {

    private int count = 0;

    @Override
    public Thread newThread(Runnable r) {
        count++;
        Thread thread = new Thread(r);
        thread.setName("MikuDelivery-Server-Thread-" + count);
        return thread;
    }
}
