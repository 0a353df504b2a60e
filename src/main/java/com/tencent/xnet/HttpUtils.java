/*
 * Sends HTTP POST requests in the background on a lazily created singleton's fixed pool of three
 * worker threads, and hands each outcome to a caller-supplied listener. All four basePost
 * overloads end in the six-argument form, which wraps the request id and a preformatted parameter
 * string in a RequestLogInfo so every log line for a request carries them. maskSensitiveParams
 * builds that parameter string and hides the values of a few credential-like keys before they
 * reach the logs. The listener runs on the pool thread from a finally block, after the connection
 * is closed, with either the HTTP result or an exception description.
 */
package com.tencent.xnet;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpUtils {
    private static final String TAG = "HttpUtils";
    /**
     * maskValue keeps this many leading and this many trailing characters visible, so values of
     * six characters or fewer are hidden entirely.
     */
    private static final int MASK_KEEP_PREFIX = 3;
    private static final int MASK_KEEP_SUFFIX = 3;
    /**
     * Both values are in milliseconds; a stalled connect or read fails after ten seconds, and the
     * resulting exception text reaches the listener as responseMsg.
     */
    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final int READ_TIMEOUT_MS = 10000;

    private static final int NETWORK_THREAD_COUNT = 3;

    private static volatile HttpUtils INSTANCE;

    /**
     * Shared by every basePost call: at most three posts run at once and further tasks wait in the
     * executor's queue.
     */
    private final ExecutorService reportLogThreadPool = Executors.newFixedThreadPool(NETWORK_THREAD_COUNT);

    private HttpUtils() {
    }

    /**
     * Double-checked locking; the volatile field lets other threads see the fully constructed
     * instance once it is assigned.
     */
    public static HttpUtils getInstance() {
        if (INSTANCE == null) {
            synchronized (HttpUtils.class) {
                if (INSTANCE == null) {
                    INSTANCE = new HttpUtils();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Invoked once per request on a pool thread; responseCode stays -1 when no HTTP status was
     * obtained, and responseMsg then holds the exception class and message.
     */
    public interface OnResponseListener {
        void onResponse(String requestId, int responseCode, String responseMsg, String body);
    }

    public static class RequestLogInfo {
        public final String requestId;
        public final String params;

        public RequestLogInfo(String requestId, String params) {
            this.requestId = safeValue(requestId);
            this.params = safeValue(params);
        }

        /**
         * Only params goes into the log text; the request id is not part of it.
         */
        public String toLogString() {
            return "params=" + params;
        }
    }

    /**
     * The match ignores case, so "userid" counts as well as "UserId"; a null key is never
     * sensitive.
     */
    private static boolean isSensitiveKey(String key) {
        return key != null && ("Signature".equalsIgnoreCase(key)
                || "AppKey".equalsIgnoreCase(key)
                || "UserId".equalsIgnoreCase(key)
                || "Uuid".equalsIgnoreCase(key));
    }

    /**
     * Entries follow the map's iteration order; for example {UserId=abcdefgh, Status=start} can
     * give "{UserId=abc***fgh, Status=start}", while a null or empty map gives "{}".
     */
    public static String maskSensitiveParams(Map<String, Object> params) {
        if (params == null || params.isEmpty()) {
            return "{}";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        boolean first = true;
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            if (!first) {
                sb.append(", ");
            }
            first = false;
            sb.append(entry.getKey()).append("=")
                    .append(maskSensitiveValue(entry.getKey(), entry.getValue()));
        }
        sb.append("}");
        return sb.toString();
    }

    private static String maskSensitiveValue(String key, Object value) {
        // Null values become empty text and others use String.valueOf, so numeric values of
        // sensitive keys are masked by their digits.
        String text = value == null ? "" : String.valueOf(value);
        if (!isSensitiveKey(key)) {
            return text;
        }
        return maskValue(text);
    }

    private static String maskValue(String value) {
        if (value == null || value.isEmpty()) {
            return "";
        }
        // Worked case: "abcdef" (6 characters) gives "***", while "abcdefg" gives "abc***efg".
        if (value.length() <= MASK_KEEP_PREFIX + MASK_KEEP_SUFFIX) {
            return "***";
        }
        return value.substring(0, MASK_KEEP_PREFIX)
                + "***"
                + value.substring(value.length() - MASK_KEEP_SUFFIX);
    }

    private static String readResponseBody(InputStream inputStream) throws Exception {
        if (inputStream == null) {
            return "";
        }
        StringBuilder responseStringBuilder = new StringBuilder();
        // Lines are joined with no separator, so line breaks in the body are dropped;
        // InputStreamReader without a charset decodes with the platform default.
        try (BufferedReader br = new BufferedReader(new InputStreamReader(inputStream))) {
            String responseLine;
            while ((responseLine = br.readLine()) != null) {
                responseStringBuilder.append(responseLine);
            }
        }
        return responseStringBuilder.toString();
    }

    private static String safeValue(String value) {
        return value == null ? "" : value;
    }

    /**
     * These overloads read postData.length, so postData must be non-null and the whole array is
     * sent.
     */
    public void basePost(String urlStr, byte[] postData, String requestId, OnResponseListener listener) {
        RequestLogInfo logInfo = new RequestLogInfo(requestId, "");
        basePost(urlStr, postData, 0, postData.length, logInfo, listener);
    }

    public void basePost(String urlStr, byte[] postData, RequestLogInfo logInfo, OnResponseListener listener) {
        basePost(urlStr, postData, 0, postData.length, logInfo, listener);
    }

    /**
     * dataOffset and dataLen select the slice written as the body; a slice outside the array
     * throws inside the task, where it is caught and reported to the listener.
     */
    public void basePost(String urlStr, byte[] postData, int dataOffset, int dataLen, String requestId, OnResponseListener listener) {
        RequestLogInfo logInfo = new RequestLogInfo(requestId, "");
        basePost(urlStr, postData, dataOffset, dataLen, logInfo, listener);
    }

    public void basePost(String urlStr, byte[] postData, int dataOffset, int dataLen, RequestLogInfo logInfo, OnResponseListener listener) {
        // A null logInfo is replaced with an empty one so the log lines and the callback below can
        // dereference it.
        final RequestLogInfo finalLogInfo = logInfo == null ? new RequestLogInfo("", "") : logInfo;
        reportLogThreadPool.execute(() -> {
            long startAt = System.currentTimeMillis();
            String responseBody = "";
            String responseMsg = "";
            int responseCode = -1;
            XP2P.logAndDispatch(null, "HTTP POST start, " + finalLogInfo.toLogString() + ", bodySize=" + dataLen, 4);
            HttpURLConnection conn = null;
            try {
                URL url = new URL(urlStr);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
                conn.setReadTimeout(READ_TIMEOUT_MS);
                conn.setUseCaches(false);
                conn.setDoOutput(true);
                try (OutputStream outputStream = conn.getOutputStream();) {
                    outputStream.write(postData, dataOffset, dataLen);
                }

                responseCode = conn.getResponseCode();
                responseMsg = safeValue(conn.getResponseMessage());
                // A 2xx status reads the normal stream; any other status reads the error stream,
                // which may be null, and readResponseBody then returns an empty body.
                InputStream inputStream = (responseCode >= 200 && responseCode < 300)
                        ? conn.getInputStream()
                        : conn.getErrorStream();
                responseBody = readResponseBody(inputStream);
            } catch (Exception e) {
                // When the exception has no message this produces text such as "IOException:
                // null".
                responseMsg = safeValue(e.getClass().getSimpleName() + ": " + e.getMessage());
                XP2P.logAndDispatch(null, "HTTP POST failed, " + finalLogInfo.toLogString() + ", error=" + responseMsg, 6);
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
                // Timing starts when the task begins on the worker thread, so time spent waiting
                // in the pool queue is not counted.
                long costMs = System.currentTimeMillis() - startAt;
                XP2P.logAndDispatch(
                        null,
                        "HTTP POST finish, " + finalLogInfo.toLogString()
                                + ", responseCode=" + responseCode
                                + ", responseMsg=" + safeValue(responseMsg)
                                + ", durationMs=" + costMs,
                        4
                );
                if (listener != null) {
                    // Listener exceptions are caught and logged so they do not propagate out of
                    // the pool task.
                    try {
                        listener.onResponse(finalLogInfo.requestId, responseCode, responseMsg, responseBody);
                    } catch (Exception callbackError) {
                        XP2P.logAndDispatch(null, "HTTP POST callback failed, " + finalLogInfo.toLogString()
                                + ", error=" + callbackError, 6);
                    }
                }
            }
        });
    }
}
