/*
 * IOException subtype that only passes its message, so IOException handlers catch it.
 */
package com.qiniu.miku.delivery.exception;

import java.io.IOException;

public class MikuIOException extends IOException {
    public MikuIOException(String msg) {
        super(msg);
    }
}
