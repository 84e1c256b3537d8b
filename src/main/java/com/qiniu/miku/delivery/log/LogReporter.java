/*
 * Buffers log records in memory per table, batches them into a CSV-like text body and POSTs it
 * over HTTP, writing the batch to a cache file when the upload fails. Records arrive through
 * log(), which appends rows under bufferLock and flushes once 100 are pending. A Runnable on the
 * Logger thread forces a flush every 30 seconds. Uploads and cache writes run on the ReportThread
 * handler. Each log() call also checks cachePending under fileLock, reads the cache file back and
 * posts its contents for another upload, and the file is cleared after a success.
 */
package com.qiniu.miku.delivery.log;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.qiniu.miku.delivery.util.MikuLog;
import com.qiniu.miku.delivery.util.SystemUtils;

import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;

public final class LogReporter {
    private static final String logUrl = "https://api.delivery.example";
    private static final long checkInterval = 30 * 1000;     // 检查间隔
    /**
     * Pending row count at which log() sends a batch at once instead of waiting for the timer.
     */
    private static final int MAX_ITEM = 100;
    private final Handler reportHandler;
    private final Handler loggerHandler;
    private final File cacheFile;
    private final String logDir;
    private final String accessKey;
    private final String secretKey;
    /**
     * bufferLock guards pendingLogs and pendingCount between log() and flushTask; fileLock
     * serializes reading, writing and truncating the cache file between caller threads and the
     * report thread.
     */
    private final Object bufferLock = new Object();
    private final Object fileLock = new Object();
    /**
     * Maps a table name to an entry whose getDomain() holds the joined column line and whose
     * getIps() holds the joined value rows waiting to be sent.
     */
    private final ConcurrentHashMap<String, DomainAddresses> pendingLogs = new ConcurrentHashMap<>();
    private DeviceInfo deviceInfo;
    // 标记缓存文件是否需要上传
    private volatile boolean cachePending = true;
    /**
     * Rows added since the last batch was taken; reset to zero in flush.
     */
    private volatile int pendingCount = 0;

    private LogReporter(Context context, String accessKey, String secretKey, String logDir) {
        this.accessKey = accessKey;
        this.secretKey = secretKey;
        // With no directory given, the app's internal files directory is used; the cache file ends
        // up at that directory plus /log/logs.log.
        if (TextUtils.isEmpty(logDir)) {
            logDir = context.getFilesDir().getAbsolutePath();
        }
        this.logDir = logDir + "/log/";
        deviceInfo = new DeviceInfo();
        deviceInfo.os = SystemUtils.getPlatformName();
        deviceInfo.app = SystemUtils.getUserAgent(context);
        deviceInfo.sdk = "Android SDK 1.1.2";
        deviceInfo.devModel = SystemUtils.getDeviceName();
        deviceInfo.devId = SystemUtils.getDeviceId(context);
        cacheFile = ensureCacheFile();
        // Two looper threads: ReportThread runs uploads and cache writes one at a time in post
        // order, and Logger runs the periodic flush timer.
        HandlerThread reportThread = new HandlerThread("ReportThread");
        reportThread.start();
        reportHandler = new Handler(reportThread.getLooper());
        HandlerThread loggerThread = new HandlerThread("Logger");
        loggerThread.start();
        loggerHandler = new Handler(loggerThread.getLooper());
        // The first timed flush fires 30 seconds after construction.
        loggerHandler.postDelayed(flushTask, checkInterval);
    }

    public static LogReporter create(Context context, String accessKey, String secretKey, String logDir) {
        return new LogReporter(context, accessKey, secretKey, logDir);
    }

    /**
     * 上传日志
     *
     * @param logRecord - 日志记录
     */
    public synchronized void log(LogRecord logRecord) {
        // Only the first record seen for a table stores its column line; later records of that
        // table reuse it, and their getColumns() is not read.
        synchronized (bufferLock) {
            if (!pendingLogs.containsKey(logRecord.getTableName())) {
                String columns = joinFields(logRecord.getColumns());
                pendingLogs.put(logRecord.getTableName(),
                        new DomainAddresses(columns, new ArrayList<>())
                );
            }
            pendingLogs.get(logRecord.getTableName()).getIps().add(
                    joinFields(logRecord.getValues())
            );
            // flush(false) sends only once this count reaches MAX_ITEM; e.g. the 100th buffered
            // row triggers an upload right away.
            pendingCount++;
            // 触发任务
            flush(false);
        }
        // Runs after bufferLock is released, so cache reading does not hold up other threads that
        // are buffering rows.
        synchronized (fileLock) {
            // 加载缓存数据
            loadCache();
        }
    }

    private void flush(boolean force) {
        // Timed flushes pass force and send any non-empty buffer; calls from log() wait for
        // MAX_ITEM rows. With zero pending, nothing happens even when forced.
        if (pendingCount >= MAX_ITEM || (force && pendingCount > 0)) {
            // Cancels the queued timer and posts it again, so the next timed flush comes a full
            // interval after this batch.
            loggerHandler.removeCallbacksAndMessages(null);
            loggerHandler.postDelayed(flushTask, checkInterval);
            // The header that follows is the table names joined by commas in the map's iteration
            // order, the same order in which the table blocks are appended to data.
            pendingCount = 0;
            // 上传日志数据
            String header = joinFields(
                    ((AbstractMap<String, DomainAddresses>) pendingLogs).keySet().toArray(new String[0])
            );
            StringBuilder data = new StringBuilder();
            // Each table block is its column line, its rows, then one more line separator; rows
            // are cleared once copied so they are not sent twice, while the table entry stays in
            // the map.
            for (DomainAddresses table : pendingLogs.values()) {
                data.append(table.getDomain());
                for (String row : table.getIps()) {
                    data.append(row);
                }
                data.append(System.lineSeparator());
                table.getIps().clear();
            }
            // Header and body are built here under bufferLock; the slow network call runs later on
            // ReportThread.
            reportHandler.post(() -> uploadOrCache(header, data));
        }
    }

    private void uploadOrCache(String header, StringBuilder data) {
        boolean success = upload(header, data.toString());
        if (!success) {
            // On failure the header and body are written to the cache file, replacing its
            // contents, and cachePending makes the next log() read it back.
            synchronized (fileLock) {
                // 上传不成功，写到缓存文件
                BufferedWriter bw = null;
                try {
                    bw = new BufferedWriter(new FileWriter(cacheFile));
                    bw.write(header);
                    bw.write(data.toString());
                    cachePending = true;
                } catch (IOException | NullPointerException e) {
                    e.printStackTrace();
                } finally {
                    if (bw != null) {
                        try {
                            bw.flush();
                            bw.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    private void loadCache() {
        if (cachePending) {
            cachePending = false;   // 先设置false，防止并发读写引起冲突
            String header = null;
            try (Scanner scanner = new Scanner(cacheFile)) {
                if (scanner.hasNextLine()) {
                    header = scanner.nextLine();
                }
                // no header
                if (header == null) {
                    // An empty file has nothing to resend, so it is truncated and nothing is
                    // posted.
                    clearCache();
                    return;
                }
                // The remaining lines form the body; Scanner strips each line ending and a plain
                // newline is appended instead.
                StringBuilder buff = new StringBuilder();
                while (scanner.hasNextLine()) {
                    buff.append(scanner.nextLine()).append("\n");
                }
                String finalHeader = header;
                // The file is not cleared here; onCacheUploaded clears it only after the upload
                // succeeds.
                reportHandler.post(() -> onCacheUploaded(finalHeader, buff));
            } catch (Exception e) {
                // Any read error discards the cache contents instead of trying again later.
                MikuLog.error("Logger", "Error to read cache file: " + e.getMessage());
                clearCache();
            }
        }
    }

    private void onCacheUploaded(String header, StringBuilder data) {
        boolean success = upload(header, data.toString());
        // After a success the file is cleared only while cachePending is still false; if a failed
        // batch was written meanwhile and set it true, that newer content is kept for the next
        // load.
        synchronized (fileLock) {
            if (!success) {
                // 下次再加载缓存数据
                cachePending = true;
            } else if (!cachePending) {
                clearCache();
            }
        }
    }

    /**
     * 上传日志数据
     *
     * @param batch - csv格式
     * @return 是否上传成功
     */
    private boolean upload(String table, String batch) {
        // The system property delivery.log.url replaces the default base, and the path is /v1/log/
        // followed by the table argument.
        String uri = String.format("%s/v1/log/%s", System.getProperty("delivery.log.url", logUrl), table);
        // Up to three attempts: 2xx returns true, 4xx returns false at once, and any other status
        // or an IOException tries again. For example, 503, 503, 200 succeeds on the third try,
        // while three 503s return false.
        for (int i = 0; i < 3; i++) {
            try {
                URL url = new URL(uri);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                // 允许向服务器输出内容
                connection.setDoOutput(true);
                // 设置参数内容类型
                connection.setRequestProperty("Content-Type", "text/multi-csv");
                // The string form of deviceInfo is sent in the x-Env header with every request.
                connection.setRequestProperty("x-Env", deviceInfo.toString());
                // 设置签名
                String authorization = SystemUtils.createAuthorization(uri, accessKey, secretKey);
                // The signature is computed from the full request uri and both keys.
                connection.setRequestProperty("Authorization", authorization);

                //开启连接
                connection.connect();

                //构建数据输出流,将post数据输出到服务器
                DataOutputStream os = new DataOutputStream(connection.getOutputStream());
                // The body is sent as UTF-8 bytes.
                os.write(batch.getBytes(StandardCharsets.UTF_8));
                os.flush();
                os.close();

                int res = connection.getResponseCode();
                if (res >= 200 && res < 300) {
                    return true;
                }
                if (res >= 400 && res < 500) {
                    MikuLog.error("Logger", "Invalid request : " + res + ", " + connection.getResponseMessage());
                    return false;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    private File ensureCacheFile() {
        // Missing parent directories and the file itself are created; a creation failure is only
        // printed, and the File is still returned.
        File logFile = new File(logDir + "logs.log");
        // 确认日志文件路径存在
        if (!logFile.getParentFile().exists()) {
            logFile.getParentFile().mkdirs();
        }

        if (!logFile.exists()) {
            try {
                logFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return logFile;
    }

    private void clearCache() {
        try {
            if (!cacheFile.exists()) {
                return;
            }
            // Truncates to empty instead of deleting, so the same path stays usable for later
            // writes and reads.
            Writer fileWriter = new FileWriter(cacheFile);
            fileWriter.write("");
            fileWriter.flush();
            fileWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Joins fields with commas, writes null as an empty field and ends with a line separator: a,
     * null, c gives a,,c plus the separator, and an empty array gives only the separator.
     */
    private static String joinFields(String[] fields) {
        StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < fields.length; i++) {
            if (fields[i] == null) {
                buffer.append("");
                if (i != fields.length - 1) {
                    buffer.append(",");
                }
            } else {
                if (i != fields.length - 1) {
                    buffer.append(fields[i]).append(",");
                } else {
                    buffer.append(fields[i]);
                }
            }
        }
        buffer.append(System.lineSeparator());
        return buffer.toString();
    }

    /**
     * Takes bufferLock so a timed flush cannot interleave with log() changing the buffer, then
     * schedules itself again after 30 seconds.
     */
    private final Runnable flushTask = new Runnable() {
        @Override
        public void run() {
            synchronized (bufferLock) {
                flush(true);
            }
            loggerHandler.postDelayed(this, checkInterval);
        }
    };
}
