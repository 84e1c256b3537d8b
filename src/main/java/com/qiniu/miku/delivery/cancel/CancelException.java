package com.qiniu.miku.delivery.cancel;

import com.qiniu.miku.delivery.exception.MikuException;

/**
 * The task was cancelled, or its Wi-Fi requirement was not met.
 */
public class CancelException extends MikuException {
    public CancelException(String msg) {
        super(msg);
    }
}
