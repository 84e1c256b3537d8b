/*
 * Runs the library by hand against a real URL given in system properties. It downloads the
 * resource through a task and writes it to a file, then asks the local proxy for the first 100
 * bytes and prints the status, Content-Range and byte count. It is a JUnit test only so that
 * Robolectric can supply an Android Context.
 */
package com.qiniu.miku.delivery;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part, run by Robolectric:
 * mvn -B -q test -Dtest=DownloadExample -Durl=http://... [-Dout=target/download.bin]
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadExample {

    @Test
    public void run() throws Exception {
        String url = System.getProperty("url");
        if (url == null || url.isEmpty()) {
            throw new IllegalArgumentException("Give the URL to download: -Durl=http://...");
        }
        File out = new File(System.getProperty("out", "target/download.bin"));
        Context context = RuntimeEnvironment.getApplication();
        Config config = new Config();
        // The cache directory is outside any temporary folder, so a second run may serve the task
        // from disk.
        config.cacheConfig = new CacheConfig(0, new File("target/example-cache").getAbsolutePath(), null);
        MikuDeliveryClient client = MikuDeliveryClient.create(context, "example-app", "example-salt", config);

        Result result = client.createTask(url).start();
        System.out.println("size=" + result.size() + " fileSize=" + result.fileSize()
                + " contentType=" + result.contentType());
        try (InputStream in = result.stream(); OutputStream file = new FileOutputStream(out)) {
            in.transferTo(file);
        }
        System.out.println("wrote " + out.length() + " bytes to " + out.getPath());

        // The proxy URL wraps the same source URL, so the bytes the task just cached can be served
        // from it.
        String proxyUrl = client.makeProxyURL(url);
        HttpURLConnection connection = (HttpURLConnection) new URL(proxyUrl).openConnection();
        // Inclusive bounds: 0 to 99 asks for 100 bytes.
        connection.setRequestProperty("Range", "bytes=0-99");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            in.transferTo(bytes);
        }
        System.out.println("proxy " + proxyUrl + ": " + connection.getResponseCode()
                + " Content-Range=" + connection.getHeaderField("Content-Range")
                + " bytes=" + bytes.size());
        // Closing stops the proxy and the client's other work; the proxy URL is no longer served
        // after this.
        client.close();
    }
}
