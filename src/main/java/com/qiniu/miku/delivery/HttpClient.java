/*
 * Sends one HTTP request for the delivery layer, and can connect straight to a given IP while
 * keeping the logical host for the Host header, the TLS server name and the certificate check.
 * execute turns an HttpRequest into a URL and opens an HttpURLConnection. It then applies headers
 * and timeouts, follows at most one redirect, and wraps the status, body stream and headers in an
 * HttpResponse. For HTTPS, SessionSocketFactory and HostMatchVerifier both receive the Host header
 * value, so the TLS session and the hostname check use that name rather than the IP in the URL.
 * Any IOException surfaces as an HttpException.
 */
package com.qiniu.miku.delivery;

import android.content.Context;
import android.net.SSLCertificateSocketFactory;
import android.net.SSLSessionCache;
import android.text.TextUtils;

import com.qiniu.miku.delivery.core.Connector;
import com.qiniu.miku.delivery.core.HttpResponse;
import com.qiniu.miku.delivery.core.Request;
import com.qiniu.miku.delivery.core.Response;
import com.qiniu.miku.delivery.exception.HttpException;
import com.qiniu.miku.delivery.util.HttpHeaderParser;
import com.qiniu.miku.delivery.util.IpAddressUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

final class HttpClient implements Connector {

    /**
     * Passed to each SessionSocketFactory so TLS sessions can be kept in an SSLSessionCache.
     */
    private final Context context;

    public HttpClient(Context context) {
        this.context = context;
    }

    /**
     * Only HttpRequest instances are accepted; any other Request fails the cast. With fast set,
     * the host name moves into the path and HTTPS becomes plain HTTP, so the request goes
     * unencrypted to a path that starts with the host name.
     */
    public Response execute(Request request, boolean fast) throws HttpException {
        try {
            HttpRequest req = (HttpRequest) request;
            HttpURLConnection connection;
            String url = req.url;
            // The swap happens only when "//" + req.host occurs in the URL, so req.host must have
            // been set through addHeader("Host", ...) to the URL's host; otherwise the URL stays
            // as it is.
            if (req.ip != null) {
                // IPv6 literals need brackets in a URL authority, for example ::1 becomes [::1].
                String asUrl = IpAddressUtils.isIpv6Literal(req.ip) ? "[" + req.ip + "]" : req.ip;
                if (req.port != -1) {
                    asUrl = fast ? asUrl + ":" + req.port + "/" + req.host : asUrl + ":" + req.port;
                } else if (fast) {
                    asUrl = asUrl + "/" + req.host;
                }
                // Only the authority, the first "//host", is swapped; the path and query keep
                // the host name.
                url = url.replaceFirst(Pattern.quote("//" + req.host), Matcher.quoteReplacement("//" + asUrl));
                // Only the scheme prefix is rewritten, so a fast request never sets up TLS and no
                // certificate is checked.
                if (fast && url.startsWith("https")) {
                    url = url.replaceFirst("https", "http");
                }
            }

            connection = (HttpURLConnection) new URL(url).openConnection();
            // Sent explicitly because the URL may now name an IP; the header loop below may set
            // Host again.
            connection.addRequestProperty("Host", req.host);

            // Redirects are handled by hand below, so a Location can be re-requested without the
            // original Host header.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod(req.method);
            // Both timeouts are in milliseconds: 6 seconds to connect and 6 seconds between reads.
            connection.setConnectTimeout(6000);
            connection.setReadTimeout(6000);
            // setRequestProperty replaces any earlier value for the key, so when a header holds
            // several values only the last one is sent.
            for (Map.Entry<String, List<String>> e : req.headers.entrySet()) {
                for (String v : e.getValue()) {
                    connection.setRequestProperty(e.getKey(), v);
                }
            }
            // Checked on the rewritten URL, so fast requests, already turned into http, skip the
            // TLS setup.
            if (url.startsWith("https")) {
                ((HttpsURLConnection) connection)
                        .setSSLSocketFactory(new SessionSocketFactory(context,
                                connection.getRequestProperty("Host")));
                ((HttpsURLConnection) connection).setHostnameVerifier(
                        new HostMatchVerifier(connection.getRequestProperty("Host")));
            }

            connection.connect();
            boolean isRedirect = false;
            // 301, 302, 303, 307 and 308 count as redirects; any other code, 304 included, is
            // returned as it is.
            switch (connection.getResponseCode()) {
                case HttpURLConnection.HTTP_MOVED_PERM:
                case HttpURLConnection.HTTP_MOVED_TEMP:
                case HttpURLConnection.HTTP_SEE_OTHER:
                case 307:
                case 308:
                    isRedirect = true;
                    break;
            }

            // Only one redirect hop is followed, and only with a Location, which may be relative
            // to the request URL. Host entries from the request headers are not copied, so the
            // redirect target's own host applies.
            String location = connection.getHeaderField("Location");
            if (isRedirect && location != null) {
                // Resolving against connection.getURL() lets a relative Location such as /b.mp4
                // keep the scheme and authority of the first request.
                URL redirectUrl = new URL(connection.getURL(), location);
                // The new connection starts from default settings; the 6-second timeouts, socket
                // factory and verifier set above are not applied to it.
                connection = (HttpURLConnection) redirectUrl.openConnection();
                connection.setRequestMethod(req.method);
                for (Map.Entry<String, List<String>> e : req.headers.entrySet()) {
                    for (String v : e.getValue()) {
                        if (!e.getKey().equals("Host")) {
                            connection.setRequestProperty(e.getKey(), v);
                        }
                    }
                }
                connection.connect();
            }

            InputStream is = null;
            // Only a 2xx status exposes a body stream; for any other status the response carries
            // null, and only its status and headers are usable.
            int statusCode = connection.getResponseCode();
            if (statusCode >= 200 && statusCode < 300) {
                is = connection.getInputStream();
            }

            connection.getResponseMessage();

            // Nothing here closes the stream or disconnects, so the returned stream belongs to the
            // caller.
            return new HttpResponse(statusCode, is, connection.getHeaderFields());
        } catch (IOException ioException) {
            ioException.printStackTrace();
            // Only the message is carried over; the IOException is not attached as a cause.
            throw new HttpException(ioException.getMessage());
        }
    }

    /**
     * Request description filled in by the caller: url is fixed at construction and method is
     * always GET, while host, ip and port are set afterwards and read by execute.
     */
    static final class HttpRequest implements Request {
        private final String url;
        private final String method;
        private final HashMap<String, List<String>> headers = new HashMap<>();
        /**
         * Set only through addHeader with the key "Host"; execute uses it for the Host header, the
         * TLS server name and the certificate check.
         */
        private String host;
        /**
         * When non-null, execute connects to this address instead of the URL's host.
         */
        private String ip;
        private int port = -1;

        public HttpRequest(String url) {
            this.method = "GET";
            this.url = url;
        }

        public String getUrl() {
            return url;
        }

        /**
         * Host parsed from url by HttpHeaderParser, which can differ from the Host header value.
         */
        public String getUrlHost() {
            return HttpHeaderParser.getHost(url);
        }

        /**
         * Keys match case-sensitively, so only exactly "Host" updates host; a repeated key appends
         * to the same list, so two Range calls give a two-item list.
         */
        public void addHeader(String key, String value) {
            if ("Host".equals(key)) {
                host = value;
            }
            if (headers.containsKey(key)) {
                headers.get(key).add(value);
            } else {
                List<String> list = new ArrayList<>();
                list.add(value);
                headers.put(key, list);
            }
        }

        public void setIp(String ip) {
            this.ip = ip;
        }

        public void setPort(int port) {
            this.port = port;
        }
    }

    /**
     * Checks the server certificate against a fixed host name instead of the name in the URL,
     * which may be an IP.
     */
    private static final class HostMatchVerifier implements HostnameVerifier {
        public String host;

        public HostMatchVerifier(String host) {
            this.host = host;
        }

        @Override
        public boolean verify(String hostname, SSLSession session) {
            // the connection may target an IP, so check the certificate against the Host header
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(host, session);
        }

        /**
         * Two verifiers are equal only when both hosts are non-empty and equal; a null or empty
         * host makes a verifier unequal even to itself.
         */
        @Override
        public boolean equals(Object obj) {
            if (TextUtils.isEmpty(host)) return false;
            if (obj instanceof HostMatchVerifier) {
                HostMatchVerifier other = (HostMatchVerifier) obj;
                if (TextUtils.isEmpty(other.host)) return false;
                return host.equals(other.host);
            } else {
                return false;
            }
        }
    }

    /**
     * Layers TLS over a plain socket that is already connected, using the logical host for SNI and
     * session handling instead of the address the socket reached.
     */
    private static final class SessionSocketFactory extends SSLSocketFactory {

        private final Context context;
        /**
         * Used for every socket this factory wraps; the host argument passed in by the connection
         * is ignored.
         */
        private final String host;

        public SessionSocketFactory(Context context, String host) {
            this.context = context;
            this.host = host;
        }

        @Override
        public String[] getDefaultCipherSuites() {
            return new String[0];
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return new String[0];
        }

        /**
         * Each call builds a new SSLCertificateSocketFactory with a 10000 ms handshake timeout and
         * an SSLSessionCache on the context, so sessions stored there by earlier connections can
         * be resumed.
         */
        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
            SSLCertificateSocketFactory factory = (SSLCertificateSocketFactory) SSLCertificateSocketFactory
                    .getDefault(10000, new SSLSessionCache(context));
            // this.host rather than the host argument is passed, so the wrapped socket carries the
            // logical host name.
            SSLSocket ssl = (SSLSocket) factory.createSocket(socket, this.host, port, autoClose);
            // Session tickets let the server resume a session without keeping server-side state.
            factory.setUseSessionTickets(ssl, true);
            // Enables every protocol version the socket supports, not just the platform defaults.
            ssl.setEnabledProtocols(ssl.getSupportedProtocols());
            // Sets the SNI name so the server can present the certificate for the logical host.
            factory.setHostname(ssl, this.host);
            // Handshaking here makes TLS failures surface as an IOException from createSocket,
            // which execute turns into an HttpException.
            ssl.startHandshake();
            return ssl;
        }

        @Override
        public Socket createSocket(String host, int port) {
            return null;
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) {
            return null;
        }

        @Override
        public Socket createSocket(InetAddress host, int port) {
            return null;
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) {
            return null;
        }

        /**
         * Same rule as HostMatchVerifier.equals: equal only for matching non-empty hosts.
         */
        @Override
        public boolean equals(Object obj) {
            if (TextUtils.isEmpty(host)) return false;
            if (obj instanceof SessionSocketFactory) {
                SessionSocketFactory otherFactory = (SessionSocketFactory) obj;
                if (TextUtils.isEmpty(otherFactory.host)) return false;
                return host.equals(otherFactory.host);
            } else {
                return false;
            }
        }
    }
}
