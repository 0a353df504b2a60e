/*
 * Runs the OkHttp3Utils helpers against an HttpServer bound to a free local port, which is opened
 * before each test and stopped after it. Each request carries a JsonCallback whose answer, a
 * parsed Reply or an IOException, lands in the shared result field. await polls that field while
 * running the main looper. The /form handler records the token and secret headers into seen,
 * echoes the decoded form data and sends a new token, which the tests then look for in SpUtils.
 */
package com.bridarex.baselib.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.bridarex.baselib.base.BaseApplication;
import com.bridarex.baselib.util.JsonCallback;
import com.bridarex.baselib.util.SpUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import libimagedecrypt.ImageDecryptLib;
import okhttp3.Call;

/** The HTTP helpers against a server on this machine: headers, signed bodies and error paths. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class HttpHelpersTest {

    /**
     * The JSON the server sends parses into these two public fields.
     */
    public static class Reply {
        public int code;
        public String message;
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String base;
    private final Map<String, String> seen = new HashMap<>();
    private Object result;

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Before
    public void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/form", exchange -> {
            seen.put("token", exchange.getRequestHeaders().getFirst("token"));
            seen.put("secret", exchange.getRequestHeaders().getFirst("secret"));
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The body is one form field, data=...; the prefix is cut off, the rest is URL-decoded
            // and passed to decodeBody, and the outcome is echoed as message so the test sees what
            // the helper put in.
            String data = URLDecoder.decode(form.substring("data=".length()), "UTF-8");
            exchange.getResponseHeaders().add("token", "t-new");
            answer(exchange, 200, "{\"code\":1,\"message\":\"" + ImageDecryptLib.decodeBody(data, 2) + "\"}");
        });
        // /fail answers status 500 and /bad answers 200 with a body that is not JSON, to drive the
        // two error paths.
        server.createContext("/fail", exchange -> answer(exchange, 500, "{}"));
        server.createContext("/bad", exchange -> answer(exchange, 200, "not json{"));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private JsonCallback<Reply> callback() {
        return new JsonCallback<Reply>() {
            @Override
            public void onSuccess(Reply reply) {
                result = reply;
            }

            @Override
            public void onError(Call call, IOException e) {
                result = e;
            }
        };
    }

    private Object await() throws InterruptedException {
        // At most 500 rounds of 10 ms, about five seconds; each round idles the main looper so any
        // callback posted there runs. On timeout it returns null.
        for (int i = 0; i < 500 && result == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result;
    }

    @Test
    public void signedPostCarriesTheSessionAndStoresTheNewToken() throws Exception {
        // The stored TOKEN and USERUID are what the server should see as its token and secret
        // headers.
        SpUtils.putString(context, "TOKEN", "t-old");
        SpUtils.putString(context, "USERUID", "u1");
        Map<String, String> params = new HashMap<>();
        params.put("deviceId", "dev 1");
        OkHttp3Utils.getInstance().postSigned(base + "/form", params, callback());

        Reply reply = (Reply) await();
        assertEquals("the server reads the encoded query", "deviceId=dev+1", reply.message);
        assertEquals("t-old", seen.get("token"));
        assertEquals("u1", seen.get("secret"));
        assertEquals("t-new", SpUtils.getString(context, "TOKEN"));
    }

    @Test
    public void httpAndParseErrorsReachOnError() throws Exception {
        OkHttp3Utils.getInstance().getAsync(base + "/fail", callback());
        assertEquals("500", ((IOException) await()).getMessage());

        // Cleared so the second await waits for the second call's answer and does not return the
        // first one.
        result = null;
        OkHttp3Utils.getInstance().getAsync(base + "/bad", callback());
        assertEquals("解析onResponse出现异常", ((IOException) await()).getMessage());
    }

    @Test
    public void unreachableServerAnswersAsBusinessError() throws Exception {
        // With the server gone the connection fails, and the test expects onSuccess with code 504
        // and a fixed message, not onError.
        server.stop(0);
        OkHttp3Utils.getInstance().getAsync(base + "/form", callback());
        Reply reply = (Reply) await();
        assertEquals(504, reply.code);
        assertEquals("网络连接异常，请检查网络后重试", reply.message);
    }

    @Test
    public void malformedUrlGivesNoCall() {
        assertNull(OkHttp3Utils.getInstance().getAsync("not a url", callback()));
    }
}
