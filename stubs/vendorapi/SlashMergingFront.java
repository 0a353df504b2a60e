// Part of the vendor HTTP API stand-in (VendorApiServer): the front of its port. The JDK's HttpServer
// refuses a request whose path starts with "//" (400, before any handler runs), where a web server
// merges the slashes; the app sends such paths (ServerConfig.getServerPath with a path that starts
// with "/", as `//push/jpush/pushMessage`). The front takes each connection, merges the leading
// slashes of its request line, has the connection close after the answer, and relays the bytes to
// the HttpServer behind it on another loopback port.
package vendorapi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class SlashMergingFront {

    private final ServerSocket socket;
    private final int backPort;
    private final ExecutorService threads = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "vendorapi-front");
        t.setDaemon(true);
        return t;
    });

    SlashMergingFront(int port, int backPort) throws IOException {
        this.socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.backPort = backPort;
        threads.execute(this::accept);
    }

    int port() {
        return socket.getLocalPort();
    }

    void stop() {
        try {
            socket.close();
        } catch (IOException e) {
            // Closed already.
        }
    }

    private void accept() {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                threads.execute(() -> relay(client));
            } catch (IOException e) {
                return;
            }
        }
    }

    /** One request a connection: its head with the slashes merged, then the bytes either way. */
    private void relay(Socket client) {
        try (client; Socket back = new Socket(InetAddress.getLoopbackAddress(), backPort)) {
            String request = head(client.getInputStream());
            if (request == null) {
                return;
            }
            request = request.replaceFirst("^(\\S+ )/+", "$1/");
            OutputStream toBack = back.getOutputStream();
            toBack.write(closing(request));
            toBack.flush();
            threads.execute(() -> {
                try {
                    client.getInputStream().transferTo(toBack);
                } catch (IOException e) {
                    // The answer is sent and the connection closed.
                }
            });
            String answer = head(back.getInputStream());
            if (answer != null) {
                OutputStream toClient = client.getOutputStream();
                toClient.write(closing(answer));
                back.getInputStream().transferTo(toClient);
                toClient.flush();
            }
        } catch (IOException e) {
            // The app gave up the connection.
        }
    }

    /** The head of a request or answer, up to its empty line; null at the end of the stream. */
    private static String head(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int b;
        int last = 0;
        while ((b = in.read()) >= 0) {
            head.write(b);
            last = last << 8 | b;
            if (last == 0x0d0a0d0a) {
                return head.toString(StandardCharsets.ISO_8859_1);
            }
        }
        return null;
    }

    /** The head with "Connection: close" in place of any Connection header. */
    private static byte[] closing(String head) {
        String lines = head.replaceAll("(?i)\r\nConnection:[^\r]*", "");
        return (lines.substring(0, lines.length() - 2) + "Connection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1);
    }
}
