/*
 * Base checked exception that only passes its message to Exception.
 */
package com.qiniu.miku.delivery.exception;

public class MikuException extends Exception {
    public MikuException(String msg){
        super(msg);
    }
}
