/*
 * Holds one process-wide LogReporter: the first init builds it from the given keys and log path,
 * later init calls are ignored, and getInstance throws until init has run.
 */
package com.qiniu.miku.delivery.core;

import android.content.Context;

import com.qiniu.miku.delivery.log.LogReporter;

public final class DefaultLogger {

    private static LogReporter logger;

    public static synchronized void init(Context context, final String ak, final String sk, String logPath) {
        if (logger != null) {
            return;
        }
        logger = LogReporter.create(context, ak, sk, logPath);
    }

    public static LogReporter getInstance() {
        if (logger != null) {
            return logger;
        }
        throw new RuntimeException(
                "Should invoke DefaultLogger.getInstance after MikuDeliveryClient.create!");
    }
}
