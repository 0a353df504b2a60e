/*
 * Stand-in for the Tencent IoT Video SDK's CoreLogger (native SDK, not served by any registry):
 * ReportLogUtil's log sink. Lines go to the Android log; the cloud upload switch is kept, and no
 * upload is made.
 */
package com.tencent.xnet;

import android.content.Context;
import android.util.Log;

public class CoreLogger {
    private static volatile CoreLogger instance;
    private volatile boolean reportCloudLogEnable;

    public static CoreLogger getInstance(Context context) {
        if (instance == null) {
            synchronized (CoreLogger.class) {
                if (instance == null) instance = new CoreLogger();
            }
        }
        return instance;
    }

    public void setReportCloudLogEnable(boolean enable) {
        reportCloudLogEnable = enable;
    }

    public void addLog(String line) {
        Log.i("XP2P", line);
    }
}
