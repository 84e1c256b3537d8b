/*
 * Checked exception, a MikuException subtype, that only carries a message.
 */
package com.qiniu.miku.delivery.exception;

public class HttpException extends MikuException {
    public HttpException(String msg) {
        super(msg);
    }
}
