// Stand-in for Tencent MMKV (com.tencent:mmkv): its native libmmkv can't load on the JVM. The
// default instance keeps its values for real, in the running application's SharedPreferences file
// "mmkv.default". Only the members the app calls.
package com.tencent.mmkv;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

public class MMKV {

    private static MMKV defaultInstance;

    private final Application app;
    private final SharedPreferences prefs;

    private MMKV(Application app) {
        this.app = app;
        this.prefs = app.getSharedPreferences("mmkv.default", Context.MODE_PRIVATE);
    }

    /**
     * Needs no MMKV.initialize call first, unlike the library, which throws IllegalStateException
     * before initialization; the cached instance is replaced whenever the current Application
     * changes.
     */
    public static synchronized MMKV defaultMMKV() {
        Application current = ActivityThread.currentApplication();
        if (defaultInstance == null || defaultInstance.app != current) {
            defaultInstance = new MMKV(current);
        }
        return defaultInstance;
    }

    public boolean encode(String key, boolean value) {
        return prefs.edit().putBoolean(key, value).commit();
    }

    public boolean encode(String key, int value) {
        return prefs.edit().putInt(key, value).commit();
    }

    public boolean encode(String key, long value) {
        return prefs.edit().putLong(key, value).commit();
    }

    public boolean encode(String key, String value) {
        return prefs.edit().putString(key, value).commit();
    }

    public boolean decodeBool(String key) {
        return decodeBool(key, false);
    }

    public boolean decodeBool(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return decodeBool(key, defaultValue);
    }

    public int decodeInt(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    public long decodeLong(String key) {
        return decodeLong(key, 0L);
    }

    public long decodeLong(String key, long defaultValue) {
        return prefs.getLong(key, defaultValue);
    }

    public String decodeString(String key) {
        return prefs.getString(key, null);
    }
}
