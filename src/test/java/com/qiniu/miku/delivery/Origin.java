/*
 * Serves byte arrays over loopback HTTP for the tests. serve parses each request line and header
 * set, records it in requests, finds a Resource by path without its query, and respond writes the
 * status, headers and body. Tests register resources with put and may change a returned Resource's
 * fields before it is fetched. They read requests through requestsFor. bytesPerSecond, when set,
 * slows body writes.
 */
package com.qiniu.miku.delivery;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.LoopbackServer;

/**
 * Loopback origin for the tests: answers GET with Range (206), without (200), and If-None-Match
 * with 304, writing header names in the exact case that the library reads.
 */
final class Origin extends LoopbackServer {

    /**
     * Defaults give a 200 response with a quoted ETag, a one-hour max-age and a Last-Modified one
     * day before the resource was created.
     */
    static final class Resource {
        byte[] body;
        String contentType = "application/octet-stream";
        String etag = "\"v1\"";
        String cacheControl = "max-age=3600";
        long lastModified = System.currentTimeMillis() - 86_400_000L;
        int status = 200;
        String location;

        Resource(byte[] body) {
            this.body = body;
        }
    }

    /** One request as received: its request line and headers. */
    static final class Request {
        final String line;
        final Map<String, String> headers;

        Request(String line, Map<String, String> headers) {
            this.line = line;
            this.headers = headers;
        }

        /**
         * The second token of the request line, including any query.
         */
        String path() {
            return line.split(" ")[1];
        }
    }

    /**
     * Concurrent collections, so tests can read resources and requests while requests are being
     * recorded.
     */
    final Map<String, Resource> resources = new ConcurrentHashMap<>();
    final List<Request> requests = new CopyOnWriteArrayList<>();
    /** Bytes per second of a body, 0 for no limit. */
    volatile int bytesPerSecond;

    Origin() throws IOException {
        super(0, "origin");
    }

    /**
     * Each byte depends only on its index, so bytes(n) is always a prefix of bytes(m) for m > n.
     */
    static byte[] bytes(int size) {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            data[i] = (byte) (i * 31 + i / 251);
        }
        return data;
    }

    Resource put(String path, byte[] body) {
        Resource resource = new Resource(body);
        resources.put(path, resource);
        return resource;
    }

    String url(String path) {
        return "http://127.0.0.1:" + port() + path;
    }

    List<Request> requestsFor(String path) {
        List<Request> list = new ArrayList<>();
        for (Request request : requests) {
            if (request.path().split("\\?")[0].endsWith(path)) {
                list.add(request);
            }
        }
        return list;
    }

    @Override
    protected void serve(Socket s) throws IOException {
        // ISO-8859-1 maps each byte to one char, so header text is read unchanged.
        BufferedReader reader = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
        String line = reader.readLine();
        if (line == null) {
            return;
        }
        Map<String, String> headers = new LinkedHashMap<>();
        String header;
        while ((header = reader.readLine()) != null && !header.isEmpty()) {
            int colon = header.indexOf(':');
            // Names are lowercased, so lookups such as range and if-none-match work whatever case
            // the client sends.
            headers.put(header.substring(0, colon).trim().toLowerCase(), header.substring(colon + 1).trim());
        }
        requests.add(new Request(line, Collections.unmodifiableMap(headers)));
        // The lookup drops the query, so /k.bin?token=1 finds the resource put at /k.bin.
        Resource resource = resources.get(line.split(" ")[1].split("\\?")[0]);
        respond(s.getOutputStream(), resource, headers);
    }

    private void respond(OutputStream out, Resource resource, Map<String, String> headers) throws IOException {
        // A missing path gets 404, and any non-200 status is sent with an empty body, adding
        // Location only when one is set.
        if (resource == null || resource.status != 200) {
            int status = resource == null ? 404 : resource.status;
            String location = resource == null || resource.location == null ? "" : "Location: " + resource.location + "\r\n";
            out.write(("HTTP/1.1 " + status + " Status\r\n" + location + "Content-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            return;
        }
        StringBuilder head = new StringBuilder();
        String common = "Content-Type: " + resource.contentType + "\r\nEtag: " + resource.etag
                + "\r\nCache-Control: " + resource.cacheControl
                + "\r\nDate: " + httpDate(System.currentTimeMillis())
                + "\r\nLast-Modified: " + httpDate(resource.lastModified) + "\r\nConnection: close\r\n";
        // An exact string match against the quoted ETag gives 304 with the usual headers and no
        // body.
        if (resource.etag.equals(headers.get("if-none-match"))) {
            out.write(("HTTP/1.1 304 Not Modified\r\n" + common + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            return;
        }
        long total = resource.body.length;
        long start = 0;
        long end = total - 1;
        String range = headers.get("range");
        if (range != null) {
            // The -1 limit keeps a trailing empty part, so bytes=9000- gives an empty end and the
            // range runs to total - 1. For bytes=100-199 on 10,000 bytes the result is a 206 for
            // 100-199/10000 with Content-Length 100.
            String[] bounds = range.substring("bytes=".length()).split("-", -1);
            start = Long.parseLong(bounds[0]);
            if (!bounds[1].isEmpty()) {
                // A requested end past the body is cut to the last byte: 99000-199999 on 100,000
                // bytes becomes 99000-99999.
                end = Math.min(end, Long.parseLong(bounds[1]));
            }
            head.append("HTTP/1.1 206 Partial Content\r\nContent-Range: bytes ")
                    .append(start).append('-').append(end).append('/').append(total).append("\r\n");
        } else {
            head.append("HTTP/1.1 200 OK\r\n");
        }
        head.append(common).append("Content-Length: ").append(end - start + 1).append("\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        // Throttled writes send one twentieth of the rate every 50 ms: at 20,000 bytes per second
        // that is 1000 bytes per pause. The floor of 1 keeps very low rates moving, and
        // unthrottled bodies go in 64 KiB chunks.
        int chunk = bytesPerSecond > 0 ? Math.max(1, bytesPerSecond / 20) : 64 * 1024;
        for (long pos = start; pos <= end; pos += chunk) {
            out.write(resource.body, (int) pos, (int) Math.min(chunk, end - pos + 1));
            if (bytesPerSecond > 0) {
                out.flush();
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    // An interrupt ends the body early without the final flush.
                    return;
                }
            }
        }
        out.flush();
    }

    /**
     * Formats the first DateUtils pattern (RFC 1123) in GMT, for the Date and Last-Modified
     * headers.
     */
    static String httpDate(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(millis));
    }
}
