/*
 * Represents one download request created by MikuDeliveryClient.createTask. The caller sets
 * priority and the Wi-Fi requirement, then calls start, which marks the task running, stamps the
 * start time and asks the client for a loader. start returns a Result that reads this task's
 * stream, size, content type and headers. The package-private setters, exceptionOccurred,
 * markCompleted and markPaused record progress. setStream copies the current flags into a
 * CacheFileStream, so state recorded before or after the stream is attached reaches it either way.
 * A TaskLog built at construction collects timings and errors, and reportStats sends it.
 */
package com.qiniu.miku.delivery;

import com.qiniu.miku.delivery.core.DefaultLogger;
import com.qiniu.miku.delivery.cancel.CancelException;
import com.qiniu.miku.delivery.exception.MikuException;
import com.qiniu.miku.delivery.log.TaskLog;
import com.qiniu.miku.delivery.util.MikuLog;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * 下载任务
 */
public class Task {
    private final MikuDeliveryClient client;
    private final String url;
    private final Range range;
    private final TaskLog stats;
    /**
     * The flags and error are volatile so a write on one thread is seen by readers on another
     * without locking.
     */
    private volatile boolean running;
    private volatile boolean cancelled;
    private volatile boolean completed;
    private volatile boolean paused;
    /**
     * Holds the last recorded failure: start clears it and closeAndRethrow throws it.
     */
    private volatile MikuException error;
    private Map<String, List<String>> headers;
    private long fileSize;
    private String contentType;
    private CacheFileStream stream;
    /**
     * Set from the domain cache in acquireLoader before the loader serves the task.
     */
    private Offset mediaThreshold;

    private boolean wifiRequired;
    private int priority;
    /**
     * 0 when the task comes from the overloads that take no expiry.
     */
    private final long expiry;
    private volatile String filePath;

    Task(MikuDeliveryClient client, String url, Range range, long expiry) {
        this.client = client;
        this.url = url;
        this.range = range;
        this.expiry = expiry;
        // createStats reads url and range, so it must run after they are assigned; placed earlier,
        // range.start would throw NullPointerException.
        this.stats = createStats();
    }

    /**
     * 设置优先级
     * @param priority 下载优先级
     * @return this
     */
    public Task setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    /**
     * 设置只在 WIFI 环境下才进行下载
     * @param wifiRequired  是否需要 WIFI 环境
     * @return  this
     */
    public Task setWifiRequired(boolean wifiRequired) {
        this.wifiRequired = wifiRequired;
        return this;
    }

    /**
     * 开始下载任务
     */
    public Result start() throws MikuException {
        // A second start throws while running is set. cancel clears the flag, which allows a
        // restart.
        if (running) {
            throw new MikuException("Task is running.");
        }

        // Clears the cancelled, completed and error state so a restart does not carry a previous
        // outcome into the new stream.
        this.running = true;
        this.cancelled = false;
        this.completed = false;
        this.error = null;
        // reportStats measures both elapsed totals from this stamp.
        this.stats.tsStart = System.currentTimeMillis();

        // If acquireLoader throws, the exception propagates and no Result is created.
        this.client.acquireLoader(this);
        return new Result(this);
    }

    /**
     * 取消下载任务
     */
    public void cancel() {
        // Only flips flags. setStream also registers this method as the stream's close listener,
        // so closing the stream cancels the task.
        this.cancelled = true;
        this.running = false;
    }

    final void exceptionOccurred(MikuException e) {
        MikuLog.error("Task", "exceptionOccurred : " + e.getMessage());
        this.error = e;
        // A cancellation is kept as the error and pushed to the stream, but it is not written into
        // the stats error fields.
        if (!(e instanceof CancelException)) {
            stats.errMsg = e.getClass().getSimpleName();
            stats.errDesc = e.getMessage();
        }
        // The stream may not exist yet; setStream copies the error when one is attached later.
        if (this.stream != null) {
            this.stream.setError(e);
        }
    }

    /**
     * Does nothing when no error is recorded. Otherwise it optionally closes the stream, ignores
     * any IOException from that, and throws the stored error.
     */
    final void closeAndRethrow(boolean safelyClose) throws MikuException {
        if (this.error != null) {
            try {
                CacheFileStream fileStream = this.stream;
                if (fileStream != null && safelyClose) {
                    fileStream.close();
                }
            } catch (IOException e) {
                // ignore
            }
            throw this.error;
        }
    }

    final void setFileSize(long size) {
        this.fileSize = size;
    }

    final long getFileSize() {
        return fileSize;
    }

    final void setContentType(String contentType) {
        this.contentType = contentType;
    }

    final String getContentType() {
        return contentType;
    }

    final void setHeaders(Map<String, List<String>> headers) {
        this.headers = headers;
    }

    final Map<String, List<String>> getHeaders() {
        return headers;
    }

    final int getPriority() {
        return priority;
    }

    final long getExpiry() {
        return expiry;
    }

    final boolean isWifiRequired() {
        return wifiRequired;
    }

    final void setFilePath(String path) {
        this.filePath = path;
    }

    final String getFilePath() {
        return filePath;
    }

    final String getUrl() {
        return url;
    }

    final Range getRange() {
        return range;
    }

    final boolean isCancelled() {
        return cancelled;
    }

    final boolean isPaused() {
        return paused;
    }

    final TaskLog createStats() {
        TaskLog stats = new TaskLog();
        stats.timestamp = System.currentTimeMillis();
        // hashCode is not overridden in this class, so the id is the identity hash and can repeat
        // across tasks.
        stats.taskId = String.valueOf(hashCode());
        stats.url = url;
        stats.rangeStart = range.start;
        stats.rangeEnd = range.end;
        return stats;
    }

    final TaskLog getStats() { return this.stats; }

    /**
     * 任务结束后上报统计
     */
    final void reportStats() {
        // Transfer time is the total elapsed seconds minus the three phase times. For example,
        // with 5000 ms elapsed and phases of 1.2, 0.3 and 0.5, the result is 5.0 - 2.0 = 3.0. The
        // phases must therefore be in seconds.
        this.stats.tTrans = (System.currentTimeMillis() - this.stats.tsStart) / 1000f -
                this.stats.tHttpDo - this.stats.tCcMatch - this.stats.tResStream;
        this.stats.tTotal = (System.currentTimeMillis() - this.stats.tsStart) / 1000f;
        DefaultLogger.getInstance().log(this.stats);
    }

    final void setStream(CacheFileStream stream) {
        this.stream = stream;
        // Copies the state already recorded so far: paused maps to deleted, together with
        // completed and error.
        this.stream.setDeleted(paused);
        this.stream.setComplete(completed);
        this.stream.setError(error);
        this.stream.setCloseListener(this::cancel);
    }

    final CacheFileStream getStream() {
        return stream;
    }

    final void setMediaThreshold(Offset mediaThreshold) {
        this.mediaThreshold = mediaThreshold;
    }

    final Offset getMediaThreshold() {
        return mediaThreshold;
    }

    /**
     * Forwards the completion to the stream if one is attached; otherwise setStream copies it
     * later.
     */
    final void markCompleted() {
        completed = true;
        if (stream != null) {
            stream.setComplete(true);
        }
    }

    /**
     * A pause is passed to the stream as deleted, either now or when setStream attaches it.
     */
    final void markPaused() {
        paused = true;
        if (stream != null) {
            stream.setDeleted(true);
        }
    }
}
