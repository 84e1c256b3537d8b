/*
 * Runs downloads with HttpDNS turned on against stub services. The stub HttpDNS service serves a
 * JSON routing config per domain from configDir, and the stub edge nodes record the requests they
 * get. The tests cover choosing an edge by rule, building cache keys, falling back to the origin,
 * refused or unsupported lookups, reusing stored configs and splitting media between origin and
 * edge. The httpdns URL system property is pointed at the stub for each test and restored
 * afterwards.
 */
package com.qiniu.miku.delivery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.qiniu.miku.delivery.cache2.DomainCache;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.EdgeNode;
import stubs.HttpDnsService;

public class HttpDnsTest extends ClientTestBase {

    /**
     * A cache key that keeps every query parameter and has no path rewrites.
     */
    private static final String ALL_QUERIES = "{\"queryString\":{\"type\":\"all\"},\"rewrites\":[]}";

    private File configDir;
    private HttpDnsService dns;
    private EdgeNode edgeA;
    private EdgeNode edgeB;
    private String savedUrl;

    @Before
    public void setUpServices() throws IOException {
        configDir = folder.newFolder("dns");
        dns = new HttpDnsService(0, "app", "salt", configDir);
        edgeA = new EdgeNode(0);
        edgeB = new EdgeNode(0);
        savedUrl = System.getProperty("delivery.httpdns.url");
        System.setProperty("delivery.httpdns.url", dns.url());
        useHttpDns();
    }

    @After
    public void tearDownServices() throws IOException {
        System.setProperty("delivery.httpdns.url", savedUrl);
        dns.stop();
        edgeA.close();
        edgeB.close();
    }

    /** A new client with HttpDNS on; the old one's cached configs are dropped first. */
    private void useHttpDns() {
        client.clearCache();
        client.close();
        Config config = new Config();
        config.httpDNS = true;
        client = newClient(config);
    }

    /** A config whose group i holds one edge at edgePorts[i]; the rule sends to ruleGroup. */
    private static String config(String pattern, int ruleGroup, String cacheKey, long threshold, int... edgePorts) {
        List<String> groups = new ArrayList<>();
        for (int i = 0; i < edgePorts.length; i++) {
            groups.add("{\"weight\":1,\"elts\":[{\"id\":\"edge-" + i + "\",\"fingerprint\":\"f\",\"replicas\":2,"
                    + "\"addrs\":[{\"ip\":\"127.0.0.1\",\"http\":" + edgePorts[i] + "}]}]}");
        }
        return "{\"ttl\":600,\"bucket\":\"bkt\",\"groups\":[" + String.join(",", groups) + "],"
                + "\"rules\":[{\"pattern\":\"" + pattern + "\",\"servicerate\":1.0,"
                + "\"groups\":[{\"groupidx\":" + ruleGroup + ",\"weight\":1,\"splitn\":1}]}],"
                + "\"cacheKey\":" + cacheKey + ",\"mediaOptimization\":{\"threshold\":" + threshold + "}}";
    }

    /**
     * The stub serves a domain's config from the file named after that domain.
     */
    private void writeConfig(String domain, String json) throws IOException {
        Files.write(new File(configDir, domain + ".json").toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void routesThroughEdgeChosenByRule() throws Exception {
        // The rule names group 1, which holds edgeB, so edgeA should never be asked.
        writeConfig("127.0.0.1", config("bkt/.*", 1, ALL_QUERIES, 0, edgeA.port(), edgeB.port()));
        byte[] body = Origin.bytes(70_000);
        origin.put("/e.bin", body);

        assertArrayEquals(body, download("/e.bin"));

        assertEquals(1, edgeB.requests.size());
        // The edge receives the origin's host and port at the front of its path, followed by the
        // resource path.
        assertTrue(edgeB.requests.get(0).startsWith("GET /127.0.0.1:" + origin.port() + "/e.bin "));
        assertEquals(0, edgeA.requests.size());
        assertEquals(0, dns.refused.get());
        assertTrue(dns.answered.get() > 0);
        // The cache key is the bucket followed by the path, bkt/e.bin, not the source URL.
        assertTrue(client.getCache().getItem("bkt/e.bin") != null);
    }

    @Test
    public void cacheKeyFollowsConfig() throws Exception {
        int port = edgeA.port();
        // The rewrite turns /v/<id>/ into /video/<id>. Four more domains each use one queryString
        // mode with the single value a.
        writeConfig("rw.test", config(".*", 0, "{\"queryString\":{\"type\":\"all\"},"
                + "\"rewrites\":[{\"pattern\":\"^/v/([^/]+)/\",\"repl\":\"/video/${1}\"}]}", 0, port));
        String[] modes = {"include", "exclude", "none", "all"};
        for (String mode : modes) {
            writeConfig(mode + ".test", config(".*", 0, "{\"queryString\":{\"type\":\"" + mode
                    + "\",\"values\":[\"a\"]},\"rewrites\":[]}", 0, port));
        }
        DomainCache cache = DomainCache.create(client.getCache(), "app", "salt", null, null);

        assertEquals("bkt/video/abc?a=1", cache.rewriteUrl("http://rw.test/v/abc/x.mp4?a=1"));
        // A $ in the captured text stays literal and is not expanded again.
        assertEquals("bkt/video/a$1", cache.rewriteUrl("http://rw.test/v/a$1/x.mp4"));
        // With a=1&b=2: include keeps only a, exclude drops a, none drops the whole query, and all
        // keeps both.
        String[] expected = {"bkt/p?a=1", "bkt/p?b=2", "bkt/p", "bkt/p?a=1&b=2"};
        for (int i = 0; i < modes.length; i++) {
            assertEquals(expected[i], cache.rewriteUrl("http://" + modes[i] + ".test/p?a=1&b=2"));
        }
    }

    @Test
    public void failingEdgesFallBackToOrigin() throws Exception {
        byte[] body = Origin.bytes(20_000);
        origin.put("/f.bin", body);
        // The four edges are an origin with no such path (404), one answering 503, a port freed at
        // once so nothing listens on it, and edgeA behind a rule that matches nothing.
        try (Origin missing = new Origin(); Origin failing = new Origin(); ServerSocket closed = new ServerSocket(0)) {
            // The failing edge's resource sits at the path an edge receives, so the request
            // reaches it and gets 503 instead of 404.
            failing.put("/127.0.0.1:" + origin.port() + "/f.bin", new byte[0]).status = 503;
            int closedPort = closed.getLocalPort();
            closed.close();
            int[] edges = {missing.port(), failing.port(), closedPort, edgeA.port()};
            for (int i = 0; i < edges.length; i++) {
                // The last rule matches nothing, so no edge is asked.
                writeConfig("127.0.0.1", config(i == 3 ? "nothing" : "bkt/.*", 0, ALL_QUERIES, 0, edges[i]));
                useHttpDns();

                assertArrayEquals(body, download("/f.bin"));
                // Each round ends at the origin, so after round i it has seen i + 1 requests.
                assertEquals(i + 1, origin.requestsFor("/f.bin").size());
            }
            // The 404 and 503 edges were each tried once before the fallback, and edgeA was never
            // tried.
            assertEquals(1, missing.requests.size());
            assertEquals(1, failing.requests.size());
            assertEquals(0, edgeA.requests.size());
        }
    }

    @Test
    public void unsupportedAreaAndRefusedSignatureUsePlainDns() throws Exception {
        byte[] body = Origin.bytes(5000);
        origin.put("/n.bin", body);

        assertArrayEquals(body, download("/n.bin"));
        assertTrue(dns.answered.get() > 0);

        dns.stop();
        writeConfig("127.0.0.1", config("bkt/.*", 0, ALL_QUERIES, 0, edgeA.port()));
        // A service using a different salt refuses the client's signed queries. Although a config
        // now exists, the download still goes straight to the origin.
        dns = new HttpDnsService(0, "app", "other-salt", configDir);
        System.setProperty("delivery.httpdns.url", dns.url());
        useHttpDns();
        assertArrayEquals(body, download("/n.bin"));

        assertTrue(dns.refused.get() > 0);
        assertEquals(0, edgeA.requests.size());
        assertEquals(2, origin.requestsFor("/n.bin").size());
    }

    @Test
    public void storedConfigRoutesNewClientWithoutAskingAgain() throws Exception {
        writeConfig("127.0.0.1", config("bkt/.*", 0, ALL_QUERIES, 0, edgeA.port()));
        origin.put("/s1.bin", Origin.bytes(1000));
        byte[] body = Origin.bytes(2000);
        origin.put("/s2.bin", body);
        download("/s1.bin");
        assertEquals("127.0.0.1", client.getCache().listDns().get(0).domain);
        int asked = dns.answered.get();
        // Over a second old: its ttl is in seconds, the row's age in milliseconds.
        Thread.sleep(1100);

        client.close();
        // After close, listDns returns an empty list.
        assertTrue(client.getCache().listDns().isEmpty());
        Config config = new Config();
        config.httpDNS = true;
        client = newClient(config);

        assertArrayEquals(body, download("/s2.bin"));
        assertEquals(asked, dns.answered.get());
        // edgeA served both files: the first through the fresh lookup and the second through the
        // stored config.
        assertEquals(2, edgeA.requests.size());
    }

    @Test
    public void mediaSplitsBetweenOriginAndEdge() throws Exception {
        int threshold = 100_000;
        writeConfig("127.0.0.1", config("bkt/.*", 0, ALL_QUERIES, threshold, edgeA.port()));
        // The body is the threshold plus 2 MiB plus 1000 bytes, longer than the threshold.
        byte[] body = Origin.bytes(threshold + 2 * 1024 * 1024 + 1000);
        origin.put("/m.mp4", body);

        assertArrayEquals(body, download("/m.mp4"));

        assertEquals(1, edgeA.requests.size());
        // The edge gets one inclusive range from the threshold to the last byte. The origin's
        // first request is a range starting at 0.
        assertTrue(edgeA.requests.get(0).endsWith("bytes=" + threshold + "-" + (body.length - 1)));
        assertTrue(origin.requestsFor("/m.mp4").get(0).headers.get("range").startsWith("bytes=0-"));
    }
}
