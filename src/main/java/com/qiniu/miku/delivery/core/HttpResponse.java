/*
 * Holds a finished request's status code, body stream and header map; HttpClient passes a null
 * stream for non-2xx statuses, so callers check getStatusCode first.
 */
package com.qiniu.miku.delivery.core;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

public final class HttpResponse implements Response {

    private int statusCode;
    private InputStream stream;
    private Map<String, List<String>> headers;

    /**
     * Headers are stored as given, with no copy.
     */
    public HttpResponse(int statusCode, InputStream stream, Map<String, List<String>> headers) {
        this.statusCode = statusCode;
        this.stream = stream;
        this.headers = headers;
    }

    @Override
    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public InputStream getInputStream() {
        // May be null, and this holder never closes it.
        return stream;
    }

    @Override
    public Map<String, List<String>> getHeaders() {
        return headers;
    }
}
