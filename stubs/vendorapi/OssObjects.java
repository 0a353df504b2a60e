// Part of the vendor HTTP API stand-in (VendorApiServer): Aliyun OSS, the object storage the app
// uploads to and downloads from. The setting app.server points the OSS client's endpoint (and the
// public bucket's address) at this server, and OssObjects keeps the objects in memory:
// - the OSS client (path-style requests, the endpoint being an IP address): PUT and GET of
//   /<bucket>/<key>, accepted only with the security token this server issued (order/sts/);
// - plain GETs of /<key>, for objects of the public bucket (covers the app fetches by address).
package vendorapi;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class OssObjects {

    /** The bucket the app's OSS client uses (OssUtils). */
    public static final String BUCKET = "simtoo";
    /** The public bucket whose objects the app fetches by address (DataUtils). */
    public static final String PUBLIC_BUCKET = "example-bucket";

    /** The setting libImageDecrypt's stand-in answers the hidden OSS key with (ossInfo). */
    static final String OSS_INFO_SETTING = "libimagedecrypt.ossInfo";

    private final Map<String, Map<String, byte[]>> buckets = new ConcurrentHashMap<>();
    final String accessKeyId = "STS." + UUID.randomUUID().toString().replace("-", "");
    final String accessKeySecret = UUID.randomUUID().toString().replace("-", "");
    final String securityToken = UUID.randomUUID().toString().replace("-", "");

    OssObjects() {
        System.setProperty(OSS_INFO_SETTING, VendorApiServer.GSON.toJson(credentials()));
    }

    static void register() {
        // The credentials the OSS client signs with; the app fetches them at start and login.
        VendorApiServer.open("order/sts/v3/getStsData", r -> VendorApiServer.GSON.toJson(VendorApiServer.shared().oss.credentials()));
    }

    Map<String, Object> credentials() {
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("StatusCode", 200);
        info.put("AccessKeyId", accessKeyId);
        info.put("AccessKeySecret", accessKeySecret);
        info.put("SecurityToken", securityToken);
        info.put("Expiration", "2099-12-31T00:00:00Z");
        return info;
    }

    public void put(String bucket, String key, byte[] content) {
        buckets.computeIfAbsent(bucket, b -> new ConcurrentHashMap<>()).put(key, content);
    }

    public byte[] get(String bucket, String key) {
        Map<String, byte[]> objects = buckets.get(bucket);
        return objects == null ? null : objects.get(key);
    }

    /** Answers an OSS request, or a plain GET of a public object; false when it is neither. */
    boolean handle(HttpExchange ex, String path) throws IOException {
        int slash = path.indexOf('/');
        String method = ex.getRequestMethod();
        if (slash > 0 && buckets.containsKey(path.substring(0, slash)) || slash > 0 && BUCKET.equals(path.substring(0, slash))) {
            String bucket = path.substring(0, slash);
            String key = path.substring(slash + 1);
            if (!signed(ex)) {
                error(ex, 403, "AccessDenied", "The security token is not valid.");
            } else if ("PUT".equals(method)) {
                byte[] content = ex.getRequestBody().readAllBytes();
                put(bucket, key, content);
                ex.getResponseHeaders().add("ETag", "\"" + md5(content) + "\"");
                ex.getResponseHeaders().add("x-oss-request-id", UUID.randomUUID().toString());
                ex.sendResponseHeaders(200, -1);
            } else if ("GET".equals(method) || "HEAD".equals(method)) {
                object(ex, get(bucket, key), method);
            } else if ("DELETE".equals(method)) {
                Map<String, byte[]> objects = buckets.get(bucket);
                if (objects != null) {
                    objects.remove(key);
                }
                ex.sendResponseHeaders(204, -1);
            } else {
                error(ex, 405, "MethodNotAllowed", method);
            }
            return true;
        }
        if ("GET".equals(method) && get(PUBLIC_BUCKET, path) != null) {
            object(ex, get(PUBLIC_BUCKET, path), method);
            return true;
        }
        return false;
    }

    /** The request carries the issued token, in a header (SDK calls) or in a presigned address. */
    private boolean signed(HttpExchange ex) {
        String token = ex.getRequestHeaders().getFirst("x-oss-security-token");
        if (token == null) {
            Map<String, String> query = new LinkedHashMap<>();
            VendorApiServer.parseQuery(ex.getRequestURI().getRawQuery(), query);
            token = query.get("security-token");
        }
        return securityToken.equals(token);
    }

    private static void object(HttpExchange ex, byte[] content, String method) throws IOException {
        if (content == null) {
            error(ex, 404, "NoSuchKey", "The specified key does not exist.");
            return;
        }
        ex.getResponseHeaders().add("ETag", "\"" + md5(content) + "\"");
        ex.getResponseHeaders().add("Content-Type", "application/octet-stream");
        if ("HEAD".equals(method)) {
            ex.getResponseHeaders().add("Content-Length", String.valueOf(content.length));
            ex.sendResponseHeaders(200, -1);
            return;
        }
        ex.sendResponseHeaders(200, content.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(content);
        }
    }

    private static void error(HttpExchange ex, int status, String code, String message) throws IOException {
        byte[] out = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>"
                + message + "</Message><RequestId>" + UUID.randomUUID() + "</RequestId></Error>")
                .getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/xml");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static String md5(byte[] content) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(content)) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
