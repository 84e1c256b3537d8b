/*
 * Part of the stand-ins, and of the tests' origin: a plain-socket server on loopback that hands
 * each connection to serve() on a thread of its own. Standard JDK only.
 */
package stubs;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public abstract class LoopbackServer implements AutoCloseable {

    private final ServerSocket server;

    protected LoopbackServer(int port, String name) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::acceptLoop, name);
        thread.setDaemon(true);
        thread.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    /** Answers one connection; the caller closes it afterwards. */
    protected abstract void serve(Socket socket) throws IOException;

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread thread = new Thread(() -> {
                    try (Socket s = socket) {
                        serve(s);
                    } catch (IOException ignored) {
                    }
                }, "loopback-conn");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                return;
            }
        }
    }
}
