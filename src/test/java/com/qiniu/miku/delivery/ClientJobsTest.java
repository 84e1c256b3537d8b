/*
 * Drives whole-client behaviour against the loopback origin and counts the requests it receives to
 * tell cache hits from network fetches. It covers expiry-based revalidation, server freshness, the
 * local range proxy, clearing and closing the client, custom cache keys and resolvers, and
 * size-limited eviction. Tests that need another Config close the base client and assign a new one
 * to the shared field, so the teardown closes whichever client is current.
 */
package com.qiniu.miku.delivery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.qiniu.miku.delivery.exception.CacheException;
import com.qiniu.miku.delivery.exception.HttpException;
import com.qiniu.miku.delivery.exception.MikuException;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class ClientJobsTest extends ClientTestBase {

    /**
     * The third argument is the task's expiry in seconds. The tests pass 3600, -1 and 1.
     */
    private byte[] download(String path, long expiry) throws Exception {
        return readAll(client.createTask(origin.url(path), null, expiry).start().stream());
    }

    @Test
    public void revalidatesByExpiry() throws Exception {
        byte[] body = Origin.bytes(20_000);
        origin.put("/v.bin", body);
        // Primes the cache with one network request. Every later assertion counts requests from
        // this one.
        download("/v.bin");

        // An expiry of 3600 s has not elapsed, so the bytes come from disk and the origin still
        // has only the single request.
        assertArrayEquals(body, download("/v.bin", 3600));
        assertEquals(1, origin.requestsFor("/v.bin").size());

        // Asked always: 304 keeps the bytes without a new download.
        assertArrayEquals(body, download("/v.bin", -1));
        assertEquals(2, origin.requestsFor("/v.bin").size());
        assertEquals("\"v1\"", origin.requestsFor("/v.bin").get(1).headers.get("if-none-match"));

        // Elapsed max age asks too; a changed resource (200) is downloaded anew.
        Thread.sleep(1100);
        byte[] changed = Origin.bytes(30_000);
        // bytes(n) depends only on the index, so the first 20,000 bytes of bytes(30_000) match the
        // old body. Flipping byte 0 makes the new content differ from its first byte.
        changed[0] ^= 1;
        origin.put("/v.bin", changed).etag = "\"v2\"";
        assertArrayEquals(changed, download("/v.bin", 1));
        assertEquals(4, origin.requestsFor("/v.bin").size());
    }

    /**
     * Under the default expiry the origin's Cache-Control decides. max-age=3600 keeps the second
     * fetch local, while max-age=0 sends it back to the origin.
     */
    @Test
    public void serverFreshnessDecidesWithZeroExpiry() throws Exception {
        origin.put("/fresh.bin", Origin.bytes(1000));
        origin.put("/stale.bin", Origin.bytes(1000)).cacheControl = "max-age=0";
        download("/fresh.bin");
        download("/stale.bin");

        download("/fresh.bin");
        download("/stale.bin");

        assertEquals(1, origin.requestsFor("/fresh.bin").size());
        assertEquals(2, origin.requestsFor("/stale.bin").size());
    }

    /**
     * Only builds the connection; the request goes out when a response method or stream is first
     * used.
     */
    private static HttpURLConnection get(String url, String range) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (range != null) {
            connection.setRequestProperty("Range", range);
        }
        return connection;
    }

    @Test
    public void proxyServesRanges() throws Exception {
        byte[] body = Origin.bytes(10_000);
        origin.put("/p.bin", body);
        String proxy = client.makeProxyURL(origin.url("/p.bin"));

        // The Range header is inclusive, so bytes 100 to 199 are 100 bytes, as Content-Length
        // shows.
        HttpURLConnection partial = get(proxy, "bytes=100-199");
        assertEquals(206, partial.getResponseCode());
        assertEquals("bytes 100-199/10000", partial.getHeaderField("Content-Range"));
        assertEquals("100", partial.getHeaderField("Content-Length"));
        assertArrayEquals(Arrays.copyOfRange(body, 100, 200), readAll(partial.getInputStream()));

        // An open-ended range runs to the last byte: 9000 to 9999 of 10,000.
        HttpURLConnection tail = get(proxy, "bytes=9000-");
        assertEquals("bytes 9000-9999/10000", tail.getHeaderField("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(body, 9000, 10000), readAll(tail.getInputStream()));

        HttpURLConnection whole = get(proxy, null);
        assertEquals(200, whole.getResponseCode());
        assertArrayEquals(body, readAll(whole.getInputStream()));

        // The origin answers 404 for an unknown path, and the proxy reports that as 500.
        assertEquals(500, get(client.makeProxyURL(origin.url("/missing.bin")), null).getResponseCode());
    }

    /**
     * After clearCache the cache directory and the item row are both gone, so the next download
     * goes to the origin again and its request count rises to 2.
     */
    @Test
    public void clearCacheDropsFilesAndRows() throws Exception {
        origin.put("/x.bin", Origin.bytes(1000));
        download("/x.bin");
        File dir = new File(client.getCache().getDirectory());
        assertEquals(1, dir.list().length);

        client.clearCache();

        assertFalse(dir.exists());
        assertNull(client.getCache().getItem(origin.url("/x.bin")));
        download("/x.bin");
        assertEquals(2, origin.requestsFor("/x.bin").size());
    }

    /**
     * After close, makeProxyURL returns null and a task created earlier refuses to start. The
     * second close, plus the one in teardown, shows that close can be called repeatedly without
     * throwing.
     */
    @Test
    public void closeStopsTheClient() throws Exception {
        origin.put("/x.bin", Origin.bytes(1000));
        String proxy = client.makeProxyURL(origin.url("/x.bin"));
        Task task = client.createTask(origin.url("/x.bin"));

        client.close();

        assertNull(client.makeProxyURL(origin.url("/x.bin")));
        assertThrows(MikuException.class, task::start);
        // Refused, or unanswered should anything else take the freed port: the proxy is gone.
        HttpURLConnection stopped = get(proxy, null);
        // The read timeout turns a connection that is never answered into an IOException instead
        // of a hang.
        stopped.setReadTimeout(5000);
        assertThrows(IOException.class, stopped::getResponseCode);
        client.close();
    }

    /**
     * The cacheURL function strips the query, so both token URLs map to one cache entry. The
     * second download is served from disk, and requestsFor ignores queries when counting.
     */
    @Test
    public void cacheUrlKeySharesBytes() throws Exception {
        byte[] body = Origin.bytes(3000);
        origin.put("/k.bin", body);
        Config config = new Config();
        config.cacheURL = url -> url.split("\\?")[0];
        client.close();
        client = newClient(config);

        download("/k.bin?token=1");
        byte[] second = download("/k.bin?token=2");

        assertArrayEquals(body, second);
        assertEquals(1, origin.requestsFor("/k.bin").size());
    }

    @Test
    public void customResolverDialsItsAddresses() throws Exception {
        byte[] body = Origin.bytes(3000);
        origin.put("/d.bin", body);
        Config config = new Config();
        // Only origin.test resolves to loopback. Returning null for any other host makes the
        // unknown.test task fail with HttpException.
        config.resolver = host -> {
            if (!host.equals("origin.test")) {
                return null;
            }
            ResolveResult result = new ResolveResult();
            result.IPs = Collections.singletonList("127.0.0.1");
            result.TTL = 60;
            return result;
        };
        client.close();
        client = newClient(config);

        byte[] bytes = readAll(client.createTask("http://origin.test:" + origin.port() + "/d.bin").start().stream());

        assertArrayEquals(body, bytes);
        assertThrows(HttpException.class, () -> client.createTask("http://unknown.test/d.bin").start());
        // An address without a port keeps the URL's own port.
        HttpClient.HttpRequest request = new HttpClient.HttpRequest("http://origin.test:" + origin.port() + "/d.bin");
        request.setIp("127.0.0.1");
        request.addHeader("Host", "origin.test");
        assertEquals(200, new HttpClient(context).execute(request, false).getStatusCode());
    }

    /**
     * The cache holds 100,000 bytes and three 40,000-byte files need 120,000. Reading a, then b,
     * then a again leaves b least recently used, so fetching c evicts b. The 5 ms sleeps keep the
     * access times apart.
     */
    @Test
    public void cacheConfigEvictsLeastRecentlyUsed() throws Exception {
        Config config = new Config();
        config.cacheConfig = new CacheConfig(100_000, folder.newFolder("own").getPath(), "own.db");
        client.close();
        client = newClient(config);
        for (String name : new String[]{"/a.bin", "/b.bin", "/c.bin", "/big.bin"}) {
            origin.put(name, Origin.bytes(name.equals("/big.bin") ? 200_000 : 40_000));
        }
        download("/a.bin");
        Thread.sleep(5);
        download("/b.bin");
        Thread.sleep(5);
        download("/a.bin");
        Thread.sleep(5);

        download("/c.bin");

        // The cache directory and database come from the custom CacheConfig, not from the base
        // test's temporary root.
        assertTrue(client.getCache().getDirectory().startsWith(folder.getRoot().getPath() + "/own/"));
        assertTrue(context.getDatabasePath("own.db").exists());
        assertNull(client.getCache().getItem(origin.url("/b.bin")));
        download("/a.bin");
        download("/b.bin");
        // a survived eviction and is read locally, while b must be fetched again. A 200,000-byte
        // file is larger than the whole cache and is refused.
        assertEquals(1, origin.requestsFor("/a.bin").size());
        assertEquals(2, origin.requestsFor("/b.bin").size());
        CacheException error = assertThrows(CacheException.class, () -> download("/big.bin"));
        assertEquals("Cache size not enough!", error.getMessage());
    }

    @Test
    public void startRejectsBadUrlAndMissingResource() {
        // A URL with a non-HTTP scheme is rejected before any request, while a 404 from the origin
        // surfaces as HttpException.
        MikuException invalid = assertThrows(MikuException.class, () -> client.createTask("ftp://127.0.0.1/x").start());
        assertEquals("Invalid url!", invalid.getMessage());
        assertThrows(HttpException.class, () -> download("/missing.bin"));
    }
}
