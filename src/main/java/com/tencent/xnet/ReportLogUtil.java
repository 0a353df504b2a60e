/*
 * Builds operational report records for P2P sessions, sends them through HttpUtils, and holds the
 * log switches set by setLogConfig. A persistent user id is kept in the "UserConfig"
 * SharedPreferences file, created on first use, and attached to reports and content maps.
 * reportUserList records a start time per session id on a "start" status and posts one JSON record
 * per call, dropping the start time once an "end" report gets a 200 reply. addLog forwards text to
 * CoreLogger together with the current p2pLogEnabled flag.
 */
package com.tencent.xnet;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class ReportLogUtil {
    private static final String TAG = ReportLogUtil.class.getName();
    private static final String KEY_USER_ID = "str_user_id";
    private static final String PREF_USER_CONFIG = "UserConfig";
    private static final String ACTION_P2P_REPORT = "P2PReport";

    private static volatile ReportLogUtil INSTANCE;
    private ReportLogUtil() {}

    /**
     * Written by setLogConfig and read by addLog and reportUserList, possibly from other threads;
     * cloud log reporting starts off, ops reports start on.
     */
    private volatile boolean p2pLogEnabled = false;
    private volatile boolean opsLogEnabled = true;
    private String p2pLogLevel = "";

    private static String buildFallbackUserId() {
        return UUID.randomUUID().toString();
    }

    /**
     * Returns the application context when it exists, otherwise the given context; null stays
     * null.
     */
    public static Context normalizeContext(Context context) {
        if (context == null) {
            return null;
        }
        Context appContext = context.getApplicationContext();
        return appContext != null ? appContext : context;
    }

    /**
     * With a null context the id is a fresh random UUID that is not stored, so each such call
     * returns a different id.
     */
    public static String getUserId(Context context) {
        Context appContext = normalizeContext(context);
        if (appContext == null) {
            String fallbackUserId = buildFallbackUserId();
            XP2P.logAndDispatch(null, "getUserId with null context, fallback to ephemeral userId=" + fallbackUserId, 5);
            return fallbackUserId;
        }

        SharedPreferences sharedPreferences = appContext.getSharedPreferences(PREF_USER_CONFIG, Context.MODE_PRIVATE);
        String userId = sharedPreferences.getString(KEY_USER_ID, "");
        XP2P.logAndDispatch(null, "userId: " + userId, 3);

        // A missing or empty stored value is replaced by a new UUID and saved with apply, which
        // writes in the background; later calls read the saved value.
        if (TextUtils.isEmpty(userId)) {
            userId = buildFallbackUserId();
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(KEY_USER_ID, userId);
            editor.apply();
        }
        return userId;
    }

    /**
     * Keys in the JSON follow HashMap order, not the order of the put calls.
     */
    public static String getContentMap(Context context) {
        Map<String, Object> contentMap = new HashMap<>();
        contentMap.put(KEY_USER_ID, getUserId(context));
        contentMap.put("version", XP2P.getVersion());
        contentMap.put("platform", 2);
        contentMap.put("brand", Build.BRAND);
        contentMap.put("abi", Build.CPU_ABI);
        Context appContext = normalizeContext(context);
        // The package name is left empty when no context is available.
        contentMap.put("str_package_name", appContext != null ? appContext.getApplicationInfo().packageName : "");
        return mapToJsonString(contentMap);
    }

    public static String getDetailMap(Context context) {
        Map<String, Object> detailMap = new HashMap<>();
        detailMap.put("punch_cost", 510);
        return mapToJsonString(detailMap);
    }

    public static String mapToJsonString(Map<String, Object> map) {
        return new JSONObject(map).toString();
    }

    public static ReportLogUtil getInstance() {
        if (INSTANCE == null) {
            synchronized (ReportLogUtil.class) {
                if (INSTANCE == null) {
                    INSTANCE = new ReportLogUtil();
                }
            }
        }
        return INSTANCE;
    }

    public void doTick(Context context, String devcieName, byte[] byte_tick, long request_no, long len, String app_peer_name, String device_peer_name, String ssid_session_no) {

    }

    /**
     * The flag is pushed into the logger before every line, so a setLogConfig change applies from
     * the next addLog call.
     */
    public void addLog(Context context, String fileName, String logStr) {
        CoreLogger.getInstance(context).setReportCloudLogEnable(p2pLogEnabled);
        CoreLogger.getInstance(context).addLog(logStr);
    }

    /**
     * Maps a session uniqueId to its start time in milliseconds; it is concurrent because the HTTP
     * callback removes entries on a pool thread while calls here add them.
     */
    private ConcurrentHashMap<String, Long> mUniReqStartTime = new ConcurrentHashMap<>();
    public void reportUserList(Context context, String deviceName, byte[] byte_tick, long request_no,
                               long len, String dataAction, String status, String uniqueId, String productId,
                               String AppDeviceName, String AppPeerNameFromApp, String DeviceP2PInfoFromApp, long AppUpByteFromApp, long AppDownByteFromApp, String AppConnectAddr, int AppFailMsg) {
        if (!opsLogEnabled) {
            return;
        }
        XP2P.logAndDispatch(deviceName, "reportUserList status:" + status + " mUniReqStartTime:" + Arrays.toString(mUniReqStartTime.keySet().toArray()) + " uniqueId:" + uniqueId, 4);
        // status and uniqueId must be non-null: status.equals would throw, and ConcurrentHashMap
        // rejects null keys. A repeated "start" overwrites the earlier start time.
        if (status.equals("start")) {
            mUniReqStartTime.put(uniqueId, System.currentTimeMillis());
        }
        // Reports for ids that were never started, or whose "end" was already acknowledged, are
        // dropped here.
        if (!mUniReqStartTime.containsKey(uniqueId)) {
            XP2P.logAndDispatch(deviceName, "reportUserList skip, missing start time, uniqueId=" + uniqueId + ", status=" + status, 3);
            return;
        }
        Long startReqTs = mUniReqStartTime.get(uniqueId);

        // A fresh id per report is sent in the payload and reused as the id in the HTTP log lines.
        String request_id = UUID.randomUUID().toString();
        Map<String, Object> params2 = new HashMap<>();
        // 公共参数
        params2.put("Action", ACTION_P2P_REPORT);
        params2.put("RequestId", request_id);
        // P2P 业务参数
        params2.put("Status", status);
        params2.put("DataAction", dataAction);
        params2.put("UniqueId", uniqueId);

        params2.put("StartTime", startReqTs);
        params2.put("Time", System.currentTimeMillis());
        params2.put("System", "android");
        params2.put("Platform", "app");
        // Both keys get the same persisted id when a context is given, since each getUserId call
        // reads the same stored value.
        params2.put("Uuid", getUserId(context));
        params2.put("UserId", getUserId(context));
        params2.put("ProductId", productId);
        params2.put("DeviceName", AppDeviceName);
        params2.put("ByteCount", len);
        params2.put("Channel", 0);
        params2.put("AppPeerNameFromApp", AppPeerNameFromApp);
        params2.put("DeviceP2PInfoFromApp", DeviceP2PInfoFromApp);
        params2.put("AppUpByte", AppUpByteFromApp);
        params2.put("AppDownByte", AppDownByteFromApp);
        // 增加版本上报
        params2.put("AppVersion", XP2P.getVersion());
        // Only "fail" yields "err" plus AppFailMsg; every other status, including "start" and
        // "end", is reported as "succ".
        if (status.equals("fail")) {
            params2.put("AppResult", "err");
            params2.put("AppFailMsg", AppFailMsg);
        } else {
            params2.put("AppResult", "succ");
        }
        params2.put("AppConnectIp", AppConnectAddr);

        JSONObject jsonParams;
        jsonParams = new JSONObject(params2);
        String logParams = jsonParams.toString();
        // Only the logged copy of the parameters is masked; the body sent below is the unmasked
        // JSON.
        HttpUtils.RequestLogInfo reportCloudLogInfo = new HttpUtils.RequestLogInfo(request_id, HttpUtils.maskSensitiveParams(params2));
        // String.getBytes() without a charset encodes with the platform default; the callback
        // below runs on an HttpUtils pool thread.
        HttpUtils.getInstance().basePost("https://applog.iotcloud.tencentiotcloud.com/api/xp2p_ops/applog", logParams.getBytes(), reportCloudLogInfo, (logCallbackRequestId, responseCode, responseMsg, body) -> {
            XP2P.logAndDispatch(deviceName, "reportUserList response, status=" + status + ", uniqueId=" + uniqueId
                    + ", " + reportCloudLogInfo.toLogString()
                    + ", responseCode=" + responseCode
                    + ", responseMsg=" + responseMsg
                    + ", body=" + body, 4);
            // 出参存库成功，删除入参记录的初始时间
            if (responseCode == 200 && status.equals("end")) {
                // Only a 200 reply to an "end" report clears the start time; failed or other
                // replies keep it, so later reports for the same id still find it.
                mUniReqStartTime.remove(uniqueId);
            }
        });
    }

    /**
     * logConfig must be non-null; the three fields are assigned one by one, so a concurrent reader
     * may briefly see old and new values mixed.
     */
    public void setLogConfig(LogConfig logConfig) {
        XP2P.logAndDispatch(
                null,
                "setLogConfig p2pLogEnabled:" + logConfig.p2pLogEnabled
                        + " p2pLogLevel:" + logConfig.p2pLogLevel
                        + " opsLogEnabled:" + logConfig.opsLogEnabled,
                3
        );
        p2pLogEnabled = logConfig.p2pLogEnabled;
        p2pLogLevel = logConfig.p2pLogLevel;
        opsLogEnabled = logConfig.opsLogEnabled;
    }
}
