package com.qiniu.miku.delivery;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A thin view over a started Task. Every value is read from the task on each call, not captured
 * when start() returns.
 */
public class Result
{
    private final Task task;
    private Response response;

    Result(Task task) { this.task = task; }

    /**
     * 获取返回的文件流
     *
     * @return 文件输入流
     */
    public InputStream stream() {
        return task.getStream();
    }

    /**
     * 获取返回的文件实际大小，即 Content-Length
     *
     * @return 文件长度
     */
    public long size() {
        // Range end is exclusive. With fileSize 1000 and start 100: end 300 gives 200, end 2000
        // gives 900, and an open end (Long.MAX_VALUE) gives 900. An unknown size (-1) yields -1.
        Range range = task.getRange();
        if (fileSize() == -1L) {
            return -1L;
        }
        if (range.end == Long.MAX_VALUE) {
            return fileSize() - range.start;
        } else {
            // range.end(exclude) - range.start
            // task.getFileSize()(exclude) - range.start
            return Math.min(range.end - range.start, fileSize() - range.start);
        }
    }

    /**
     * 获取返回的文件真实大小，即 File-Size
     *
     * @return 文件长度
     */
    public long fileSize() {
        return task.getFileSize();
    }

    /**
     * 获取返回文件的 mime type
     *
     * @return Content-Type
     */
    public String contentType() {
        return task.getContentType();
    }

    /**
     * 获取底层服务端响应参数
     *
     * @return 响应参数
     */
    public Response underlayer() {
        // Built lazily, once. Its headers are a snapshot taken at the first call.
        if (response == null) {
            response = new Response();
        }
        return response;
    }

    public class Response {
        final Result result;
        public final Map<String, List<String>> headers;

        private Response() {
            this.result = Result.this;
            this.headers = new HashMap<>();
            fillHeaders();
        }

        private void fillHeaders() {
            for (Map.Entry<String, List<String>> entry : this.result.task.getHeaders().entrySet()) {
                // Entries with a null key are dropped.
                if (entry.getKey() == null) {
                    continue;
                }
                // Each list is copied so the task's own header lists are never modified.
                List<String> list = new ArrayList<>(entry.getValue());
                // Length and range headers are rewritten to describe the requested range instead
                // of the upstream response. Names must match exactly, including case. With start
                // 100, end 300 and fileSize 1000 the range header reads "bytes 100-299/1000"; with
                // an open end, or an end past the file such as 2000, it reads "bytes 100-999/1000".
                if (entry.getKey().equals("Content-Length")) {
                    list.clear();
                    list.add(String.valueOf(this.result.size()));
                }
                if (entry.getKey().equals("Content-Range")) {
                    list.clear();
                    if (this.result.task.getRange().end == Long.MAX_VALUE) {
                        list.add(String.format("bytes %d-%d/%d", this.result.task.getRange().start,
                                this.result.task.getFileSize() - 1,
                                this.result.task.getFileSize()));
                    } else {
                        list.add(String.format("bytes %d-%d/%d", this.result.task.getRange().start,
                                Math.min(this.result.task.getRange().end, this.result.task.getFileSize()) - 1,
                                this.result.task.getFileSize()));
                    }
                }
                headers.put(entry.getKey(), list);
            }
        }
    }
}
