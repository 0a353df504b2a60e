/*
 * Sends a one-off JSON report of the device's Android ID and the app's package name to a fixed
 * HTTPS endpoint. A single instance is created lazily and reused for the process. reportTick
 * starts a background thread for each attempt. Two volatile flags, reporting and isReported, block
 * overlapping attempts and block every attempt after the server answers with code 0. A failed or
 * rejected attempt leaves isReported false, so the next call tries again.
 */
package com.iot.gvoice.interfaces;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

class ReportTickUtil {
    private static final String TAG = "com.iot.gvoice.interfaces.ReportTickUtil";
    private volatile String serialNumberId;
    private volatile String packageName;
    private static ReportTickUtil INSTANCE;

    private volatile boolean isReported = false;
    private volatile boolean reporting = false;

    private ReportTickUtil(Context context) {
        serialNumberId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        packageName = context.getApplicationContext().getPackageName();
    }

    /**
     * Created on the first call; later calls ignore their context and return that first instance.
     */
    public static ReportTickUtil getInstance(Context context) {
        if (null == INSTANCE) {
            INSTANCE = new ReportTickUtil(context);
        }
        return INSTANCE;
    }

    public void reportTick() {
        // Returns at once while a request is in flight or after a confirmed report.
        if (isReported || reporting) {
            return;
        }
        reporting = true;
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                //参数
                Map<String, String> params = new HashMap<>();
                params.put("Action", "SerialNumberAndPackageNameReport");
                params.put("SerialNumber", serialNumberId);
                params.put("PackageName", packageName);
                // A fresh RequestId is made for every attempt, so retries never reuse an id.
                params.put("RequestId", UUID.randomUUID().toString());

                //参数转换
                JSONObject jsonParams = new JSONObject(params);

                //请求URL
                URL url = new URL("https://applog.iotcloud.tencentiotcloud.com/api/xp2p_ops/applog");

                //发起连接
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true); //required for a POST request

                //输出
                OutputStream os = connection.getOutputStream();
                os.write(jsonParams.toString().getBytes(StandardCharsets.UTF_8));
                os.close();

                //响应回包http code
                int responseCode = connection.getResponseCode();

                //响应回包
                InputStream inputStream = connection.getInputStream();
                // HttpURLConnection throws from getInputStream for error status codes, so those
                // responses end in the catch block and leave isReported false.
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                reader.close();

                //返回code为0，标记为已上报
                if (!TextUtils.isEmpty(response.toString())) {
                    JSONObject jsonResponse = new JSONObject(response.toString());
                    if (jsonResponse.has("code")) {
                        int resCode = jsonResponse.getInt("code");
                        // Only a "code" of 0 marks the report done: {"code":0} stops later calls,
                        // while {"code":1}, an empty body or a body without "code" allows a retry.
                        if (resCode == 0) {
                            isReported = true;
                        }
                    }
                }
                reporting = false;

                connection.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Cleared in finally so that an exception cannot block every later attempt.
                reporting = false;
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }).start();
    }

    /**
     * Returns a random UUID kept in the "UserConfig" preferences under "str_user_id", creating it
     * and saving it with apply when none is stored.
     */
    private static String getUserId(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("UserConfig", Context.MODE_PRIVATE);
        String uuidStr = sharedPreferences.getString("str_user_id", "");
        if (TextUtils.isEmpty(uuidStr)) {
            UUID uuid = UUID.randomUUID();
            uuidStr = uuid.toString();
            SharedPreferences.Editor edit = sharedPreferences.edit();
            edit.putString("str_user_id", uuidStr);
            edit.apply();
        }
        return uuidStr;
    }
}
