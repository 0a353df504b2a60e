package com.bridarex.baselib.util;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.bugly.crashreport.CrashReport;

/**
 * Bugly 崩溃上报辅助类
 * 集中管理上报数据写入逻辑，降低业务层调用负担。
 *
 */
public class CrashReportHelper {

    public static void putUserData(Context context, String key, String value) {
        CrashReport.putUserData(context, key, value);
    }

    /**
     * 上报服务器与用户标识，方便崩溃日志追溯。
     *
     * @param context 上下文
     * @param server  服务器地址
     * @param userId  当前用户 ID
     */
    public static void setServerUser(Context context, String server, String userId) {
        // Nothing is recorded when userId is empty, not even the server value.
        if (!TextUtils.isEmpty(userId)) {
            putUserData(context, "server", server);
            CrashReport.setUserId(userId);
        }
    }
}
