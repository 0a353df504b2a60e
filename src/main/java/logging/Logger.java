package logging;

import android.util.Log;

import app.camera.CameraConfig;

/**
 * Log of the camera link. Writes to android.util.Log only while StreamClient.setDebugLog has
 * turned debugging on; the tag set there, when not empty, replaces the given one.
 */
public class Logger {

    public static void verbose(String tag, String msg) {
        if (CameraConfig.debugEnabled) Log.v(tag(tag), msg);
    }

    public static void debug(String tag, String msg) {
        if (CameraConfig.debugEnabled) Log.d(tag(tag), msg);
    }

    public static void info(String tag, String msg) {
        if (CameraConfig.debugEnabled) Log.i(tag(tag), msg);
    }

    public static void error(String tag, String msg) {
        if (CameraConfig.debugEnabled) Log.e(tag(tag), msg);
    }

    public static void log(String tag, String msg) {
        debug(tag, msg);
    }

    private static String tag(String tag) {
        return CameraConfig.logTag == null || CameraConfig.logTag.isEmpty() ? tag : CameraConfig.logTag;
    }
}
