/*
 * Holds one global debug switch and a log tag, both replaced together by setDebug.
 */
package app.camera;

/**
 * 调试配置，保存调试开关与 tag。
 */
public class CameraConfig {

    public static boolean debugEnabled = false;
    public static String logTag;

    public static void setDebug(boolean enabled, String tag) {
        debugEnabled = enabled;
        logTag = tag;
    }
}
