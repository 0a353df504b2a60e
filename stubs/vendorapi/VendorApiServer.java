// Stand-in for the vendor's HTTP API (ServerConfig.baseUrl, its derived messageUrl and faceUrl, the
// fixed hosts of ServerConfig.resolveBaseUrl and NetUtils.checkDomain's fallback): a plain JDK HTTP
// server on this machine's loopback that answers the calls the app makes from what the app sent it.
// Accounts, devices, babies, messages and announcements are kept in memory (Store); nothing is canned.
// The vendor's own content (plans, releases, articles, FM albums, ...) comes from a file (ContentFile).
// Request data comes sealed by the libImageDecrypt stand-in (ServerConfig.postBody) and is opened
// with it. The start command (AppLauncher) and the tests start it; the setting app.server (a system
// property read where ServerConfig is initialised) points the app at it. Each area of the API adds
// its answers to ROUTES (see UserRoutes and the others beside this file).
package vendorapi;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import libimagedecrypt.ImageDecryptLib;

public final class VendorApiServer {

    /** The setting that points ServerConfig at a server: its base address, ending in "/". */
    public static final String SETTING = "app.server";

    /** One answer of the API: the data of a success, or an Answer with another code. */
    public interface Route {
        Object answer(Request request);
    }

    /** What the app sent: the path, its parameters (opened when sealed), the signed-in user. */
    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> params;
        public final JsonObject json;
        public final Store.User user;
        public final Store store;

        Request(String method, String path, Map<String, String> params, JsonObject json, Store.User user, Store store) {
            this.method = method;
            this.path = path;
            this.params = params;
            this.json = json;
            this.user = user;
            this.store = store;
        }

        public String get(String key) {
            String v = params.get(key);
            if (v == null && json != null && json.has(key) && !json.get(key).isJsonNull()) {
                JsonElement e = json.get(key);
                v = e.isJsonPrimitive() ? e.getAsString() : e.toString();
            }
            return v;
        }

        public String get(String key, String fallback) {
            String v = get(key);
            return v == null || v.isEmpty() ? fallback : v;
        }
    }

    /** A reply in the app's envelope: {"is_success": code, "msg": ..., "data": ...}. */
    public static final class Answer {
        final int code;
        final String msg;
        final Object data;
        final Map<String, String> headers = new HashMap<>();
        final Map<String, Object> extras = new LinkedHashMap<>();

        public Answer(int code, String msg, Object data) {
            this.code = code;
            this.msg = msg;
            this.data = data;
        }

        public static Answer fail(int code, String msg) {
            return new Answer(code, msg, null);
        }

        public Answer header(String name, String value) {
            headers.put(name, value);
            return this;
        }

        /** A field of the envelope beside data (some answers carry one). */
        public Answer extra(String name, Object value) {
            extras.put(name, value);
            return this;
        }
    }

    /** Code of a request whose token names no signed-in user: the app goes back to login. */
    public static final int TOKEN_FAILURE = 500713;

    static final Map<String, Route> ROUTES = new HashMap<>();
    static final Map<String, Route> OPEN_ROUTES = new HashMap<>();
    static final Gson GSON = new GsonBuilder().serializeNulls().create();

    static {
        UserRoutes.register();
        AppRoutes.register();
        DeviceRoutes.register();
        ChairRoutes.register();
        TencentRoutes.register();
        CloudRoutes.register();
        VipRoutes.register();
        DiaryRoutes.register();
        TimeDiaryRoutes.register();
        HeightWeightRoutes.register();
        ShareRoutes.register();
        SleepRoutes.register();
        ReminderRoutes.register();
        SmartFrameRoutes.register();
        ShopRoutes.register();
        OssObjects.register();
        CameraEventRoutes.register();
        MomentRoutes.register();
        ClipRoutes.register();
        BabyRoutes.register();
        BindRoutes.register();
        TutkRoutes.register();
        FmRoutes.register();
        TimeAlbumRoutes.register();
        MagicBoxRoutes.register();
        MusicBoxRoutes.register();
    }

    /** A route that needs a signed-in user. */
    static void route(String path, Route route) {
        ROUTES.put(path, route);
    }

    /** A route that answers without a user (login, register, SMS code, domain check). */
    static void open(String path, Route route) {
        OPEN_ROUTES.put(path, route);
    }

    private static VendorApiServer shared;

    public final Store store = new Store();
    /** The objects of the OSS buckets (OssObjects), served by the same server. */
    public final OssObjects oss = new OssObjects();
    private final HttpServer http;
    /** What listens on the port: it hands each request on to http (SlashMergingFront). */
    private final SlashMergingFront front;

    private VendorApiServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "vendorapi");
            t.setDaemon(true);
            return t;
        }));
        http.start();
        front = new SlashMergingFront(port, http.getAddress().getPort());
    }

    /**
     * The running server, started on first use on the port of the setting vendorapi.port (the
     * build reserves one; 0 takes a free one). Sets app.server to it unless that is set already,
     * and holds the server's content from the file the setting vendorapi.content names (ContentFile).
     */
    public static synchronized VendorApiServer shared() {
        if (shared == null) {
            try {
                shared = new VendorApiServer(Integer.getInteger("vendorapi.port", 0));
            } catch (IOException e) {
                throw new IllegalStateException("vendorapi: can't listen on port " + System.getProperty("vendorapi.port"), e);
            }
            if (System.getProperty(SETTING) == null) {
                System.setProperty(SETTING, shared.url());
            }
            synchronized (shared.store) {
                ContentFile.loadSetting(shared.store);
            }
        }
        return shared;
    }

    public String url() {
        return "http://127.0.0.1:" + front.port() + "/";
    }

    public void stop() {
        front.stop();
        http.stop(0);
    }

    // ── One exchange ─────────────────────────────────────────────────────────

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
            // The derived hosts (messageproxy/, faceservice/) answer as the base one.
            path = path.replaceFirst("^(messageproxy|faceservice)/", "");
            if (oss.handle(ex, path)) {
                return;
            }
            if ("HEAD".equals(ex.getRequestMethod())) {
                ex.sendResponseHeaders(OPEN_ROUTES.containsKey(path) || ROUTES.containsKey(path) ? 200 : 404, -1);
                return;
            }
            Map<String, String> params = new LinkedHashMap<>();
            parseQuery(ex.getRequestURI().getRawQuery(), params);
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            JsonObject json = null;
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parseQuery(body, params);
            } else if (!body.isEmpty()) {
                json = parseJson(open(body));
            }
            String data = params.remove("data");
            if (data != null) {
                // The app puts the sealed data in a GET's address without encoding it, so a "+"
                // of it arrives decoded as a space (UrlParamUtil.buildRequestQuery).
                String plain = open(data.replace(' ', '+'));
                if (plain.startsWith("{")) {
                    json = parseJson(plain);
                } else {
                    parseQuery(plain, params);
                }
                if (plain.equals(data)) {
                    // Not sealed: a device's own data (the baby screen's bind), read by its route.
                    params.put("data", data);
                }
            }
            Store.User user;
            synchronized (store) {
                user = store.userByToken(ex.getRequestHeaders().getFirst("token"));
            }
            if (Boolean.getBoolean("vendorapi.log")) {
                System.out.println("[vendorapi] " + ex.getRequestMethod() + " " + path + " " + params
                        + (json != null ? " " + json : "") + (user != null ? " as " + user.userId : ""));
            }
            Route open = OPEN_ROUTES.get(path);
            Route route = open != null ? open : ROUTES.get(path);
            Answer answer;
            if (route == null) {
                ex.sendResponseHeaders(404, -1);
                return;
            } else if (open == null && user == null) {
                answer = Answer.fail(TOKEN_FAILURE, "token failure");
            } else {
                Object result;
                synchronized (store) {
                    result = route.answer(new Request(ex.getRequestMethod(), path, params, json, user, store));
                }
                answer = result instanceof Answer ? (Answer) result : new Answer(1, "success", result);
            }
            if (Boolean.getBoolean("vendorapi.log")) {
                System.out.println("[vendorapi]   -> " + answer.code + " " + answer.msg);
            }
            reply(ex, answer);
        } catch (RuntimeException e) {
            e.printStackTrace();
            byte[] out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(500, out.length);
            ex.getResponseBody().write(out);
        } finally {
            ex.close();
        }
    }

    private static void reply(HttpExchange ex, Answer answer) throws IOException {
        Map<String, Object> envelope = new LinkedHashMap<>();
        envelope.put("is_success", answer.code);
        envelope.put("msg", answer.msg);
        envelope.put("data", answer.data);
        envelope.putAll(answer.extras);
        byte[] out = GSON.toJson(envelope).getBytes(StandardCharsets.UTF_8);
        answer.headers.forEach((k, v) -> ex.getResponseHeaders().add(k, v));
        ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /**
     * Opens data sealed by ServerConfig.postBody in any of the app's modes; plain data stays. The
     * app puts sealed data into query strings unescaped, so a '+' of it arrives as a space.
     */
    static String open(String data) {
        for (int mode = 0; mode <= 5; mode++) {
            String plain = ImageDecryptLib.decodeBody(data.replace(' ', '+'), mode);
            if (plain != null) {
                return plain;
            }
        }
        return data;
    }

    private static JsonObject parseJson(String text) {
        try {
            JsonElement e = JsonParser.parseString(text);
            if (e.isJsonArray()) {
                // A list sent as the whole body (bind/bind/inviteBitchFriends) is read as "list".
                JsonObject list = new JsonObject();
                list.add("list", e);
                return list;
            }
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    static void parseQuery(String query, Map<String, String> into) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            into.put(key, value);
        }
    }
}
