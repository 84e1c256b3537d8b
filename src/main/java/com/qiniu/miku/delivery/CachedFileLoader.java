/*
 * Serves byte-range reads of one cached remote file. On first use, serve loads the file's metadata
 * from the disk cache and, when it is stale, may revalidate it against the server and drop it. It
 * then works out which parts of the task's requested range are not yet on disk. download opens a
 * stream over the cache file and, when parts are missing, queues a runnable on the client's
 * executor. That runnable fetches each missing range in order with HTTP Range requests, writes the
 * bytes into the file and merges each written span into cachedRanges. Metadata fields are shared
 * between the caller thread and fetch threads, and cachedRanges is guarded by the read-write lock.
 */
package com.qiniu.miku.delivery;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.qiniu.miku.delivery.cache.DiskCache.CacheItem;
import com.qiniu.miku.delivery.cancel.CancelException;
import com.qiniu.miku.delivery.cancel.TaskCanceledException;
import com.qiniu.miku.delivery.core.DefaultLogger;
import com.qiniu.miku.delivery.core.PriorityRunnable;
import com.qiniu.miku.delivery.core.Request;
import com.qiniu.miku.delivery.core.Response;
import com.qiniu.miku.delivery.exception.CacheException;
import com.qiniu.miku.delivery.exception.HttpException;
import com.qiniu.miku.delivery.exception.MikuException;
import com.qiniu.miku.delivery.exception.MikuIOException;
import com.qiniu.miku.delivery.log.DoLog;
import com.qiniu.miku.delivery.log.DownloadLog;
import com.qiniu.miku.delivery.log.TaskLog;
import com.qiniu.miku.delivery.util.DateUtils;
import com.qiniu.miku.delivery.util.HttpHeaderParser;
import com.qiniu.miku.delivery.util.MikuLog;
import com.qiniu.miku.delivery.util.RangeUtils;
import com.qiniu.miku.delivery.util.SystemUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance tracks one cache key. serve is synchronized and runs download, including its
 * possible wait, so tasks for the same loader are admitted one at a time while their fetches run
 * on the executor.
 */
final class CachedFileLoader {

    private final MikuDeliveryClient client;
    private final Context context;

    /**
     * Fair lock guarding cachedRanges: copyStream and reset take it for writing; gap computation,
     * space reservation and the metadata snapshot take it for reading.
     */
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock(true);

    /**
     * Spans are half-open [start, end) byte offsets; the gap walk in serve reads them as sorted
     * and non-overlapping.
     */
    private volatile ArrayList<Range> cachedRanges; // 所有连续可读的分片
    /**
     * -1 means unknown, and serve then leaves an open-ended request unclipped.
     */
    private volatile long totalSize;
    private volatile String contentType;

    /**
     * Set by the first serve; later calls only check that the cache entry still exists.
     */
    private volatile boolean initialized;
    /**
     * Absolute expiry in epoch seconds from saveResponseHeaders, consulted when a task's expiry is
     * 0.
     */
    private volatile long expireTime;
    /**
     * checkRemote sends this as If-None-Match when non-empty, otherwise lastModified as
     * If-Modified-Since.
     */
    private volatile String etag;
    private volatile String lastModified;
    private volatile Map<String, List<String>> responseHeaders;

    /**
     * Epoch seconds, set by saveResponseHeaders and compared against a positive task expiry in
     * serve.
     */
    private volatile long cachedAt; // 文件被缓存的时间

    /**
     * Key of the disk cache entry; hashed with sha1Base64 it also names the cache file.
     */
    private String cacheKey; // 缓存键

    // 当前资源对应的任务集合
    private volatile ArrayList<Task> waitingTasks = new ArrayList<>();

    public CachedFileLoader(Context context, MikuDeliveryClient client) {
        this.context = context;
        this.client = client;
    }

    /**
     * Puts metadata back into the unknown state after the cache entry vanished or revalidation saw
     * new content; cachedRanges is swapped under the write lock so no reader sees it mid-change.
     */
    private void reset() {
        totalSize = -1;
        etag = null;
        expireTime = 0;
        lastModified = null;
        cachedAt = 0;
        responseHeaders = new HashMap<>();
        contentType = null;
        lock.writeLock().lock();
        cachedRanges = new ArrayList<>();
        lock.writeLock().unlock();
    }

    /**
     * Admits a task: loads or refreshes metadata, revalidates if stale, clips an open-ended range,
     * computes missing spans and hands them to download. The task joins waitingTasks and receives
     * size, type and headers only after download returns, since download may block until the first
     * response headers are known.
     */
    final synchronized void serve(String cacheURL, Task task) throws MikuException {
        if (!initialized) {
            // With no stored entry, a fresh CacheItem keyed by the URL is used and the fields take
            // its defaults.
            CacheItem cacheItem = client.getCache().getItem(cacheURL);
            if (cacheItem == null) {
                cacheItem = new CacheItem();
                cacheItem.key = cacheURL;
            }
            initialized = true;
            cacheKey = cacheItem.key;
            totalSize = cacheItem.fileSize;
            etag = cacheItem.etag;
            expireTime = cacheItem.expiryTime;
            lastModified = cacheItem.lastModified;
            cachedAt = cacheItem.udt;
            String headers = cacheItem.headers;
            Map<String, List<String>> headerMap = new HashMap<>();
            // Stored headers are a JSON object of name to one string; each becomes a one-element
            // list. A parse error keeps whatever entries were read before it.
            if (!TextUtils.isEmpty(headers)) {
                try {
                    JSONObject jsonObject = new JSONObject(headers);
                    Iterator<String> keys = jsonObject.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        ArrayList<String> value = new ArrayList<>();
                        value.add(jsonObject.getString(key));
                        headerMap.put(key, value);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            responseHeaders = headerMap;
            contentType = HttpHeaderParser.getContentType(responseHeaders);

            String ranges = cacheItem.ranges;
            ArrayList<Range> rangeList = new ArrayList<>();
            if (!TextUtils.isEmpty(ranges)) {
                // Each match is two digit runs joined by any single character, read as start and
                // end; for example 0-100,200-300 yields [0,100) and [200,300).
                Pattern pattern = Pattern.compile("(\\d+).(\\d+)");
                Matcher matcher = pattern.matcher(ranges);
                while (matcher.find()) {
                    long start = Long.parseLong(matcher.group(1));
                    long end = Long.parseLong(matcher.group(2));
                    rangeList.add(new Range(start, end));
                }
            }
            cachedRanges = rangeList;
        } else {
            // The cache entry may have been removed since initialization, so the in-memory state
            // is discarded to match.
            if (client.getCache().getItem(cacheURL) == null) {
                reset();
            }
        }

        boolean removeCache = false;
        // Revalidation only happens when something is cached. A positive expiry is a maximum age
        // in seconds since cachedAt (cachedAt 1000, now 1060, expiry 60: 60 >= 60, revalidate),
        // zero follows the server-derived expireTime, and a negative value always revalidates.
        if (!cachedRanges.isEmpty()) {
            long expiry = task.getExpiry();
            if (expiry > 0) {
                if ((System.currentTimeMillis() / 1000) - cachedAt >= expiry) {
                    removeCache = validateRemote(task);
                }
            } else if (expiry == 0) {
                if (System.currentTimeMillis() / 1000 >= expireTime) {
                    removeCache = validateRemote(task);
                }
            } else { // expiry < 0
                removeCache = validateRemote(task);
            }
        }

        // When the server reports new content, every earlier task of this loader is paused; their
        // copy loops stop on isPaused and verifyResponse turns that into an error. The entry is
        // then deleted and the metadata reset.
        if (removeCache) {
            for (Task t : waitingTasks) {
                t.markPaused();
            }
            waitingTasks.clear();
            client.getCache().remove(cacheURL);
            reset();
        }

        // This mutates the task's own Range: a request [500, MAX) with totalSize 2000 becomes
        // [500, 2000).
        if (task.getRange().end == Long.MAX_VALUE && totalSize != -1) {
            task.getRange().end = totalSize;
        }
        Range requested = task.getRange();
        // Rejects negative starts and empty or inverted ranges, such as [2000, 2000) after
        // clipping when start equals the file size.
        if (requested.start < 0 || requested.start >= requested.end) {
            throw new MikuException("Invalid request range [" + requested.start + "," + requested.end + ")");
        }

        lock.readLock().lock();
        //获取缺失部分range
        ArrayList<Range> cachedRanges = this.cachedRanges;
        ArrayList<Range> missing = new ArrayList<>();
        ArrayList<Range> gaps = new ArrayList<>();
        // Walks cached spans from offset 0, collecting each hole and a final open gap: cached
        // [0,100) and [300,400) give gaps [100,300) and [400, MAX); an empty cache gives [0, MAX).
        long start = 0;
        for (Range range : cachedRanges) {
            if (start != range.start) {
                gaps.add(new Range(start, range.start));
            }
            start = range.end;
        }
        gaps.add(new Range(start, Long.MAX_VALUE));

        // Drops any gap whose end is not after its start, such as one made when a span starts
        // before the previous span's end.
        ArrayList<Range> emptyRanges = new ArrayList<>();
        for (Range range : gaps) {
            if (range.end <= range.start) {
                emptyRanges.add(range);
            }
        }
        gaps.removeAll(emptyRanges);

        // Intersects each gap with the request: requesting [50,350) against the gaps above yields
        // only [100,300), since [400, MAX) starts past 350.
        for (Range range : gaps) {
            if (requested.end > range.start && requested.start < range.end) {
                long max = Math.max(range.start, requested.start);
                long min = Math.min(range.end, requested.end);
                missing.add(new Range(max, min));
            }
        }
        TaskLog stats = task.getStats();
        stats.tCcMatch = (System.currentTimeMillis() - stats.tsStart) / 1000.0f;
        lock.readLock().unlock();

        // Records the access time on the cache entry even when everything is served from disk.
        client.getCache().updateUsedTime(cacheURL, System.currentTimeMillis());

        download(task, missing);

        waitingTasks.add(task);

        task.setFileSize(totalSize);
        task.setContentType(contentType);
        task.setHeaders(responseHeaders);
    }

    /**
     * Binds the task to its cache file, then either completes it at once when nothing is missing
     * or queues the sequential fetch of the ranges. The caller waits for the first wake-up only
     * when no content type is known yet. It ends with closeAndRethrow(true), which can throw
     * MikuException to serve's caller.
     */
    private void download(Task task, List<Range> ranges) throws MikuException {
        try {
            // The stream covers only the task's requested range of the shared cache file.
            String path = client.getCache().getDirectory() + SystemUtils.sha1Base64(cacheKey);
            task.setFilePath(path);
            task.setStream(new CacheFileStream(task.getFilePath(), task.getRange()));
        } catch (IOException e) {
            throw new MikuException(e.getMessage());
        }
        final TaskLog stats = task.getStats();
        stats.tResStream = (System.currentTimeMillis() - stats.tsStart) / 1000.0f - stats.tCcMatch;
        // Everything requested is already on disk, so the task finishes without any network
        // request.
        if (ranges.isEmpty()) {
            task.markCompleted();
            task.reportStats();
            return;
        }
        final Object waiter = new Object();
        final String url = task.getUrl();
        final Offset offset = task.getMediaThreshold();
        boolean split = false;
        final Range requested = task.getRange();
        Range firstGap = ranges.get(0);
        // Split fetching applies only with a positive media threshold, HttpDNS on, an audio/video
        // extension or content type, and a first gap that starts at the request start.
        if (offset.offset > 0 && client.isHttpDNS()) {
            // Pattern.matches needs the whole extension to match, so mp4 matches and mp4x does
            // not.
            boolean mediaExtension = Pattern.matches("3gp|aac|flac|mpe?g|mp3|mp4|m4a|m4v|m4p|oga|ogg|ogv|wav|webm|mov|m4s", MimeTypeMap.getFileExtensionFromUrl(url));
            boolean mediaType = contentType != null && (contentType.contains("video") || contentType.contains("audio"));
            if ((mediaExtension || mediaType) && requested.start == firstGap.start) {
                split = true;
            }
        }

        // split is reassigned above, so the lambda captures this effectively final copy instead.
        boolean splitFirst = split;
        // waiter is held from before the work is queued until wait releases it, so a wake-up that
        // comes before the caller waits is not lost.
        synchronized (waiter) {
            // For each missing range in order: position the write, check network, pause, cancel
            // and prior errors, fetch, then notify the waiter so a waiting caller is released even
            // when the range was skipped or failed. After the loop the task is marked completed
            // only if closeAndRethrow(false) does not throw; stats are reported either way.
            client.getExecutor().execute(new PriorityRunnable(() -> {
                for (int i = 0; i < ranges.size(); i++) {
                    // Recorded once, on the first iteration, as seconds from task start minus the
                    // earlier phases.
                    if (stats.tHttpDo == 0) {
                        stats.tHttpDo = (System.currentTimeMillis() - stats.tsStart) / 1000.0f - stats.tCcMatch - stats.tResStream;
                    }
                    long pos = ranges.get(i).start;
                    boolean shouldContinue = false;
                    try {
                        // A seek failure is recorded on the task rather than ending the loop.
                        task.getStream().setWritePos(pos);
                    } catch (IOException e) {
                        e.printStackTrace();
                        task.exceptionOccurred(new MikuException(e.getMessage()));
                    }
                    if (task.isWifiRequired() && !SystemUtils.isNetworkAvailable(context)) {
                        task.exceptionOccurred(new CancelException("Wi-Fi required!"));
                    } else {
                        // A paused task skips the range without recording an error.
                        if (task.isPaused()) {
                            // do nothing.
                        } else if (task.isCancelled()) {
                            task.exceptionOccurred(new CancelException("Task has canceled"));
                        } else {
                            // Used as a gate: only when it does not throw is this range fetched; a
                            // thrown MikuException just skips it.
                            try {
                                task.closeAndRethrow(false);
                                shouldContinue = true;
                            } catch (MikuException ignore) {
                            }
                        }
                    }

                    if (shouldContinue) {
                        // Only the first missing range may be split, and only when splitting was
                        // chosen above.
                        fetchRange(task, ranges.get(i), waiter, task.getMediaThreshold(), i == 0 && splitFirst);
                    }
                    synchronized (waiter) {
                        try {
                            waiter.notify();
                        } catch (IllegalMonitorStateException ignore) {
                        }
                    }
                }
                try {
                    task.closeAndRethrow(false);
                    task.markCompleted();
                } catch (MikuException ignore) {
                }
                task.reportStats();
            }, task.getPriority()));

            // Without a content type the caller needs headers from the first response, so it
            // waits; otherwise it returns while fetching continues. An interrupt ends the wait
            // quietly.
            if (TextUtils.isEmpty(contentType)) {
                try {
                    waiter.wait();
                } catch (InterruptedException e) {
                }
            }
        }
        stats.tRes = (System.currentTimeMillis() - stats.tsStart) / 1000.0f - stats.tCcMatch - stats.tResStream;
        task.closeAndRethrow(true);
    }

    /**
     * Runs checkRemote on a new thread and blocks until it signals. Returns true only when the
     * server answered 200 or 206, meaning the cache must be dropped; other statuses and network
     * failures keep it.
     */
    private boolean validateRemote(Task task) {
        final Object waiter = new Object();
        AtomicBoolean ret = new AtomicBoolean(false);
        Thread remoteCheckThread = new Thread(() -> checkRemote(task, ret, waiter));

        // Started under the waiter's lock, so a check that ends before wait cannot lose its wake-up.
        synchronized (waiter) {
            remoteCheckThread.start();
            try {
                waiter.wait();
            } catch (InterruptedException e) {
            }
        }

        return ret.get();
    }

    private void checkRemote(Task task, AtomicBoolean ret, Object waiter) {
        // Builds a conditional request, preferring the ETag over the Last-Modified value.
        HttpClient httpClient = new HttpClient(context);
        String url = task.getUrl();
        HttpClient.HttpRequest request = new HttpClient.HttpRequest(url);
        if (!TextUtils.isEmpty(etag)) {
            request.addHeader("If-None-Match", etag);
        } else {
            request.addHeader("If-Modified-Since", lastModified);
        }

        Response response;
        try {
            response = httpClient.execute(request, false);
        } catch (HttpException e) {
            ret.set(false);
            wakeWaiter(waiter);
            return;
        }

        // Only the status and headers matter here, so the body is closed unread.
        SystemUtils.closeQuietly(response.getInputStream());

        // 服务端返回了新内容时需要清除本地缓存
        ret.set(response.getStatusCode() == HttpURLConnection.HTTP_OK
                || response.getStatusCode() == HttpURLConnection.HTTP_PARTIAL);

        // For any other status, such as 304, the cache stays and its validators, cachedAt and
        // expiry are refreshed from the new headers while totalSize is kept.
        if (!ret.get()) {
            saveResponseHeaders(this.totalSize, response.getHeaders());
        }

        wakeWaiter(waiter);
    }

    /**
     * Object.notify must be called while holding the monitor, hence the synchronized block.
     */
    private static void wakeWaiter(Object waiter) {
        synchronized (waiter) {
            try {
                waiter.notify();
            } catch (IllegalMonitorStateException e) {
            }
        }
    }

    /**
     * Fetches one range: sends a Range request, checks Content-Range, reserves cache space,
     * publishes headers and wakes the caller, then copies the body into the file. When first is
     * set and the response is large enough, only offset.offset bytes are copied and a recursive
     * call with first false fetches the rest.
     */
    private void fetchRange(Task task, Range range, Object waiter, Offset offset, boolean first) {
        MikuLog.info("FileTask", "doGetRange : url = " + task.getUrl().hashCode() + " , " + range.start + "-" + range.end);
        String taskId = task.getStats().taskId;

        // HttpDNS lookup is used for every request except the split first one.
        boolean lookup = (client.isHttpDNS() && !first);
        DoLog doLog = new DoLog();
        doLog.timestamp = System.currentTimeMillis();
        doLog.tsStart = doLog.timestamp;
        doLog.id = String.valueOf(doLog.hashCode());
        doLog.taskId = taskId;
        doLog.lookupType = lookup;

        Response response;
        try {
            response = requestRange(task, range, doLog, first);
        } catch (HttpException e) {
            task.exceptionOccurred(e);
            wakeWaiter(waiter);
            finishRecord(doLog, e);
            return;
        }
        doLog.statusCode = response.getStatusCode();
        finishRecord(doLog, null);

        DownloadLog log = client.getDispatcher().getMetrics(response);

        Map<String, List<String>> resHeaders = response.getHeaders();
        HttpHeaderParser.ContentRange contentRange = HttpHeaderParser.parseContentRange(resHeaders);
        int statusCode = response.getStatusCode();
        // A 206 whose Content-Range lacks a usable length or total cannot be placed in the file
        // and fails the task.
        if (statusCode == HttpURLConnection.HTTP_PARTIAL && (contentRange.length < 0 || contentRange.total <= 0)) {
            handleFailure(response, task, new HttpException("Invalid content range: " + contentRange.length + " , fileSize = " + contentRange.total), log, waiter);
            return;
        }

        // Reserves only bytes beyond the current cached end: an empty cache and a response at 200
        // of length 300 reserve 500; a cached end of 1000 and a response at 1000 of length 500
        // reserve 500.
        long reserveSize;
        lock.readLock().lock();
        if (cachedRanges.isEmpty()) {
            reserveSize = contentRange.start + contentRange.length;
        } else {
            long end = cachedRanges.get(cachedRanges.size() - 1).end;
            reserveSize = contentRange.start + contentRange.length - end;
        }
        lock.readLock().unlock();
        if (!client.getCache().reserve(cacheKey, reserveSize)) {
            handleFailure(response, task, new CacheException(client.getCache().isClosed() ? "Database is closed!" : "Cache size not enough!"), log, waiter);
            return;
        }
        // Published before the wake-up so serve copies fresh size, type and headers into the task
        // once released.
        responseHeaders = response.getHeaders();
        contentType = HttpHeaderParser.getContentType(responseHeaders);
        totalSize = contentRange.total; // 更新文件总大小
        wakeWaiter(waiter);

        MikuLog.info("FileTask", "doGetRange : url = " + task.getUrl().hashCode() + " content fileSize = " + contentRange.total + " , start = " + contentRange.start + " , rangeSize = " + contentRange.length);
        // Persists metadata so later serve calls on a fresh loader start from it.
        saveResponseHeaders(contentRange.total, response.getHeaders());

        // A length of -1 copies until the stream ends; otherwise the copy is capped at the smaller
        // of the length and range.end, e.g. length 500 and end 10000 give 500.
        long rangeSize = contentRange.length == -1 ? Long.MAX_VALUE : Math.min(contentRange.length, range.end);
        // Splitting needs at least the threshold plus 2 MiB (2097152 bytes): with a 1048576-byte
        // threshold a 206 of 5000000 bytes copies 1048576 bytes first and fetches the rest
        // separately.
        long offsetLength = offset.offset + 2 * 1024 * 1024;
        // 首段只读取 offset 字节，其余部分另行请求
        if (first && statusCode == HttpURLConnection.HTTP_PARTIAL && contentRange.length >= offsetLength) {
            rangeSize = offset.offset;
        }

        try {
            long tsTrans = System.currentTimeMillis();
            final long actualSize = copyStream(task, response, rangeSize, contentRange.start, first);
            if (log != null) {
                log.respSize = actualSize;
                log.tContentTrans = (System.currentTimeMillis() - tsTrans) / 1000.0f;
                log.tTotal = (System.currentTimeMillis() - log.timestamp) / 1000.0f;
            }
            verifyResponse(task, rangeSize, actualSize);
        } catch (IOException e) {
            e.printStackTrace();
            MikuException error;
            // Cancellation becomes a CancelException and is kept out of the download metrics'
            // error fields.
            if (e instanceof TaskCanceledException) {
                error = new CancelException(e.getMessage());
            } else {
                error = new MikuException(e.getMessage());
            }
            task.exceptionOccurred(error);
            if (log != null && !(error instanceof CancelException)) {
                log.errorMessage = error.getClass().getSimpleName();
                log.errorDescription = error.getMessage();
            }
            return;
        } finally {
            // Runs on success and on failure, so the body is always closed and the dispatcher told
            // the response is done.
            SystemUtils.closeQuietly(response.getInputStream());
            client.getDispatcher().finish(response);
        }
        // After a split copy, the remainder starts at range.start plus the threshold: range [0,
        // MAX), threshold 1048576 and total 5000000 lead to a second request [1048576, 5000000).
        // When the copy already equalled the whole content there is nothing left.
        if (first && rangeSize == offset.offset) {
            if (rangeSize == contentRange.length) {
                return;
            }
            long start = range.start + offset.offset;
            long end = range.end == Long.MAX_VALUE ? totalSize : range.end;
            fetchRange(task, new Range(start, end), waiter, offset, false);
        }
    }

    /**
     * HTTP ranges are inclusive, so [100,300) is sent as bytes=100-299.
     */
    private Response requestRange(Task task, Range range, DoLog doLog, boolean first) throws HttpException {
        Request request = client.getDispatcher().newRequest(task.getUrl());
        String rangeHeader = "bytes=" + range.start + "-" + (range.end - 1);
        ((HttpClient.HttpRequest) request).addHeader("Range", rangeHeader);
        boolean lookup = (client.isHttpDNS() && !first);
        return client.getDispatcher().fetch(request, range, task.getStats().taskId, String.valueOf(hashCode()), doLog, lookup);
    }

    /**
     * Fills error fields when an exception is given, stamps total seconds and emits the record
     * through DefaultLogger.
     */
    private static void finishRecord(DoLog doLog, Exception exception) {
        if (exception != null) {
            doLog.errorMessage = exception.getClass().getSimpleName();
            doLog.errorDescription = exception.getMessage();
        }
        doLog.tTotal = (System.currentTimeMillis() - doLog.tsStart) / 1000.0f;
        DefaultLogger.getInstance().log(doLog);
    }

    /**
     * Cancellation throws TaskCanceledException, which fetchRange maps to CancelException; a pause
     * is reported as an I/O error. Any size is accepted for an unlimited copy, otherwise it must
     * match exactly, e.g. expected 1048576 but 900000 read throws.
     */
    private static void verifyResponse(Task task, long rangeSize, long actualSize) throws MikuIOException {
        if (task.isCancelled()) {
            throw new TaskCanceledException();
        }
        if (task.isPaused()) {
            throw new MikuIOException("The file has been deleted, please download it again");
        }
        if (rangeSize == Long.MAX_VALUE || rangeSize == actualSize) {
            return;
        }
        throw new MikuIOException("Expect fetch data size " + rangeSize + ", but " + actualSize);
    }

    /**
     * Closes the body, records the error, fills metrics unless it is a cancellation, finishes the
     * response and wakes the caller so it does not wait forever.
     */
    private void handleFailure(Response response, Task task, MikuException exception, DownloadLog log, Object waiter) {
        SystemUtils.closeQuietly(response.getInputStream());
        task.exceptionOccurred(exception);
        if (log != null && !(exception instanceof CancelException)) {
            log.errorMessage = exception.getClass().getSimpleName();
            log.errorDescription = exception.getMessage();
        }
        client.getDispatcher().finish(response);
        wakeWaiter(waiter);
    }

    /**
     * Copies in 4 KiB chunks to absolute file offsets starting at offset, stopping at size bytes,
     * on cancel or pause, or at end of stream. The written span, even a partial one, is then
     * merged into cachedRanges under the write lock and persisted; a read failure propagates
     * before any merge. Returns the bytes written.
     */
    private long copyStream(Task task, Response response, long size, long offset, boolean first) throws IOException {
        InputStream inputStream = response.getInputStream();
        long start = offset;
        byte[] buffer = new byte[4096];
        int bytesRead;
        long sum;
        CacheFileStream cacheFileStream = task.getStream();
        while ((bytesRead = inputStream.read(buffer)) != -1) {
            // sum is the byte count copied so far; zero means the first chunk has arrived, which
            // sets the time-to-first-byte metric.
            if ((sum = start - offset) == 0) {
                DownloadLog log = client.getDispatcher().getMetrics(response);
                if (log != null) {
                    log.tStTrans = (System.currentTimeMillis() - log.timestamp) / 1000.0f - log.tConn;
                }
            }
            // Trims the last chunk to the limit: size 10000, sum 8192, read 4096 writes 1808; the
            // next pass gets 0 and stops.
            bytesRead = (int) Math.min(bytesRead, size - sum);
            if (task.isCancelled() || task.isPaused() || bytesRead <= 0) { // 已取消、已暂停或已读满
                break;
            }
            cacheFileStream.writeChunk(buffer, start, bytesRead, !first);
            start += bytesRead;
        }
        Range range = new Range(offset, start);
        lock.writeLock().lock();
        try {
            RangeUtils.addRange(cachedRanges, range);
            // 更新MetaData 中 cachedRanges 的值
            if (!client.getCache().updateRanges(cacheKey, cachedRanges)) {
                MikuLog.warn("FileTask", "updateCachedRanges : write database failed!");
            }
        } finally {
            lock.writeLock().unlock();
        }
        return start - offset;
    }

    /**
     * Refreshes validators, cachedAt and expiry from response headers, then writes a CacheItem
     * snapshot of all metadata and the current ranges under the read lock. Header names are looked
     * up exactly as Etag, Date and Age.
     */
    private void saveResponseHeaders(long totalSize, Map<String, List<String>> headers) {
        String etagValue;
        if (headers == null) {
            etagValue = "";
        } else {
            List<String> etags = headers.get("Etag");
            if (etags != null) {
                etagValue = etags.get(0);
            } else {
                etagValue = "";
            }
        }
        etag = etagValue;
        cachedAt = System.currentTimeMillis() / 1000;
        lastModified = HttpHeaderParser.getLastModified(headers);
        // 资源已存在的时长：取 Date 响应头推算值与 Age 响应头中的较大者
        long age;
        // Age is the larger of the Date-derived age and the Age header; with a lifetime of 3600 s
        // from getCacheExpiry and an age of 100, expireTime becomes now plus 3500.
        if (headers == null) {
            age = 0;
        } else {
            Date date = null;
            long ageHeader = 0;
            List<String> dates = headers.get("Date");
            if (dates != null) {
                date = DateUtils.parseDate(dates.get(0));
            }
            long dateAge = 0;
            if (date != null) {
                dateAge = Math.max(0, (System.currentTimeMillis() - date.getTime()) / 1000);
            }
            List<String> ages = headers.get("Age");
            if (ages != null) {
                ageHeader = Long.parseLong(ages.get(0));
            }
            age = Math.max(dateAge, ageHeader);
        }
        expireTime = HttpHeaderParser.getCacheExpiry(headers) - age + System.currentTimeMillis() / 1000;

        lock.readLock().lock();
        CacheItem cacheItem = new CacheItem();
        cacheItem.key = cacheKey;
        cacheItem.fileSize = totalSize;
        cacheItem.etag = etag;
        cacheItem.expiryTime = expireTime;
        cacheItem.lastModified = lastModified;
        cacheItem.udt = cachedAt;
        cacheItem.usedTime = System.currentTimeMillis();
        JSONObject jsonObject = new JSONObject();
        // Each value list is stored as its toString with the brackets cut off, so [a, b] becomes
        // a, b; a null key becomes an empty name and a null list an empty value.
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            String key = entry.getKey() == null ? "" : entry.getKey();
            String value = entry.getValue() == null ? "[]" : entry.getValue().toString();
            try {
                jsonObject.put(key, value.substring(1, value.length() - 1));
            } catch (JSONException e) {
            }
        }
        cacheItem.headers = jsonObject.toString();
        // This text is what serve's digit-pair pattern reads back on a later load.
        cacheItem.ranges = cachedRanges.toString();
        boolean saved = client.getCache().put(cacheItem);
        lock.readLock().unlock();
        // A failed write only logs; the in-memory state stays updated.
        if (!saved) {
            MikuLog.warn("FileTask", "setContent : write database failed!");
        }
    }
}
