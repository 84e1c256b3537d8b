/*
 * Stand-in for the statistics service, which can't be had here: accepts
 * POST <path>/v1/log/<table,table,...> with Content-Type text/multi-csv, the device line in
 * x-Env and "Authorization: QApp <appID>:<sign>" over the path (401 otherwise), and keeps each
 * table's columns line and rows so that they can be read back. Standard JDK only.
 *
 * By hand: mvn -q test-compile && java -cp target/test-classes stubs.StatsService <port> <appID> <appSalt>
 * and point the library at it with -Ddelivery.log.url=http://127.0.0.1:<port>
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public final class StatsService {

    /** One table's columns line and the rows received for it. */
    public static final class Table {
        public volatile String columns;
        public final List<String> rows = new CopyOnWriteArrayList<>();
    }

    public final Map<String, Table> tables = new ConcurrentHashMap<>();
    /** The x-Env line of each accepted batch. */
    public final List<String> devices = new CopyOnWriteArrayList<>();
    public final AtomicInteger refused = new AtomicInteger();
    private final String appId;
    private final String appSalt;
    private final HttpServer server;

    public StatsService(int port, String appId, String appSalt) throws IOException {
        this.appId = appId;
        this.appSalt = appSalt;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        if (!HttpDnsService.signedBy(exchange, appId, appSalt, path)) {
            refused.incrementAndGet();
            return;
        }
        if (!"POST".equals(exchange.getRequestMethod()) || !path.startsWith("/v1/log/")
                || !"text/multi-csv".equals(exchange.getRequestHeaders().getFirst("Content-Type"))) {
            HttpDnsService.reply(exchange, 400, "{\"error\":\"bad request\"}");
            return;
        }
        String[] names = path.substring("/v1/log/".length()).split(",");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        // A table's block is its columns line, then its rows, then a blank line.
        int index = 0;
        List<String> block = new ArrayList<>();
        for (String line : (body + "\n").split("\r?\n", -1)) {
            if (!line.isEmpty()) {
                block.add(line);
            } else if (!block.isEmpty() && index < names.length) {
                Table table = tables.computeIfAbsent(names[index++], name -> new Table());
                table.columns = block.get(0);
                table.rows.addAll(block.subList(1, block.size()));
                block.clear();
            }
        }
        devices.add(exchange.getRequestHeaders().getFirst("x-Env"));
        HttpDnsService.reply(exchange, 200, "{}");
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("usage: StatsService <port> <appID> <appSalt>");
            System.exit(2);
        }
        System.out.println("statistics stand-in at " + new StatsService(Integer.parseInt(args[0]), args[1], args[2]).url());
    }
}
