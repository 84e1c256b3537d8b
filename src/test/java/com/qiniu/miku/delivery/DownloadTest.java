/*
 * Checks the basic download paths against the loopback origin. It covers client creation, a whole
 * file with its headers and a redirect, and ranges including one clipped at the end of the file
 * and an empty one. It also checks reuse of cached bytes by a second task and by a new client over
 * the same directory.
 */
package com.qiniu.miku.delivery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.qiniu.miku.delivery.exception.MikuException;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class DownloadTest extends ClientTestBase {

    @Test
    public void createNeedsAppIdAndSalt() {
        assertNotNull(client);
        // An empty appId or a null salt makes create return null instead of a client.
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
        // underlayer exposes the origin's raw response headers under their original names.
        assertEquals(Collections.singletonList(String.valueOf(body.length)),
                result.underlayer().headers.get("Content-Length"));

        // A 302 with a relative Location is followed, so /moved.bin yields /a.bin's body.
        Origin.Resource moved = origin.put("/moved.bin", new byte[0]);
        moved.status = 302;
        moved.location = "/a.bin";
        assertArrayEquals(body, download("/moved.bin"));
    }

    @Test
    public void downloadsRange() throws Exception {
        byte[] body = Origin.bytes(100_000);
        origin.put("/r.bin", body);

        // Range is half-open: Range(1000, 5000) is 4000 bytes, and the origin's inclusive
        // Content-Range reads 1000-4999.
        Result result = client.createTask(origin.url("/r.bin"), new Range(1000, 5000)).start();

        assertArrayEquals(Arrays.copyOfRange(body, 1000, 5000), readAll(result.stream()));
        assertEquals(4000, result.size());
        assertEquals(Collections.singletonList("bytes 1000-4999/100000"),
                result.underlayer().headers.get("Content-Range"));
        // An end beyond the file is clipped: 99,000 to 200,000 on a 100,000-byte file leaves 1000
        // bytes.
        Result pastTheEnd = client.createTask(origin.url("/r.bin"), new Range(99_000, 200_000)).start();
        assertEquals(1000, pastTheEnd.size());
        assertEquals(Collections.singletonList("bytes 99000-99999/100000"),
                pastTheEnd.underlayer().headers.get("Content-Range"));
        // A range whose start equals its end holds no bytes and is refused when the task starts.
        assertThrows(MikuException.class, () -> client.createTask(origin.url("/r.bin"), new Range(10, 10)).start());
    }

    @Test
    public void servesSecondTaskAndNewClientFromDisk() throws Exception {
        byte[] body = Origin.bytes(50_000);
        origin.put("/c.bin", body);
        download("/c.bin");
        int requests = origin.requestsFor("/c.bin").size();

        assertArrayEquals(body, download("/c.bin"));
        client.close();
        // The new client uses the same temporary root, so it finds the earlier download on disk
        // and the origin's request count does not rise.
        client = newClient(new Config());
        Result result = client.createTask(origin.url("/c.bin")).start();

        assertArrayEquals(body, readAll(result.stream()));
        assertEquals(body.length, result.fileSize());
        assertEquals(requests, origin.requestsFor("/c.bin").size());
    }
}
