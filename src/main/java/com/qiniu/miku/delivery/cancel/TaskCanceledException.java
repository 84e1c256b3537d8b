package com.qiniu.miku.delivery.cancel;

import com.qiniu.miku.delivery.exception.MikuIOException;

/**
 * Thrown while a cancelled task's bytes are checked; fetchRange turns it into a CancelException.
 */
public class TaskCanceledException extends MikuIOException {
    public TaskCanceledException() {
        super("Task has canceled");
    }
}
