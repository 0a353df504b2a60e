/*
 * Stand-in for the Tencent IoT Video SDK's XP2P (native P2P library, not served by any registry).
 * Only the members that the app calls, plus dataSend for the AudioRecordUtil stand-in.
 *
 * One link per id "productId/deviceName", to the in-process camera XP2PCamera registered under
 * that id. startService connects on the event thread and reports EVENT_CONNECTED, or
 * EVENT_CONNECT_FAILED (no app key and secret in the config, no such camera, or it is off) or
 * EVENT_CHECK_FAILED (the xp2pInfo is not the one the camera published when it last came on). A
 * camera that goes off drops its links after LINK_TIMEOUT_MS (EVENT_DISCONNECTED); until then
 * commands to it go unanswered and time out.
 * postCommandRequestSync hands the command to the camera and waits for its reply. delegateHttpFlv
 * gives the link's http prefix on a loopback server that serves the camera's FLV streams
 * ("ipc.flv?action=live|playback&..."); startAvRecvService fetches a file from the camera's SD card
 * ("ipc.flv?action=download&file_name=...") into avDataRecvHandle, then "download_finish".
 */
package com.tencent.xnet;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class XP2P {
    public static final int EVENT_DISCONNECTED = 1003;
    public static final int EVENT_CONNECTED = 1004;
    public static final int EVENT_CONNECT_FAILED = 1005;
    public static final int EVENT_DOWNLOAD_FINISHED = 1008;
    public static final int EVENT_CHECK_FAILED = 1010;
    public static final String DOWNLOAD_FINISH = "download_finish";

    /** How long a link takes to notice that its camera has gone. */
    static final long LINK_TIMEOUT_MS = 3000;
    private static final int CHUNK = 8192;

    private static final Map<String, Link> links = new ConcurrentHashMap<>();
    private static final ExecutorService events = Executors.newSingleThreadExecutor(r -> daemon(r, "XP2P-events"));
    private static final ExecutorService workers = Executors.newCachedThreadPool(r -> daemon(r, "XP2P-worker"));
    private static volatile XP2PCallback callback;
    private static StreamServer server;

    static Thread daemon(Runnable runnable, String name) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        return thread;
    }

    public static void setCallback(XP2PCallback cb) {
        callback = cb;
    }

    public static String getVersion() {
        return "stand-in";
    }

    public static void logAndDispatch(String id, String msg, int level) {
        Log.println(Math.max(Log.VERBOSE, Math.min(Log.ASSERT, level)), "XP2P", (id == null ? "" : id + " ") + msg);
    }

    public static int startService(Context context, String productId, String deviceName, String xp2pInfo, XP2PAppConfig config) {
        String id = productId + "/" + deviceName;
        Link old = links.remove(id);
        if (old != null) old.close();
        Link link = new Link(id, xp2pInfo);
        links.put(id, link);
        if (config == null || config.appKey == null || config.appKey.isEmpty()
                || config.appSecret == null || config.appSecret.isEmpty()) {
            events.execute(() -> notifyEvent(id, "no app key", EVENT_CONNECT_FAILED));
            return -1;
        }
        events.execute(() -> link.connect(XP2PCamera.find(productId, deviceName)));
        return 0;
    }

    public static void stopService(String id) {
        Link link = links.remove(id);
        if (link != null) link.close();
    }

    /** The camera's reply, or "" when there is no link or no reply came within timeoutUs. */
    public static String postCommandRequestSync(String id, byte[] command, int len, long timeoutUs) {
        Link link = links.get(id);
        if (link == null || !link.connected) return "";
        String request = new String(command, 0, Math.min(len, command.length), StandardCharsets.UTF_8);
        Future<String> reply = link.camera.request(link, request);
        try {
            if (reply == null) {
                // The camera is off: the request is lost and the wait runs out.
                TimeUnit.MICROSECONDS.sleep(timeoutUs);
                return "";
            }
            String text = reply.get(timeoutUs, TimeUnit.MICROSECONDS);
            return text == null ? "" : text;
        } catch (TimeoutException | ExecutionException e) {
            return "";
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return "";
        }
    }

    /** The http prefix of the link's streams, or null when the link is not up. */
    public static String delegateHttpFlv(String id) {
        Link link = links.get(id);
        if (link == null || !link.connected) return null;
        try {
            return "http://127.0.0.1:" + server().port + "/app.xnet/" + URLEncoder.encode(id, "UTF-8") + "/";
        } catch (IOException e) {
            logAndDispatch(id, "stream server: " + e, Log.ERROR);
            return null;
        }
    }

    public static int startAvRecvService(String id, String params, boolean crypto) {
        Link link = links.get(id);
        if (link == null || !link.connected) return -1;
        Map<String, String> query = query(params);
        if (!"download".equals(query.get("action"))) return -1;
        link.download = workers.submit(() -> link.download(query.get("file_name"), parseInt(query.get("offset"), 0)));
        return 0;
    }

    public static int stopAvRecvService(String id, String params) {
        Link link = links.get(id);
        if (link == null) return -1;
        Future<?> download = link.download;
        if (download != null) download.cancel(true);
        link.download = null;
        return 0;
    }

    /** Opens the talk channel: what dataSend sends is played by the camera. */
    public static int runSendService(String id, String params, boolean crypto) {
        Link link = links.get(id);
        if (link == null || !link.connected) return -1;
        return link.camera.startTalk(link) ? 0 : -1;
    }

    public static int stopSendService(String id, String params) {
        Link link = links.get(id);
        if (link == null || link.camera == null) return -1;
        link.camera.stopTalk(link);
        return 0;
    }

    /** Audio for the talk channel (called by the AudioRecordUtil stand-in). */
    public static int dataSend(String id, byte[] data, int len) {
        Link link = links.get(id);
        if (link == null || !link.connected) return -1;
        return link.camera.hear(link, data, len) ? 0 : -1;
    }

    static Map<String, String> query(String text) {
        Map<String, String> query = new LinkedHashMap<>();
        if (text == null) return query;
        int start = text.indexOf('?');
        for (String pair : text.substring(start + 1).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        return query;
    }

    static int parseInt(String text, int fallback) {
        try {
            return Integer.parseInt(text);
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static void notifyEvent(String id, String msg, int event) {
        XP2PCallback cb = callback;
        if (cb != null) cb.xp2pEventNotify(id, msg, event);
    }

    private static synchronized StreamServer server() throws IOException {
        if (server == null) server = new StreamServer();
        return server;
    }

    /** The app's side of one link to a camera. */
    static final class Link {
        final String id;
        final String xp2pInfo;
        volatile XP2PCamera camera;
        volatile boolean connected;
        volatile boolean closed;
        volatile Future<?> download;

        Link(String id, String xp2pInfo) {
            this.id = id;
            this.xp2pInfo = xp2pInfo;
        }

        void connect(XP2PCamera target) {
            if (closed) return;
            if (target == null || !target.isOn()) {
                notifyEvent(id, "connect failed", EVENT_CONNECT_FAILED);
            } else if (!target.getXp2pInfo().equals(xp2pInfo)) {
                notifyEvent(id, "xp2pInfo check failed", EVENT_CHECK_FAILED);
            } else {
                camera = target;
                connected = true;
                target.attach(this);
                notifyEvent(id, "connected", EVENT_CONNECTED);
                deviceMessage(target.ysgnMessage());
            }
        }

        /** The camera went away; reported after the link timeout unless the app closed it first. */
        void lost() {
            if (!connected) return;
            connected = false;
            XP2PCamera target = camera;
            if (target != null) target.detach(this);
            if (!closed) events.execute(() -> notifyEvent(id, "disconnected", EVENT_DISCONNECTED));
        }

        void close() {
            closed = true;
            connected = false;
            Future<?> running = download;
            if (running != null) running.cancel(true);
            XP2PCamera target = camera;
            if (target != null) target.detach(this);
        }

        void deviceMessage(String json) {
            if (!connected) return;
            byte[] data = json.getBytes(StandardCharsets.UTF_8);
            events.execute(() -> {
                XP2PCallback cb = callback;
                if (cb != null && connected) cb.onDeviceMsgArrived(id, data, data.length);
            });
        }

        void download(String fileName, int offset) {
            XP2PCamera target = camera;
            byte[] file = target == null || fileName == null ? null : target.readFile(fileName);
            if (file == null) {
                events.execute(() -> {
                    XP2PCallback cb = callback;
                    if (cb != null) cb.avDataCloseHandle(id, "no such file: " + fileName, -1);
                });
                return;
            }
            for (int at = Math.max(0, offset); at < file.length; at += CHUNK) {
                if (Thread.currentThread().isInterrupted() || !connected) return;
                byte[] chunk = Arrays.copyOfRange(file, at, Math.min(file.length, at + CHUNK));
                events.execute(() -> {
                    XP2PCallback cb = callback;
                    if (cb != null) cb.avDataRecvHandle(id, chunk, chunk.length);
                });
            }
            events.execute(() -> {
                XP2PCallback cb = callback;
                if (cb == null) return;
                cb.xp2pEventNotify(id, DOWNLOAD_FINISH, EVENT_DOWNLOAD_FINISHED);
                cb.avDataCloseHandle(id, DOWNLOAD_FINISH, 0);
            });
        }
    }

    /** Loopback http server for the links' FLV streams: /app.xnet/{id}/ipc.flv?action=... */
    static final class StreamServer {
        final int port;
        private final ServerSocket socket;

        StreamServer() throws IOException {
            socket = new ServerSocket(0, 16, InetAddress.getLoopbackAddress());
            port = socket.getLocalPort();
            daemon(this::accept, "XP2P-http").start();
        }

        private void accept() {
            while (true) {
                try {
                    Socket client = socket.accept();
                    workers.execute(() -> serve(client));
                } catch (IOException e) {
                    return;
                }
            }
        }

        private void serve(Socket client) {
            try (Socket s = client; OutputStream out = new BufferedOutputStream(s.getOutputStream())) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
                String requestLine = in.readLine();
                String line;
                while ((line = in.readLine()) != null && !line.isEmpty()) {
                    // headers are not needed
                }
                String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
                String path = parts.length > 1 ? parts[1] : "";
                String[] segments = path.split("/", 4);
                Link link = segments.length == 4 && "app.xnet".equals(segments[1])
                        ? links.get(URLDecoder.decode(segments[2], "UTF-8")) : null;
                Map<String, String> query = query(segments.length == 4 ? segments[3] : "");
                String action = query.get("action");
                if (link == null || !link.connected || !segments[3].startsWith("ipc.flv")
                        || !("live".equals(action) || "playback".equals(action))) {
                    out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    return;
                }
                out.write("HTTP/1.1 200 OK\r\nContent-Type: video/x-flv\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                link.camera.stream(link, query, out);
            } catch (IOException e) {
                // the player went away
            }
        }
    }
}
