/*
 * Checked exception, a MikuException subtype, that only carries a message.
 */
package com.qiniu.miku.delivery.exception;

public class CacheException extends MikuException{
    public CacheException(String msg) {
        super(msg);
    }
}
