/*
 * Stand-in for the HttpDNS service, which can't be had here: answers
 * GET <path>?name=<domain> with the domain's routing config as the operator wrote it, one file
 * <domain>.json in the config folder, or NotSupportedArea for a domain without one. Requests
 * must carry "Authorization: QApp <appID>:<sign>", the URL-safe Base64 HMAC-SHA1 of
 * "<path>?<query>\n" keyed by the app's salt; any other answers 401. Standard JDK only.
 *
 * By hand: mvn -q test-compile && java -cp target/test-classes stubs.HttpDnsService <port> <appID> <appSalt> <configDir>
 * and point the library at it with -Ddelivery.httpdns.url=http://127.0.0.1:<port>/v1/resolve
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class HttpDnsService {

    public final AtomicInteger answered = new AtomicInteger();
    public final AtomicInteger refused = new AtomicInteger();
    private final String appId;
    private final String appSalt;
    private final File configDir;
    private final HttpServer server;

    public HttpDnsService(int port, String appId, String appSalt, File configDir) throws IOException {
        this.appId = appId;
        this.appSalt = appSalt;
        this.configDir = configDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v1/resolve";
    }

    public void stop() {
        server.stop(0);
    }

    /** True for a request whose Authorization signs the given path and query; else answers 401. */
    static boolean signedBy(HttpExchange exchange, String appId, String appSalt, String pathAndQuery) throws IOException {
        String expected;
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(appSalt.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            byte[] digest = mac.doFinal((pathAndQuery + "\n").getBytes(StandardCharsets.UTF_8));
            expected = "QApp " + appId + ":" + Base64.getUrlEncoder().encodeToString(digest);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        if (expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            return true;
        }
        reply(exchange, 401, "{\"error\":\"bad token\"}");
        return false;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        if (!signedBy(exchange, appId, appSalt, query == null ? path : path + "?" + query)) {
            refused.incrementAndGet();
            return;
        }
        String domain = "";
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("name=")) {
                domain = pair.substring("name=".length());
            }
        }
        File config = new File(configDir, domain + ".json");
        answered.incrementAndGet();
        if (domain.isEmpty() || domain.contains("/") || !config.isFile()) {
            reply(exchange, 200, "{\"code\":\"NotSupportedArea\",\"error\":\"no route for " + domain + "\"}");
        } else {
            reply(exchange, 200, new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8));
        }
    }

    static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 4) {
            System.err.println("usage: HttpDnsService <port> <appID> <appSalt> <configDir>");
            System.exit(2);
        }
        HttpDnsService service = new HttpDnsService(Integer.parseInt(args[0]), args[1], args[2], new File(args[3]));
        System.out.println("HttpDNS stand-in at " + service.url());
    }
}
