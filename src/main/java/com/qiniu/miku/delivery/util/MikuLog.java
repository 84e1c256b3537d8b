/*
 * Wraps android.util.Log so that every message goes under one fixed tag, with the caller's tag and
 * " : " prepended when it is non-empty. For example, info("Cache", "hit") logs "Cache : hit".
 */
package com.qiniu.miku.delivery.util;

import android.text.TextUtils;
import android.util.Log;

final public class MikuLog {
    private final static String TAG = "MikuDelivery";

    public static void info(final String tag, final String message) {
        Log.i(TAG, prefix(tag) + message);
    }

    public static void warn(final String tag, final String message) {
        Log.w(TAG, prefix(tag) + message);
    }

    public static void error(final String tag, final String message) {
        Log.e(TAG, prefix(tag) + message);
    }

    private static String prefix(final String tag) {
        String message = "";
        if (!TextUtils.isEmpty(tag)) {
            message += tag + " : ";
        }
        return message;
    }
}
