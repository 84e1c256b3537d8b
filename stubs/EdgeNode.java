/*
 * Stand-in for an edge node of the delivery network, which can't be had here: it receives
 * GET /<host[:port]>/<path>?<query>, fetches http://<host[:port]>/<path>?<query> from the origin
 * with the request's Range, and answers with the origin's status, body and headers, written
 * from a plain socket so that header names keep the case the library reads. Standard JDK only.
 *
 * By hand: mvn -q test-compile && java -cp target/test-classes stubs.EdgeNode <port>
 * and give its address in the HttpDNS config's addrs: {"ip":"127.0.0.1","http":<port>}
 */
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class EdgeNode extends LoopbackServer {

    /** Header names passed on from the origin, in the case the library reads them. */
    private static final String[] HEADERS = {
            "Content-Type", "Content-Length", "Content-Range", "Etag", "Cache-Control", "Date",
            "Last-Modified", "Expires", "Age", "X-M-Reqid"
    };

    /** The request line and Range of each request served, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public EdgeNode(int port) throws IOException {
        super(port, "edge-node");
    }

    @Override
    protected void serve(Socket s) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
        String line = reader.readLine();
        String range = null;
        String header;
        while ((header = reader.readLine()) != null && !header.isEmpty()) {
            if (header.toLowerCase().startsWith("range:")) {
                range = header.substring("range:".length()).trim();
            }
        }
        if (line == null) {
            return;
        }
        requests.add(line + (range == null ? "" : " " + range));
        forward(line.split(" ")[1], range, s.getOutputStream());
    }

    private static void forward(String target, String range, OutputStream out) throws IOException {
        HttpURLConnection origin;
        int status;
        try {
            origin = (HttpURLConnection) new URL("http:/" + target).openConnection();
            origin.setInstanceFollowRedirects(false);
            if (range != null) {
                origin.setRequestProperty("Range", range);
            }
            status = origin.getResponseCode();
        } catch (IOException e) {
            out.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            return;
        }
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(status).append(" Edge\r\n");
        for (String name : HEADERS) {
            String value = origin.getHeaderField(name);
            if (value != null) {
                head.append(name).append(": ").append(value).append("\r\n");
            }
        }
        head.append("Connection: close\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        InputStream body = status < 400 ? origin.getInputStream() : origin.getErrorStream();
        if (body != null) {
            try (InputStream in = body) {
                in.transferTo(out);
            }
        }
        out.flush();
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        if (args.length != 1) {
            System.err.println("usage: EdgeNode <port>");
            System.exit(2);
        }
        System.out.println("edge node stand-in on 127.0.0.1:" + new EdgeNode(Integer.parseInt(args[0])).port());
        Thread.currentThread().join();
    }
}
