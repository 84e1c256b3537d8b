/*
 * Result of a request: its status code, body stream and response headers.
 */
package com.qiniu.miku.delivery.core;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

public interface Response {

    int getStatusCode();

    InputStream getInputStream();

    Map<String, List<String>> getHeaders();
}
