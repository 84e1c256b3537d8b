package com.qiniu.miku.delivery;

import java.util.concurrent.ThreadFactory;

final class ClientThreadFactory implements ThreadFactory {

    private int count = 0;

    @Override
    public Thread newThread(Runnable r) {
        // Numbers threads from 1 in creation order, e.g. MikuDelivery-Client-Thread-1.
        count++;
        Thread thread = new Thread(r);
        thread.setName("MikuDelivery-Client-Thread-" + count);
        return thread;
    }
}
