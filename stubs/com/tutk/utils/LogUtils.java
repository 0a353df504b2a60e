// Stand-in for the TUTK IOTC SDK (native, served by no registry); see IOTC/StandInDevice.java.
package com.tutk.utils;

import android.util.Log;

/**
 * Stand-in for the TUTK SDK's log helper (the SDK is native and served by no registry): writes
 * to android.util.Log while debug mode is on.
 */
public class LogUtils {
    private static boolean debug = false;

    public static void setDebugMode(boolean enabled) {
        debug = enabled;
    }

    public static void I(String tag, String msg) {
        if (debug) Log.i(tag, msg);
    }

    public static void E(String tag, String msg) {
        if (debug) Log.e(tag, msg);
    }
}
