package com.qiniu.miku.delivery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import com.qiniu.miku.delivery.exception.MikuException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private Origin origin;
    private MikuDeliveryClient client;

    @Before
    public void setUp() throws IOException {
        origin = new Origin();
        client = newClient();
    }

    @After
    public void tearDown() throws IOException {
        client.close();
        origin.close();
    }

    private MikuDeliveryClient newClient() {
        Config config = new Config();
        config.cacheConfig = new CacheConfig(0, folder.getRoot().getPath(), null);
        return MikuDeliveryClient.create(context, "app", "salt", config);
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    @Test
    public void createNeedsAppIdAndSalt() {
        assertNotNull(client);
        assertNull(MikuDeliveryClient.create(context, "", "salt", null));
        assertNull(MikuDeliveryClient.create(context, "app", null, null));
    }

    @Test
    public void downloadsWholeResource() throws Exception {
        byte[] body = Origin.bytes(300_000);
        origin.put("/a.bin", body).contentType = "application/x-test";

        Result result = client.createTask(origin.url("/a.bin")).start();

        assertArrayEquals(body, readAll(result.stream()));
        assertEquals(body.length, result.size());
        assertEquals(body.length, result.fileSize());
        assertEquals("application/x-test", result.contentType());
        assertEquals(Collections.singletonList(String.valueOf(body.length)),
                result.underlayer().headers.get("Content-Length"));
    }

    @Test
    public void downloadsRange() throws Exception {
        byte[] body = Origin.bytes(100_000);
        origin.put("/r.bin", body);

        Result result = client.createTask(origin.url("/r.bin"), new Range(1000, 5000)).start();

        assertArrayEquals(Arrays.copyOfRange(body, 1000, 5000), readAll(result.stream()));
        assertEquals(4000, result.size());
        assertEquals(Collections.singletonList("bytes 1000-4999/100000"),
                result.underlayer().headers.get("Content-Range"));
        assertThrows(MikuException.class, () -> client.createTask(origin.url("/r.bin"), new Range(10, 10)).start());
    }

    @Test
    public void servesSecondTaskAndNewClientFromDisk() throws Exception {
        byte[] body = Origin.bytes(50_000);
        origin.put("/c.bin", body);
        readAll(client.createTask(origin.url("/c.bin")).start().stream());
        int requests = origin.requestsFor("/c.bin").size();

        assertArrayEquals(body, readAll(client.createTask(origin.url("/c.bin")).start().stream()));
        client.close();
        client = newClient();
        Result result = client.createTask(origin.url("/c.bin")).start();

        assertArrayEquals(body, readAll(result.stream()));
        assertEquals(body.length, result.fileSize());
        assertEquals(requests, origin.requestsFor("/c.bin").size());
    }
}
