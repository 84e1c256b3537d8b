package com.qiniu.miku.delivery;

import android.text.TextUtils;

import com.qiniu.miku.delivery.util.MikuLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ServerSocketFactory;

/**
 * 本地 HTTP 服务，负责响应本地的 Range 请求并转发到 MikuDelivery。
 */
final class LocalHttpServer {

    private final TokenRegistry registry;
    private final MikuDeliveryClient client;
    private ServerSocket serverSocket;
    private ThreadPoolExecutor executor;
    private String address;

    LocalHttpServer(TokenRegistry registry, MikuDeliveryClient client) {
        this.registry = registry;
        this.client = client;
    }

    /**
     * 绑定到本地端口并启动 accept 线程。
     */
    public void start() {
        // The core size follows the client's pool. Because the queue is unbounded, threads beyond
        // the core count are never created, and extra sockets wait in the queue.
        executor = new ThreadPoolExecutor(
                client.getExecutor().getCorePoolSize(), Integer.MAX_VALUE,
                2L, TimeUnit.SECONDS, new LinkedBlockingDeque<>(), new ServerThreadFactory());
        try {
            // Port 0 lets the system choose a free port, and binding to loopback accepts only
            // connections from the same device.
            InetSocketAddress socketAddress = new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0);
            this.serverSocket = ServerSocketFactory.getDefault().createServerSocket();
            serverSocket.bind(socketAddress);
            // start does not return until the accept thread has begun running.
            CountDownLatch latch = new CountDownLatch(1);
            new Thread(() -> {
                latch.countDown();
                acceptLoop();
            }).start();
            latch.await();
            this.address = "http:/" + serverSocket.getLocalSocketAddress().toString();
        } catch (Exception e) {
            MikuLog.error("Server", "server start failed : " + e);
            throw new RuntimeException(e);
        }
    }

    /**
     * 阻塞接收连接并提交给线程池处理。
     */
    private void acceptLoop() {
        while (true) {
            try {
                // accept blocks here; once stop closes serverSocket it throws, which ends this
                // loop.
                Socket socket = this.serverSocket.accept();
                this.executor.execute(() -> handleSocket(socket));
            } catch (IOException e) {
                MikuLog.info("Server", "socket is closed!");
                break;
            }
        }
    }

    /**
     * 处理单次 HTTP 请求：解析 Range -> 创建 Task -> 写回分片。
     */
    private void handleSocket(Socket socket) {
        Task task = null;
        Result result = null;
        try {
            ParsedRequest request = parseRequest(socket.getInputStream());
            Range range = null;
            if (request.range != null) {
                // An open-ended range passes -1 as the second argument. Otherwise "bytes=100-199"
                // gives start 100 and length 100, so the range becomes (100, 200).
                if (request.range.length == -1) {
                    range = new Range(request.range.start, request.range.length);
                } else {
                    range = new Range(request.range.start, request.range.start + request.range.length);
                }
            }
            task = client.createTask(registry.lookup(request.uri), range);
            try {
                // If the task cannot start, a 500 with a minimal plain-text header block is sent,
                // and the finally block still runs cleanup.
                result = task.start();
            } catch (Exception e) {
                String headers = buildHeaders(null);
                writeStatusLine(socket.getOutputStream(), 500);
                socket.getOutputStream().write(headers.getBytes(StandardCharsets.UTF_8));
                return;
            }
            int status = request.range != null ? 206 : 200;
            long fileSize = result.fileSize();
            // Fills in an open-ended length from the file size: "bytes=100-" on a 1000-byte file
            // gives 900.
            if (request.range != null && request.range.length == -1) {
                request.range.length = fileSize - request.range.start;
            }
            // Copies the upstream response's headers, then streams the body in 4 KiB pieces until
            // the result stream reports its end.
            String headers = buildHeaders(result.underlayer().headers);
            writeStatusLine(socket.getOutputStream(), status);
            socket.getOutputStream().write(headers.getBytes(StandardCharsets.UTF_8));
            OutputStream outputStream = socket.getOutputStream();
            InputStream inputStream = result.stream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }
            outputStream.flush();
        } catch (Exception e) {
            e.printStackTrace();
            MikuLog.error("Server", "processSocket error : " + e);
        } finally {
            // Cleanup runs on success and failure alike: cancel the task, close its stream, close
            // the socket. Errors here are dropped so that one failing step does not hide the
            // original outcome.
            try {
                if (task != null) {
                    task.cancel();
                }
                if (result != null) {
                    result.stream().close();
                }
                closeSocket(socket);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * 解析简单 HTTP GET 请求，提取 URI 与 Range 头。
     */
    private static ParsedRequest parseRequest(InputStream inputStream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        String line;
        ParsedRequest request = new ParsedRequest();
        while (!TextUtils.isEmpty(line = reader.readLine())) {
            RangeSpec range = null;
            if (line.startsWith("Range: bytes=")) {
                range = new RangeSpec();
                // Takes the start between '=' and '-'. Since the end is inclusive, "bytes=0-99"
                // gives length 100; a missing or unparsable end yields -1.
                range.start = Long.parseLong(
                        line.substring(line.indexOf("=") + 1, line.indexOf("-")));
                try {
                    range.length = Long.parseLong(
                            line.substring(line.indexOf("-") + 1)
                    ) - range.start + 1;
                } catch (Exception ignored) {
                    range.length = -1L;
                }
            }
            if (range != null) {
                request.range = range;
            }

            String uri = null;
            Pattern pattern = Pattern.compile("GET /(.*) HTTP");
            Matcher matcher = pattern.matcher(line);
            if (matcher.find()) {
                String path = matcher.group(1);
                if (path.contains("?")) {
                    String[] split = path.split("\\?");
                    uri = split[0];
                } else {
                    uri = path;
                }
            }
            if (uri != null) {
                request.uri = uri;
            }
        }
        if (request.uri == null) {
            throw new IOException("Uri not found!");
        }
        return request;
    }

    /**
     * 构造响应头。
     */
    private static String buildHeaders(Map<String, List<String>> headers) {
        if (headers == null) {
            SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
            return "Content-Type: text/plain; charset=utf-8\n" +
                    "Date: " + sdf.format(new Date()) + "\n" +
                    "\n";
        }
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            builder.append(entry.getKey()).append(": ")
                    .append(entry.getValue().get(0))
                    .append(System.lineSeparator());
        }
        builder.append(System.lineSeparator());
        return builder.toString();
    }

    /**
     * 写状态行。
     */
    private static void writeStatusLine(OutputStream outputStream, int status) throws IOException {
        // Status codes other than 200, 206 and 500 write an empty status line.
        String line = "";
        switch (status) {
            case 200:
                line = "HTTP/1.1 200 OK\n";
                break;
            case 206:
                line = "HTTP/1.1 206 Partial Content\n";
                break;
            case 500:
                line = "HTTP/1.1 500 Server Error\n";
                break;
            default:
                break;
        }
        outputStream.write(line.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * 关闭 Socket 并处理 already-closed 情况。
     */
    private static void closeSocket(Socket socket) throws IOException {
        if (!socket.isInputShutdown()) {
            socket.shutdownInput();
        }
        if (!socket.isOutputShutdown()) {
            socket.shutdownOutput();
        }
        if (!socket.isClosed()) {
            socket.close();
        }
    }

    public String getAddress() {
        return address;
    }

    public void stop() {
        try {
            serverSocket.close();
            executor.shutdown();
        } catch (IOException e) {
            MikuLog.error("Server", "server shut down error : " + e);
        }
    }

    private static final class ParsedRequest {

        RangeSpec range;
        String uri;
    }

    /**
     * length -1 marks an open-ended range until handleSocket fills it in from the file size.
     */
    private static final class RangeSpec {

        long start;
        long length;
    }
}
